package com.telnovel.obloblueplug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovel.obloblueplug.DeviceActivity.timerState;
import com.telnovel.obloblueplug.utils.BleDefinedUUIDs;
import com.telnovel.obloblueplug.utils.InputFilterMinMax;

/**
 * Tablet device screen, locked to landscape. It binds BLEService, shows one measurement view at a
 * time in R.id.frame_to_be_replaced, and sends on/off, timer and limit commands as characteristic
 * writes.
 */
public class DeviceActivityTablet extends Activity  {

	private static String TAG = "DeviceTabletActivity"; //Log tag
	
	// Needed data
    private String mDeviceName;
    private String mDeviceAddress;
    private int mDeviceMode;
	
	/*
	 * User interface fragments 
	 */
	private Fragment fragmentCircular;
	private Fragment fragmentTimer;
	private GraphFragment fragmentGraph;

	// Radio group widgets
	private RadioButton radioButtonTimer;
	private RadioGroup radioGroup;
	private RadioButton radioButtonActionOn;
	private RadioButton radioButtonActionOff;

	// User interface widgets
	private Button mButtonOn;
	private Button mButtonOff;
	private ImageView mGraph;
	private ImageView mKnob;

	// Text views
	// Side drawer text views
	private TextView mTextViewDrawerDeviceName;
	private TextView mTextViewDeviceMac;
	private TextView mTextViewFirmwareInfo;
	// Upper action bar text view
	private TextView mTextViewDeviceName;

	// State variables
	private boolean mConnected;
	private boolean mRGB;
	private boolean mGraphView;
	private int mPasskey;
	private int mSecurityLevel;
	/**
	 * The limit starts at 0 until the device reports its configured value, so the first dial has a
	 * zero scale.
	 */
	private int mPowerLimit = 0;
	private boolean mServicesDiscovered = false;
	private boolean mSettingsView = false;
	private boolean mDeviceState = false;
	
	// Active fragment state
	private DeviceActivity.FragmentsEnum mSelectedFragment;

	// Timer variable
	private boolean actionOn;
	private int mSamplingRate = 1;
	private timerState mTimerStatus = timerState.OFF;
	private TimerFragment timerFragment;
	// BLE service variable
	private BLEService mBLEService = null;
	private Intent mIntent;

	// Dialog to wait for operation results 
	private ProgressDialog mWaitDialog = null;
	
    // BLE service intent filter
    private IntentFilter mFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Darkened theme is set on the entire activity, before its views are inflated.
		setTheme(R.style.ThemeDarkText);
		setContentView(R.layout.device_activity_tablet);

		// This activity is always in landscape mode.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// Fetching all widget from UI. 
		mButtonOff = (Button) findViewById(R.id.buttonOff);
		mButtonOn = (Button) findViewById(R.id.buttonOn);

		mKnob = (ImageView) findViewById(R.id.imageButtonKnob);
		mGraph = (ImageView) findViewById(R.id.imageButtonGraph);

		mTextViewDeviceName = (TextView) findViewById(R.id.textViewNameDevice);
		mTextViewDrawerDeviceName = (TextView) findViewById(R.id.textViewDrawerNameDevice);
		mTextViewDeviceMac = (TextView) findViewById(R.id.textViewDrawerMac);
		mTextViewFirmwareInfo = (TextView) findViewById(R.id.textViewDrawerFirmware);

		radioButtonTimer = (RadioButton) findViewById(R.id.radioButtonTimer);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

		// Getting intent and parsing data
		final Intent intent = getIntent();
		mDeviceName = intent.getStringExtra("BLE_DEVICE_NAME");
		mDeviceAddress = intent.getStringExtra("BLE_DEVICE_ADDRESS");
		mDeviceMode = intent.getIntExtra("PLUG_MODE", 0);

		// The prefix is seven characters long, so substring(7) removes it when the name starts
		// with it; e.g. "RTRKSP-Lamp" becomes "Lamp".
		if (mDeviceName.contains("RTRKSP-")) {
			// Set name of the device
			mDeviceName = mDeviceName.substring(7);
		}
		// Set all UI elements in drawer and in action bar
		mTextViewDeviceName.setText(mDeviceName);
		mTextViewDrawerDeviceName.setText("Name: " + mDeviceName);
		mTextViewDeviceMac.setText("Mac:" + mDeviceAddress);

		// At creation we need to assign initial fragment - ActivePowerFragment
		mKnob.setClickable(true);
		mGraph.setClickable(true);

		// The first dial starts at 0. Live values replace it once notifications are running.
		fragmentCircular = ActivePowerFragment.newInstance(0, mPowerLimit, "W");

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		fragmentTransaction
				.replace(R.id.frame_to_be_replaced, fragmentCircular);
		fragmentTransaction.commitAllowingStateLoss();

		// Creating listeners for all buttons and radio buttons on main device
		// view 

		mButtonOn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The buttons flip before the write completes, so the UI shows the requested state
				// at once. A later on/off value from the device sets them again.
				mButtonOn.setEnabled(false);
				mButtonOff.setEnabled(true);

				// String to be written.
				String newValue = "0x01";

				// Parsing and wrapping data into byte array
				byte[] dataToWrite = DeviceActivity.parseHexStringToBytes(newValue);
				// Writes are only attempted after the service reports successful discovery. Before
				// that point, a click closes the activity instead.
				if (mServicesDiscovered) {

					// Writing data to characteristic
					if (!mBLEService
							.writeDataToCharacteristic(
									BleDefinedUUIDs.Services2.mControlService,
									BleDefinedUUIDs.Characteristics2.mOnOff,
									dataToWrite)) {
						Log.d(TAG, "bt not connected");

						// Finish activity if writing to char of control service failed
						DeviceActivityTablet.this.finish();
					}
				} else {
					Log.d(TAG, "bt not connected");
					DeviceActivityTablet.this.finish();
				}
			}
		});

		mButtonOff.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mButtonOn.setEnabled(true);
				mButtonOff.setEnabled(false);

				// String to be written.
				String newValue = "0x00";

				// Parsing and wrapping data into byte array
				byte[] dataToWrite = DeviceActivity.parseHexStringToBytes(newValue);
				if (mServicesDiscovered) {

					// Writing data to characteristic
					if (!mBLEService
							.writeDataToCharacteristic(
									BleDefinedUUIDs.Services2.mControlService,
									BleDefinedUUIDs.Characteristics2.mOnOff,
									dataToWrite)) {
						Log.d(TAG, "bt not connected");
						// finish activity if writing to char of control service failed
						DeviceActivityTablet.this.finish();
					}
				} else {
					Log.d(TAG, "bt not connected");
					DeviceActivityTablet.this.finish();
				}

			}
		});

		mGraphView = false;
		mGraph.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Creating new instance of graph and replacing old fragment
				// with this one.
				mGraphView = true;

				fragmentGraph = new GraphFragment();
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();

				fragmentTransaction.replace(R.id.frame_to_be_replaced,
						fragmentGraph);
				fragmentTransaction.commitAllowingStateLoss();

			}
		});

		mKnob.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				mGraphView = false;
				// Creating new fragment for knob view and replacing old one
				// with this one.
				createFragment(0, mPowerLimit, "W");

			}
		});

		// Creating simple progressDialog and showing it so user knows that read operation is being executed
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage("Please wait. Getting device configuration...");
		// The dialog cannot be dismissed by back or by touching outside it, only by the Cancel
		// button or service broadcasts.
		mWaitDialog.setCancelable(false);
		mWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Disconnecting from device and closing activity.
                        if (mBLEService != null) {
                            mBLEService.close();
                        }
						
						dialog.dismiss();
						DeviceActivityTablet.this.finish();
					}
				});
		// Showing dialog on device activity startup.
		mWaitDialog.show();

		// SetOnCheckedChangeListener for radio group. 
		
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {

						Log.d(TAG, "radioGroup onCheckedChangeListener");

						// Each time we change active fragment we also need to
						// stop graph that's been
						// updated if it was previosly set
						mGraphView = false;

						// We need to select appropriate user interface fragment
						// and set BLE notifications on appropriate
						// characteristics. Also here we whant user to switch
						// between electric parameters view.

						boolean checked = true;

						switch (checkedId) {

						case R.id.radioButtonActive:
							// Create fragment for active power.
							if (checked) {

								mSelectedFragment = DeviceActivity.FragmentsEnum.ACTIVE_POWER;
								// Notifications are switched on the device before the matching
								// dial is shown. With no service bound yet, this call would throw.
								mBLEService.setNotification(mSelectedFragment);

								// Creating fragment
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										createFragment(0, mPowerLimit, "W");
									}
								});

							}
							break;

						case R.id.radioButtonReactive:
							// Create fragment for reactive power.

							if (checked) {

								mSelectedFragment = DeviceActivity.FragmentsEnum.REACTIVE_POWER;
								mBLEService.setNotification(mSelectedFragment);

								// Creating fragment
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										createFragment(0, 100, "VAR");
									}
								});

							}
							break;

						case R.id.radioButtonCurrent:
							// Create fragment for current.

							if (checked) {

								mSelectedFragment = DeviceActivity.FragmentsEnum.CURRENT;
								mBLEService.setNotification(mSelectedFragment);

								// Creating fragment
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// The current scale is derived from the power limit with
										// integer division; e.g. 3500 / 6 = 583, and a limit of 0
										// gives a scale of 0.
										createFragment(0, mPowerLimit / 6, "A");
									}
								});

							}

							break;

						case R.id.radioButtonVoltage:

							// Create fragment for Voltage.
							if (checked) {

								mSelectedFragment = DeviceActivity.FragmentsEnum.VOLTAGE;
								mBLEService.setNotification(mSelectedFragment);

								// Creating fragment
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										createFragment(0, 300, "V");
									}
								});

							}
							break;

						case R.id.radioButtonAngle:
							// Create fragment for power angular difference.
							if (checked) {

								mSelectedFragment = DeviceActivity.FragmentsEnum.POWER_ANGLE;
								mBLEService.setNotification(mSelectedFragment);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										createFragment(0, 1000, "PF");
									}
								});

							}
							break;

						case R.id.radioButtonTimer:
							// Create fragment for timer.

							mSelectedFragment = DeviceActivity.FragmentsEnum.TIMER;
							// Choosing the timer tab while no timer is pending only updates
							// mSelectedFragment; the current fragment stays on screen.
							if (mTimerStatus != timerState.OFF) {

								// The timer characteristic is only requested when the fragment is
								// first created. The device's reply, handled in NEW_CH_VALUE, then
								// starts the countdown with the remaining time.
								if (fragmentTimer == null) {
									fragmentTimer = TimerFragment.newInstance(0,
											"");

									// Requesting characteristic that holds status 
									// and value for timer
									mBLEService
											.requestCharacteristicValue(
													BleDefinedUUIDs.Services2.mControlService,
													BleDefinedUUIDs.Characteristics2.mDelayedSwitch);
								}

								FragmentManager fragmentManager = getFragmentManager();
								FragmentTransaction fragmentTransaction = fragmentManager
										.beginTransaction();

								fragmentTransaction.replace(
										R.id.frame_to_be_replaced,
										fragmentTimer);
								fragmentTransaction.commitAllowingStateLoss();

							}
							break;
						default:

							break;
						}

					}
				});

		mIntent = new Intent(this, BLEService.class);

		// Creatie intent filter instance and add actions that we intrested in
		mFilter = new IntentFilter("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.SERVICES_DISCOVERED");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.DEVICE_DISCONNECTED");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.CHARACTERISTICS_DISCOVERED");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.NOTIFICATIONS_SET");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.NEW_CH_VALUE");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.FAILED_WRITE");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.INIT_OAD");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.GATT_FAIL");
		mFilter.addAction("timer is over");

		// Add intent filter to local broadcast manager
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mBLEServiceReceiver, mFilter);

		// When we start view we are going to need active power fragment so set
		// appropriate field
		mSelectedFragment = DeviceActivity.FragmentsEnum.ACTIVE_POWER;
		
	}

	
	@Override
	protected void onResume() {
		super.onResume();

		// Beind to service before doing anything else
		if (!mConnected) {
			// Binding is skipped once connected. mConnected is only set in onServiceConnected and
			// cleared on unbind or when the service disconnects.
			if (!bindService(mIntent, mServiceConnection, BIND_AUTO_CREATE)) {
				Log.d(TAG, "Bind to service failed!");
			}
		}
		// Enable both switch buttons when we resume state of this activity
		mButtonOff.setClickable(true);
		mButtonOn.setClickable(true);
	}
	

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Disconnect device when leaving activity
		if (mBLEService != null && mBLEService.isConnected()) {

			mBLEService.disconnect();
		}

		// Unregister broadcast receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBLEServiceReceiver);

		// Unbind from BLE service and set state of activity
		if (mConnected) {
			mConnected = false;

			unbindService(mServiceConnection);
		}


	}

	@Override
	public void onBackPressed() {

		Log.d(TAG, "onBackPressed");

		super.onBackPressed();

		// when exiting from program we need to disconnect from device
		if (mBLEService.isConnected() && !mSettingsView) {
			mBLEService.disconnect();
		}
		if (mSettingsView)
			mSettingsView = false;
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
	}

	

	
	/**
	 * 
	 * Function that is called on timer button click.
	 * Pop up dialog is shown and user is allowed to set timer and set action that is desired at time's up.
	 * Result is written to BLE device.
	 */
	public void onTimerClickTablet(View v) {

		// Both dialogs are blocked while the settings fragment covers the screen.
		if (!mSettingsView) {

			final Dialog dialog = new Dialog(this);
			final NumberPicker np, min, sec;
			Button buttonRemove, buttonOk;

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setCancelable(true);
			View root = getLayoutInflater()
					.inflate(R.layout.timer_dialog, null);

			// Initialising an fetching needed components from layout
			// (timer_dialog)
			radioButtonActionOff = (RadioButton) root
					.findViewById(R.id.radioButtonOff);
			radioButtonActionOn = (RadioButton) root
					.findViewById(R.id.radioButtonOn);

			// The action is preselected as the opposite of the current plug state, so accepting
			// the default always produces a change.
			if (mDeviceState) {
				radioButtonActionOff.setChecked(true);
				actionOn = false;
			} else {
				radioButtonActionOn.setChecked(true);
				actionOn = true;
			}

			radioButtonActionOff.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					radioButtonActionOff.setChecked(true);
					radioButtonActionOn.setChecked(false);
					actionOn = false;

				}
			});

			radioButtonActionOn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					radioButtonActionOn.setChecked(true);
					radioButtonActionOff.setChecked(false);
					actionOn = true;

				}
			});

			dialog.setContentView(root);

			// The labels are zero-padded ("00" to "23"). The minimum is 0, so the picked index
			// equals the hour value; the minute and second pickers below work the same way.
			String[] hour = new String[24];
			for (int i = 0; i < hour.length; i++) {
				if (i < 10) {
					hour[i] = "0" + Integer.toString(i);
				} else {
					hour[i] = Integer.toString(i);
				}
			}
			np = (NumberPicker) root.findViewById(R.id.numberPicker1);
			np.setMaxValue(hour.length - 1);
			np.setMinValue(0);
			np.setDisplayedValues(hour);

			String[] minutes = new String[60];
			for (int i = 0; i < minutes.length; i++) {
				if (i < 10) {
					minutes[i] = "0" + Integer.toString(i);
				} else {
					minutes[i] = Integer.toString(i);
				}
			}
			min = (NumberPicker) root.findViewById(R.id.numberPicker2);
			min.setMaxValue(minutes.length - 1);
			min.setMinValue(0);
			min.setDisplayedValues(minutes);

			String[] seconds = new String[60];
			for (int i = 0; i < seconds.length; i++) {
				if (i < 10) {
					seconds[i] = "0" + Integer.toString(i);
				} else {
					seconds[i] = Integer.toString(i);
				}
			}
			sec = (NumberPicker) root.findViewById(R.id.numberPicker3);
			sec.setMaxValue(seconds.length - 1);
			sec.setMinValue(0);
			sec.setDisplayedValues(seconds);

			buttonRemove = (Button) root.findViewById(R.id.buttonRemoveTimerDialog);
			buttonOk = (Button) root.findViewById(R.id.buttonOnTimerDialog);

			buttonOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					int hours = np.getValue();
					int minutes = min.getValue();
					int seconds = sec.getValue();
					int value = hours * 3600 + minutes * 60 + seconds;

					// A total of zero (00:00:00) closes the dialog without writing anything to the
					// device.
					if (value > 0) {

						// A timer is only written when the chosen action would change the current
						// plug state. Asking to switch on a plug that is already on just shows a
						// toast.
						if (mDeviceState != actionOn) {

							fragmentTimer = TimerFragment.newInstance(value,
									"");
							FragmentManager fragmentManager = getFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager
									.beginTransaction();

							fragmentTransaction.replace(
									R.id.frame_to_be_replaced, fragmentTimer);
							fragmentTransaction.commitAllowingStateLoss();

							mSelectedFragment = DeviceActivity.FragmentsEnum.TIMER;
							radioButtonTimer.setChecked(true);

							timerFragment = (TimerFragment) fragmentTimer;
							timerFragment.startTimer(value, actionOn);

							// Creating timer request command and sending it via gatt characteristic
							byte[] dataToWrite = new byte[4];

							dataToWrite[0] = (byte) (value & 0xFF);
							dataToWrite[1] = (byte) ((value >> 8) & 0xFF);
							dataToWrite[2] = (byte) ((value >> 16) & 0xFF);

							// Action byte 0x01 asks the device to switch on when time is up, and
							// 0x02 asks it to switch off. The local timer state is set to match so
							// that the remove button knows a timer is pending.
							if (actionOn) {
								dataToWrite[3] = 0x01;
								mTimerStatus = timerState.SWITCH_ON;
							} else {
								dataToWrite[3] = 0x02;
								mTimerStatus = timerState.SWITCH_OFF;
							}

							mBLEService
									.writeDataToCharacteristic(
											BleDefinedUUIDs.Services2.mControlService,
											BleDefinedUUIDs.Characteristics2.mDelayedSwitch,
											dataToWrite);
						} else {
							String val;
							if (mDeviceState) {
								val = "on";
							} else {
								val = "off";
							}
							Toast.makeText(getApplicationContext(),
									"Device is already " + val,
									Toast.LENGTH_SHORT).show();
						}

						dialog.dismiss();
					} else {

						dialog.dismiss();
					}

				}
			});

			buttonRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (timerFragment != null) {
						timerFragment.stopTimer();
					}

					// String to be written.
					String newValue = "0x00";

					// Parsing and wrapping data into byte array
					byte[] dataToWrite = DeviceActivity.parseHexStringToBytes(newValue);

					// The clear command is only sent while a timer is known to be pending. The
					// local state is reset to OFF in every case.
					if (mTimerStatus != timerState.OFF) {
						Log.d(TAG, "timer removed");
						mBLEService
								.writeDataToCharacteristic(
										BleDefinedUUIDs.Services2.mControlService,
										BleDefinedUUIDs.Characteristics2.mDelayedSwitch,
										dataToWrite);
					}

					mTimerStatus = timerState.OFF;
					dialog.dismiss();

				}
			});

			dialog.show();

		}

	}

	
	/**
	 * Function that is called on limit button click.
	 * Pop up dialog is shown and user is allowed to set limit for desired measurement.
	 * Result is written to BLE device.
	 */
	public void onLimitClickTablet(View v) {

		if (!mSettingsView) {

			final Dialog dialog = new Dialog(this);
			final EditText limit;
			Button buttonRemove, buttonOk;
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			View root = getLayoutInflater().inflate(R.layout.limit_dialog, null);
			dialog.setContentView(root);

			limit = (EditText) root.findViewById(R.id.editTextLimit);
			limit.setFilters(new InputFilter[] {
					new InputFilterMinMax("1", "3500")
			});

			LinearLayout layout = (LinearLayout) root.findViewById(R.id.LinearTimerDialog);
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			buttonOk = (Button) root.findViewById(R.id.buttonOnLimitDialog);
			buttonRemove = (Button) root.findViewById(R.id.buttonRemoveLimitDialog);

			limit.setHint(Integer.toString(mPowerLimit) + " W");

			buttonOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String value = limit.getText().toString();

					// matches("") is true only for empty input. In that case nothing is parsed or
					// written, and mPowerLimit keeps its old value.
					if (limit.getText().toString().matches("")) {

						Toast.makeText(getApplicationContext(),
								"Limit is not set", Toast.LENGTH_SHORT).show();
						dialog.dismiss();

					} else {

						int newLimit = Integer.parseInt(value);
						// update mPowerLimit to new config value
						mPowerLimit = newLimit;

						// The limit is sent as two little-endian bytes in the first two slots;
						// e.g. 3500 = 0x0DAC gives {0xAC, 0x0D, 0, 115}. Two bytes are enough
						// because the input filter is built with bounds 1 and 3500.
						byte[] dataToWrite = new byte[4];

						dataToWrite[0] = (byte) (newLimit & 0xFF);
						dataToWrite[1] = (byte) ((newLimit >> 8) & 0xFF);
						dataToWrite[2] = 0;
						dataToWrite[3] = 115;

						if (!mBLEService
								.writeDataToCharacteristic(
										BleDefinedUUIDs.Services2.mPowerService,
										BleDefinedUUIDs.Characteristics2.mLimiter,
										dataToWrite)) {
							Log.d(TAG, "bt not connected");
							DeviceActivityTablet.this.finish();
						}
						dialog.dismiss();

					}

				}
			});

			buttonRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The local limit goes back to 3500 so the dial scale stays usable, while the
					// device receives an all-zero payload.
					mPowerLimit = 3500;

					byte[] dataToWrite = new byte[4];

					dataToWrite[0] = 0;
					dataToWrite[1] = 0;
					dataToWrite[2] = 0;
					dataToWrite[3] = 0;

					if (!mBLEService
							.writeDataToCharacteristic(
									BleDefinedUUIDs.Services2.mPowerService,
									BleDefinedUUIDs.Characteristics2.mLimiter,
									dataToWrite)) {
						Log.d(TAG, "bt not connected");
						DeviceActivityTablet.this.finish();
					}

					Toast.makeText(getApplicationContext(), "Limit is reset",
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}

			});

			dialog.show();

		}

	}

	
	/**
	 * 
	 * Function that is called on settings button click.
	 * Fragment transaction is made on settings fragment view.
	 * 
	 */
	public void onSettingsClickTablet(View v) {

		Log.d(TAG, "onSettingsClicked invoked");

		// This flag stays set until back is pressed. It tells onBackPressed to keep the connection
		// and blocks the timer and limit dialogs.
		if (!mSettingsView)
			mSettingsView = true;

		SettingsFragment sf = new SettingsFragment();
		Bundle b = new Bundle();

		b.putString("NAME", mDeviceName);
		b.putBoolean("RGB", mRGB);
		b.putInt("SECURITY_LEVEL", mSecurityLevel);
		b.putInt("DEVICE_PASSWORD", mPasskey);
		b.putInt("PLUG_MODE", mDeviceMode);
		b.putString("DEVICE_ADDRESS", mDeviceAddress);

		sf.setArguments(b);

		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		// The fragment covers the whole content view and is put on the back stack, so back returns
		// to the device view.
		fragmentTransaction.replace(android.R.id.content, sf);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	
	/**
	 * Function that creates new instance of user interface fragment.
	 *  Replacing of old fragment with new one is done via fragment transaction. 
	 */
	private void createFragment(int position, int limit, String unit) {

		fragmentCircular = ActivePowerFragment.newInstance(position, limit,
				unit);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		fragmentTransaction
				.replace(R.id.frame_to_be_replaced, fragmentCircular);
		// commitAllowingStateLoss lets a replacement made after state is saved go through without
		// throwing. The dial is rebuilt from the next value anyway.
		fragmentTransaction.commitAllowingStateLoss();

	}
	
	
	
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			Log.d(TAG, "Background service binded to device activity");

			mBLEService = ((BLEService.LocalBinder) service).getService();

			mConnected = true;
			
			// Discovery starts as soon as the binder arrives. Its result comes back as the
			// SERVICES_DISCOVERED broadcast.
			mBLEService.startServicesDiscovery();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.i(TAG, "BluetoothLeService disconnected");
			mBLEService = null;
			mConnected = false;

		}
		
	};
	

	private BroadcastReceiver mBLEServiceReceiver = new BroadcastReceiver() {
		
		/**
		 * Every broadcast sent from the service is handled here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			/*
			 * Service broadcasts that device is disconnected.
			 * Activity is finished.
			 */
			if (action.equals("com.telnovel.bluetoothsmartplug.DEVICE_DISCONNECTED")) {

				Log.d(TAG,
						"DEVICE DISCONNECTED in Broadcast receiver in device activity");
				
				DeviceActivityTablet.this.finish();

			}

			/*
			 * Service broadcasts that services are discovered.
			 * On failure disconnect and finish, otherwise remember the state.
			 */
			else if (action.equals("com.telnovel.bluetoothsmartplug.SERVICES_DISCOVERED")) {

				Log.d(TAG, "Services discovered");

				// A missing extra defaults to true, so only an explicit false is treated as a
				// discovery failure.
				boolean servicesState = intent.getBooleanExtra(
						"EXTRA_BOOL", true);

				if (!servicesState) {

					if (mBLEService.isConnected()) {
						
						mBLEService.disconnect();
					}
					
					Toast.makeText(getApplicationContext(),
							"Unable to read services", Toast.LENGTH_SHORT)
							.show();
					
					DeviceActivityTablet.this.finish();
				} else {
					// The on and off buttons check this flag before writing.
					mServicesDiscovered = true;
				}

			} 
			
			/*
			 * Service broadcasts that notifications for active characteristus are set.
			 * Set notification for selected fragment and request value of firmware characteristic.
			 */
			else if (action.equals("com.telnovel.bluetoothsmartplug.NOTIFICATIONS_SET")) {
				
				Log.d(TAG, "NOTIFICATIONS_SET");

				// The wait dialog shown in onCreate is closed here, or by GATT_FAIL, INIT_OAD, a
				// new value, or its Cancel button. It cannot be cancelled with back.
				if (mWaitDialog != null && mWaitDialog.isShowing()) {
					mWaitDialog.dismiss();
				}

				if (mBLEService != null
						&& mSelectedFragment != null) {
					mBLEService.setNotification(mSelectedFragment);
				}
				
				if (mBLEService == null)
					return;
				mBLEService.setNotification(mSelectedFragment);

				mBLEService
						.requestCharacteristicValue(
								BleDefinedUUIDs.Services2.mInfo,
								BleDefinedUUIDs.Characteristics2.mFirmware);

				
			} 
			
			/*
			 * Service broadcasts that GATT operation failed.
			 * Activity is finished.
			 */
			else if (action.equals("com.telnovel.bluetoothsmartplug.GATT_FAIL")) {
				if (mWaitDialog != null && mWaitDialog.isShowing()) {
					mWaitDialog.dismiss();
				}
				DeviceActivityTablet.this.finish();
			} 
			
			/*
			 * Service broadcasts that characteristic value is changed.
			 * Update UI element base on received value.
			 */
			else if (action.equals("com.telnovel.bluetoothsmartplug.NEW_CH_VALUE")) {

				// Dismisses waiting dialog.
				if (mWaitDialog != null && mWaitDialog.isShowing()) {
					mWaitDialog.dismiss();
				}

				// Retriving data form intent.
				final String uiUuid = intent
						.getStringExtra("com.telnovel.bluetoothsmartplug.EXTRA_UUID");
				final String uiDataString = intent
						.getStringExtra("com.telnovel.bluetoothsmartplug.EXTRA_STRING_DATA");
				final int uiDataInt = intent.getIntExtra(
						"com.telnovel.bluetoothsmartplug.EXTRA_INT_DATA", 0);

				
				// Depending on UUID of new received data different UI
				// elements are updated. Same with device state variables.
				// Power measurement data
				if (uiUuid.equals(BleDefinedUUIDs.Characteristic.mActivePowerUUID
						.toString())) {
					//
					// Update UI element for active power measurement
					//

					if (mSelectedFragment == DeviceActivity.FragmentsEnum.ACTIVE_POWER) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {

									// In graph mode values are appended to the graph; otherwise
									// the dial is rebuilt with a new fragment that carries the
									// value.
									if (!mGraphView) {
										fragmentCircular = ActivePowerFragment
												.newInstance(uiDataInt,
														mPowerLimit, "W");

										FragmentManager fragmentManager = DeviceActivityTablet.this
												.getFragmentManager();
										FragmentTransaction fragmentTransaction = fragmentManager
												.beginTransaction();

										fragmentTransaction.replace(
												R.id.frame_to_be_replaced,
												fragmentCircular);
										fragmentTransaction
												.commitAllowingStateLoss();
									} else {
										Log.d(TAG,
												"Update graph from here");
										if (fragmentGraph != null) {
											fragmentGraph.updateGraph(
													uiDataInt, mSamplingRate,
													"W");
										}
									}
								} catch (Exception e) {

								}
							}
						});
					}
				} 
				
				// Switch ON/OFF characteristic
				else if (uiUuid
						.equals(BleDefinedUUIDs.Characteristics2.mOnOff
								.toString())) {

					// Any non-zero value counts as "on". Only the button for the opposite action
					// stays enabled, and mDeviceState feeds the timer dialog's default action and
					// its no-change check.
					if (uiDataInt != 0) {
						mDeviceState = true;

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mButtonOn.setEnabled(false);

								mButtonOff.setEnabled(true);
							}
						});

					} else {
						mDeviceState = false;

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mButtonOn.setEnabled(true);

								mButtonOff.setEnabled(false);
							}
						});

					}
				} 
				
				// Firmware version characteristic's value
				else if (uiUuid
						.equals(BleDefinedUUIDs.Characteristic.mFirmwareVersionUUID
								.toString())) {
					Log.d(TAG, "uiNewValue - firmware");

					// Update UI element.
					mTextViewFirmwareInfo.setText("Firmware version: "
							+ uiDataString);
				} 
				
				// RGB characteristic's value
				else if (uiUuid
						.equals(BleDefinedUUIDs.Characteristics2.mRGBConfig
								.toString())) {
					Log.d(TAG, "RGB: " + uiDataInt);
					// Any non-zero value means RGB is enabled. The flag is passed to the settings
					// fragment.
					mRGB = uiDataInt == 0 ? false : true;
				} 
				
				// Device name characteristic's value
				else if (uiUuid
						.equals(BleDefinedUUIDs.Characteristics2.mName
								.toString())) {
					mDeviceName = uiDataString;
					mTextViewDeviceName.setText(mDeviceName);
				} 
				
				// Sampling characteristic's value
				else if (uiUuid
						.equals(BleDefinedUUIDs.Characteristic.mSamplingRateUUID
								.toString())) {
					Log.d(TAG, "Sampling rate changed in UI");
					//
					// Update UI with new sampling rate
					//
					mSamplingRate = uiDataInt;

					// Notifications are set again for the current view after the sampling rate
					// changes.
					mBLEService.setNotification(mSelectedFragment);

				} 
				
				// Limit config characteristic's value
				else if (uiUuid
						.equals(BleDefinedUUIDs.Characteristic.mPowerLimitUUID
								.toString())) {
					//
					// Update UI with new power limit
					//
					mPowerLimit = uiDataInt;
				} 

				// Security level characteristic's value
				else if (uiUuid
						.equals(BleDefinedUUIDs.Characteristic.mSecurityLevelUUID
								.toString())) {
					//
					// Update UI with security level
					//

					mSecurityLevel = uiDataInt;
				} 
				
				// Electric measurement characteristic's value
				else if (uiUuid
						.equals(BleDefinedUUIDs.Characteristics2.mElectricMeasurmentChar
								.toString())) {

					// Update same different UI fragment depending on
					// currently selected @mSelectedFragment
					switch (mSelectedFragment) {
					case ACTIVE_POWER:

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {

									// This path draws the graph with a fixed sampling rate of 1,
									// unlike the active-power path above, which uses
									// mSamplingRate.
									if (!mGraphView) {
										fragmentCircular = ActivePowerFragment
												.newInstance(uiDataInt,
														mPowerLimit, "W");

										FragmentManager fragmentManager = DeviceActivityTablet.this
												.getFragmentManager();
										FragmentTransaction fragmentTransaction = fragmentManager
												.beginTransaction();

										fragmentTransaction.replace(
												R.id.frame_to_be_replaced,
												fragmentCircular);
										fragmentTransaction
												.commitAllowingStateLoss();
									} else {
										Log.d(TAG,
												"Update graph from here");
										if (fragmentGraph != null) {
											fragmentGraph.updateGraph(
													uiDataInt, 1, "W");
										}
									}
								} catch (Exception e) {
									// We caught exception here so try to
									// recover
								}
							}
						});

						break;
					case REACTIVE_POWER:
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if (!mGraphView) {
									fragmentCircular = ActivePowerFragment
											.newInstance(uiDataInt, 100,
													"VAR");

									FragmentManager fragmentManager = DeviceActivityTablet.this
											.getFragmentManager();
									FragmentTransaction fragmentTransaction = fragmentManager
											.beginTransaction();

									fragmentTransaction.replace(
											R.id.frame_to_be_replaced,
											fragmentCircular);
									fragmentTransaction.commitAllowingStateLoss();
								} else {

									if (fragmentGraph != null) {
										fragmentGraph.updateGraph(
												uiDataInt, 1, "VAR");
									}
								}
							}
						});
						break;

					case CURRENT:
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if (!mGraphView) {
									fragmentCircular = ActivePowerFragment
											.newInstance(uiDataInt,
													mPowerLimit / 6, "A");

									FragmentManager fragmentManager = DeviceActivityTablet.this
											.getFragmentManager();
									FragmentTransaction fragmentTransaction = fragmentManager
											.beginTransaction();

									fragmentTransaction.replace(
											R.id.frame_to_be_replaced,
											fragmentCircular);
									fragmentTransaction.commitAllowingStateLoss();
								} else {

									if (fragmentGraph != null) {
										fragmentGraph.updateGraph(
												uiDataInt, 1, "A");
									}
								}
							}
						});

						break;
					case VOLTAGE:
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if (!mGraphView) {
									fragmentCircular = ActivePowerFragment
											.newInstance(uiDataInt,
													300, "V");

									FragmentManager fragmentManager = DeviceActivityTablet.this
											.getFragmentManager();
									FragmentTransaction fragmentTransaction = fragmentManager
											.beginTransaction();

									fragmentTransaction.replace(
											R.id.frame_to_be_replaced,
											fragmentCircular);
									fragmentTransaction.commitAllowingStateLoss();
								} else {
									Log.d(TAG,
											"Update graph from here");
									if (fragmentGraph != null) {
										fragmentGraph.updateGraph(
												uiDataInt, 1, "V");
									}
								}
							}
						});

						break;

					case POWER_ANGLE:

						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								if (!mGraphView) {
									fragmentCircular = ActivePowerFragment
											.newInstance(uiDataInt,
													1000, "PF");

									FragmentManager fragmentManager = DeviceActivityTablet.this
											.getFragmentManager();
									FragmentTransaction fragmentTransaction = fragmentManager
											.beginTransaction();

									fragmentTransaction.replace(
											R.id.frame_to_be_replaced,
											fragmentCircular);
									fragmentTransaction.commitAllowingStateLoss();
								} else {

									if (fragmentGraph != null) {
										fragmentGraph.updateGraph(
												uiDataInt, 1, "PF");
									}
								}
							}
						});

						break;
					default:
						break;
					}

				} 
				
				// Power limit configuration characteristic's value
				else if (uiUuid
						.equals(BleDefinedUUIDs.Characteristics2.mLimiter
								.toString())) {
					mPowerLimit = uiDataInt;
				} 
				
				// Passkey and security level characteristic's value
				else if (uiUuid
						.equals(BleDefinedUUIDs.Characteristics2.mSecurity
								.toString())) {

					// Only the strings "00", "01" and "02" change the security level; any other
					// string leaves the previous level. The passkey is always taken from the int
					// extra.
					if ("00".equals(uiDataString)) {
						mSecurityLevel = 0;

					} else if ("01".equals(uiDataString)) {
						mSecurityLevel = 1;

					} else if ("02".equals(uiDataString)) {
						mSecurityLevel = 2;

					}
					mPasskey = uiDataInt;
				} 
				
				// Timer characteristic's value
				else if (uiUuid
						.equals(BleDefinedUUIDs.Characteristics2.mDelayedSwitch
								.toString())) {

					final byte[] rawValue = intent
							.getByteArrayExtra("com.telnovel.bluetoothsmartplug.EXTRA_BYTE_DATA");

					// Mask out sign extension for the lower 3 bytes.
					final int value = (rawValue[0] & 0xFF)
							+ ((rawValue[1] & 0xFF) << 8) + ((rawValue[2] & 0xFF) << 16);

					// Action code 1 means switch on and 2 means switch off, the same codes the
					// timer dialog writes. Code 0 and any unknown code both leave the timer in the
					// OFF state.
					switch (rawValue[3]) {
					case 0:

						mTimerStatus = timerState.OFF;
						break;
					case 1:
						mTimerStatus = timerState.SWITCH_ON;
						break;
					case 2:

						mTimerStatus = timerState.SWITCH_OFF;
						break;
					default:
						mTimerStatus = timerState.OFF;
						break;
					}

					if (mTimerStatus == timerState.OFF) {

						if (mSelectedFragment == DeviceActivity.FragmentsEnum.TIMER) {
							Toast.makeText(getApplicationContext(),
									"Timer is OFF!", Toast.LENGTH_LONG)
									.show();
						}
					} else {

						// Getting timer value and instanciating timer fragment. Calling Activate timer metod from timer fragment.
						if (mSelectedFragment == DeviceActivity.FragmentsEnum.TIMER) {

							// An existing timer fragment is reused, so its countdown is restarted
							// with the reported value rather than being replaced.
							if (fragmentTimer == null) {
								fragmentTimer = TimerFragment.newInstance(
										value, "");
							}

							FragmentManager fragmentManager = getFragmentManager();
							FragmentTransaction fragmentTransaction = fragmentManager
									.beginTransaction();

							fragmentTransaction.replace(
									R.id.frame_to_be_replaced, fragmentTimer);
							fragmentTransaction.attach(fragmentTimer);
							// The fragment is shown with commit() and the back stack is popped.
							fragmentTransaction.commit();
							fragmentManager.popBackStack();

							timerFragment = (TimerFragment) fragmentTimer;
							// The countdown direction comes from the action code just decoded.
							timerFragment.startTimer(value, mTimerStatus == timerState.SWITCH_ON);

						}
					}

				}
			} 
			
			/*
			 * Service broadcasts that writing a characteristic failed.
			 * Alert dialog is shown.
			 */
			else if (action.equals("com.telnovel.bluetoothsmartplug.FAILED_WRITE")) {
				// Both buttons only close the alert.
				new AlertDialog.Builder(DeviceActivityTablet.this)
						.setTitle("Write bluetooth gatt characteristic failed!")
						.setMessage("Please restart device")
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setIcon(android.R.drawable.ic_dialog_alert).show();
			} 
			
			/*
			 * Service broadcasts OAD initialisation.
			 * Waiting dialog is dismissed.
			 */
			else if (action.equals("com.telnovel.bluetoothsmartplug.INIT_OAD")) {
				if (mWaitDialog != null && mWaitDialog.isShowing()) {
					mWaitDialog.dismiss();
				}
			} 
			
			/*
			 * Service broadcasts that connection have been lost.
			 * Activity should be finished.
			 */
			else if (action.equals("com.telnovel.bluetoothsmartplug.GATT_FAIL")) {
				Log.d(TAG, "GATT FAIL Broadcast received");
				DeviceActivityTablet.this.finish();
			} 
			
			/*
			 * Timer is over.
			 * Timer state is reset and active power view is selected.
			 */
			else if (action.equals("timer is over")) {
				
				mTimerStatus = timerState.OFF;
				// Checking the active-power button fires the radio group listener, which switches
				// notifications and the dial back to active power.
				RadioButton b = (RadioButton) findViewById(R.id.radioButtonActive);
				b.setChecked(true);
				
			}
	}
	};
	
}
