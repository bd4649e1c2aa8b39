/*
 * Activity that manages one connected smart plug: it binds to BLEService, listens for that
 * service's local broadcasts, and shows readings in a fragment that it swaps in and out of a
 * single frame. onCreate builds the UI, shows a blocking wait dialog and registers the receiver.
 * onResume binds the service, and onServiceConnected starts service discovery. A successful
 * SERVICES_DISCOVERED broadcast enables writes. NOTIFICATIONS_SET dismisses the dialog and
 * subscribes to the selected measurement. Each NEW_CH_VALUE is then routed by its UUID string into
 * shared fields such as mPowerLimit, mDeviceState and mTimerStatus, or into a redraw. The on/off
 * buttons, the limit and timer dialogs and the settings fragment write back through the same
 * service, and onDestroy disconnects, unregisters the receiver and unbinds.
 */
package com.telnovel.obloblueplug;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telnovel.obloblueplug.GlobalAppState.AppStateEnum;
import com.telnovel.obloblueplug.utils.BleDefinedUUIDs;
import com.telnovel.obloblueplug.utils.BleDefinedUUIDs.Characteristic;
import com.telnovel.obloblueplug.utils.BleDefinedUUIDs.Characteristics2;
import com.telnovel.obloblueplug.utils.BleDefinedUUIDs.Services2;
import com.telnovel.obloblueplug.utils.InputFilterMinMax;

@SuppressLint(">android.os.Build.VERSION_CODES.JELLY_BEAN_MR2")
public class DeviceActivity extends Activity {
	
	private static final String TAG = "RTRK_DeviceActivity";
	
	private static final int 	PREF_ACT_REQ		= 0;
	private static final int	FWUPDATE_ACT_REQ	= 1;
	
	/**
	 * Intent extra keys that the launching code must supply; onCreate reads both, and the name
	 * must be non-null because contains() is called on it at once.
	 */
	public static final String EXTRAS_DEVICE_NAME = "BLE_DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "BLE_DEVICE_ADDRESS";
    
    /**
     * Which measurement the screen shows. It is passed to BLEService.setNotification and decides
     * which incoming readings cause a redraw. It is set in onCreate before the receiver is
     * registered and is never assigned null afterwards.
     */
    private FragmentsEnum mSelectedFragment;
	
	private String mDeviceName;
	private String mDeviceAddress;
	/**
	 * Read from the PLUG_MODE extra (0 when absent) and only forwarded to SettingsFragment.
	 */
	private int     mDeviceMode;
	
	/**
	 * True from onServiceConnected until onServiceDisconnected or onDestroy; onResume binds only
	 * while it is false, and onDestroy unbinds only while it is true, so the activity never binds
	 * twice or unbinds an unbound connection.
	 */
	private boolean mConnected = false;
	/**
	 * Set while the settings fragment is on top; it stops the limit and timer dialogs from
	 * opening, and it makes onBackPressed pop settings instead of disconnecting.
	 */
	private boolean mSettingsView = false;
	
	/**
	 * Chooses between the two display modes for incoming readings: true feeds fragmentGraph, false
	 * rebuilds the gauge fragment. The graph icon sets it; the knob icon and the measurement radio
	 * group clear it.
	 */
	private boolean mGraphView;
	/**
	 * The action the timer dialog will schedule: true means switch on, false means switch off.
	 */
	private boolean actionOn;
	private boolean mRGB;	
	/**
	 * Last sampling rate the device reported, starting at 1; only the active-power UUID branch
	 * passes it to updateGraph, while the other branches pass 1.
	 */
	private int 	mSamplingRate = 1;
	private int     mSecurityLevel;
	/**
	 * Power limit in watts as last read from, or written to, the device; 0 until a value arrives.
	 * It is the second gauge argument for active power and, divided by 6, for current.
	 */
	private int     mPowerLimit = 0;
	private int     mPasskey;
	
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; the service calls in
	 * the click handlers assume it is bound.
	 */
	private BLEService mBLEService = null;
	/**
	 * Assigned in onResume right after bindService is requested; the connection callback is
	 * delivered later on the main thread, so appState is set by the time onServiceConnected reads
	 * it.
	 */
	private GlobalAppState appState;
	/**
	 * Blocking dialog shown at the end of onCreate; it is dismissed by NOTIFICATIONS_SET, any
	 * NEW_CH_VALUE, INIT_OAD, GATT_FAIL, onStop or back.
	 */
	private ProgressDialog mWaitDialog = null;
	private Handler mHandler = new Handler();
	/**
	 * Explicit intent for BLEService, built once in onCreate and reused by every bind in onResume.
	 */
	private Intent mIntent;
	
	private Button mButtonOff, mButtonOn, mButtonSettings;
	private ImageView mKnob, mGraph;
	private TextView mTextViewDeviceName, mTextViewDeviceMac, mTextViewDrawerDeviceName, mTextViewDrawerFirmwareInfo;
	private RadioButton radioButtonActionOff,radioButtonActionOn, radioButtonTimer;

	//drawer
	private DrawerLayout mDrawerLayout;
	private RadioGroup radioGroup,radioGroupAction;
	private ActionBarDrawerToggle mDrawerListener;
	private LinearLayout mDrawerList, frame;
	
	/**
	 * Gauge fragment currently in the frame; it is replaced by a new instance on every reading
	 * rather than updated in place.
	 */
	private Fragment fragmentCircular;
	private Fragment fragmentCurrent;
	/**
	 * Timer fragment kept across events: the receiver and the timer radio case reuse it when
	 * non-null, and the timer dialog replaces it.
	 */
	private Fragment fragmentTimer;
	/**
	 * Local copy of the device's delayed-switch state, updated from device broadcasts, from the
	 * timer dialog and from the local "timer is over" broadcast.
	 */
	private timerState mTimerStatus;
	/**
	 * Mirrors byte 3 of the delayed-switch characteristic: 0 is OFF, 1 is SWITCH_ON and 2 is
	 * SWITCH_OFF, both where the receiver decodes it and where onTimerClick encodes it.
	 */
	public enum timerState {
		OFF,
		SWITCH_ON,
		SWITCH_OFF
	}
	/**
	 * Typed alias of fragmentTimer, used to start and stop the countdown; the remove button checks
	 * it for null.
	 */
	private TimerFragment timerFragment;
	/**
	 * Offset reached by the previous drawer animation on pre-API-11 devices, so that each 1 ms
	 * animation starts where the last one ended.
	 */
	private float lastTranslate = 0.0f;
	/**
	 * Created anew on each graph-icon click; readings reach it only while mGraphView is true and
	 * it is non-null.
	 */
	private GraphFragment fragmentGraph;
	
	/**
	 * Set only when discovery succeeds; the on/off buttons write only when it is true and
	 * otherwise close the activity.
	 */
	private boolean mServicesDiscovered = false;
	/**
	 * Last on/off state reported by the device; it decides the timer dialog's preselected action
	 * and whether a timer request is accepted.
	 */
	private boolean mDeviceState = false;
	
	private IntentFilter mFilter;
	
	/**
	 * Measurement choices passed to setNotification; TIMER selects the countdown view and takes no
	 * part in the measurement redraw switch.
	 */
	public enum FragmentsEnum { 
		ACTIVE_POWER,
	    REACTIVE_POWER,
	    CURRENT,
	    VOLTAGE,
	    POWER_ANGLE,
	    TIMER
	};

	// Service connection
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		// Takes the service from the LocalBinder, marks the activity as bound and starts
		// discovery, whose result returns as SERVICES_DISCOVERED. The app state moves to
		// DISCOVERING_SERVICES only from CONNECTING; any other state is left unchanged.
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			Log.d(TAG, "Background service binded to device activity");
			mBLEService = ((BLEService.LocalBinder) service).getService();
			mConnected = true;

			// start services discovery
			mBLEService.startServicesDiscovery();
			
			if(appState.getCurrentState() == AppStateEnum.CONNECTING)
					appState.setState(AppStateEnum.DISCOVERING_SERVICES);

		}

		// Clearing the reference makes the null checks in the receiver skip later service calls.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.i(TAG, "BluetoothLeService disconnected");
			mBLEService = null;
			mConnected = false;
		}

	};

	// broadcast manager
	private BroadcastReceiver mBLEServiceReceiver = new BroadcastReceiver() {
		// Runs on the main thread because it is registered with LocalBroadcastManager, so each
		// runOnUiThread below runs its Runnable at once. Each branch matches one action string
		// that was added to mFilter in onCreate.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			//Device disconnected
			if (action.equals("com.telnovel.bluetoothsmartplug.DEVICE_DISCONNECTED")) {
				Log.d(TAG, "DEVICE DISCONNECTED in Broadcast receiver in device activity");
				appState.setState(AppStateEnum.IDLE);
				finish();
			}
			//Intent that confirms that the services are discovered. 
			else if (action.equals("com.telnovel.bluetoothsmartplug.SERVICES_DISCOVERED")) {
				Log.d(TAG, "Services discovered");
				// A missing extra counts as success because the default is true.
				boolean servicesState = intent.getBooleanExtra("EXTRA_BOOL", true);
				
				//Services are not discovered
				if (!servicesState) {
					// Disconnects before finishing only while a link still exists, then tells the
					// user why the screen closed.
					if (mBLEService.isConnected())
						mBLEService.disconnect();
					Toast.makeText(getApplicationContext(),"Unable to read services", Toast.LENGTH_SHORT).show();
					finish();
				} 
				
				//Services are succesfully discoverderd
				else {
					  mServicesDiscovered = true;
				}
			}
			/*
			 * This action will notify that all services and
			 * characteristics value are read
			 */
			else if (action.equals("com.telnovel.bluetoothsmartplug.CHARACTERISTICS_DISCOVERED")) {

			} else if (action.equals("com.telnovel.bluetoothsmartplug.NOTIFICATIONS_SET")) {
				Log.d(TAG, "NOTIFICATIONS_SET");
				
				// Notifications being set is the last step of the setup, so the wait dialog is
				// closed and the app moves to INTERACTING.
				if (mWaitDialog != null) {
					if (mWaitDialog.isShowing())
						mWaitDialog.dismiss();
				}
				
				appState.setState(AppStateEnum.INTERACTING);
				
				if(mBLEService != null && mSelectedFragment != null)
						mBLEService.setNotification(mSelectedFragment);
				
				// Without a bound service the firmware request below can't be sent, so the branch
				// stops here.
				if(mBLEService == null)
					return;
				mBLEService.setNotification(DeviceActivity.this.mSelectedFragment);
				// Requests the firmware characteristic of the info service as the final setup
				// read.
				mBLEService.requestCharacteristicValue(BleDefinedUUIDs.Services2.mInfo, BleDefinedUUIDs.Characteristics2.mFirmware);
			}

			else if (action.equals("com.telnovel.bluetoothsmartplug.GATT_FAIL")) {

				// A GATT failure during setup closes the dialog and the activity.
				if (mWaitDialog != null) {
					if (mWaitDialog.isShowing())
						mWaitDialog.dismiss();
				}
				finish();
			}

			/*
			 * New characteristics value received
			 */

			else if (action.equals("com.telnovel.bluetoothsmartplug.NEW_CH_VALUE")) {

				// Any incoming value also closes the wait dialog, in case it is still showing.
				if (mWaitDialog != null) {
					if (mWaitDialog.isShowing())
						mWaitDialog.dismiss();
				}
				// The UUID arrives as a string and is compared with toString() of the UUID
				// constants, so a match needs the exact same text; intValue falls back to 0 when
				// its extra is absent.
				final String uuid = intent.getStringExtra(
						"com.telnovel.bluetoothsmartplug.EXTRA_UUID");
				final String strValue = intent.getStringExtra(
						"com.telnovel.bluetoothsmartplug.EXTRA_STRING_DATA");
				final int intValue = intent.getIntExtra(
						"com.telnovel.bluetoothsmartplug.EXTRA_INT_DATA", 0);

				// power readings
				if (uuid.equals(Characteristic.mActivePowerUUID.toString())) {				
					// Readings from this characteristic redraw only while active power is
					// selected; in every other view they are dropped.
					if(mSelectedFragment == FragmentsEnum.ACTIVE_POWER){
									
						runOnUiThread(new Runnable() {
							
					         public void run() {
					             try {
									// In gauge mode a new ActivePowerFragment is built with the
									// reading, mPowerLimit and "W". commitAllowingStateLoss keeps
									// a reading that arrives after state has been saved from
									// throwing IllegalStateException.
									if (!mGraphView) {
											fragmentCircular = ActivePowerFragment.newInstance(intValue, mPowerLimit, "W");
											FragmentManager fragmentManager = getFragmentManager();
											FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
											fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentCircular);
											fragmentTransaction.commitAllowingStateLoss();																									
										}else{
											Log.d(TAG, "Update graph from here");
																			
											if(fragmentGraph != null){
												fragmentGraph.updateGraph(intValue, mSamplingRate, "W");

											}
										}
								} catch (Exception e) {
									// ignored
								}
					         }
					    });									
					}
				} 
				else if(uuid.equals(Characteristics2.mOnOff.toString())) {
					// Nonzero means the plug is on; only the button for the opposite state stays
					// enabled, and mDeviceState is updated for the timer dialog.
					if (intValue != 0) {
						mDeviceState = true;
						runOnUiThread(new Runnable() {
							
					         public void run() {
					        	 mButtonOn.setEnabled(false);
								 mButtonOff.setEnabled(true);
					         }
					    });

					} else {
						mDeviceState = false;
						runOnUiThread(new Runnable() {
							
					         public void run() {
					        	 mButtonOn.setEnabled(true);
								 mButtonOff.setEnabled(false);
					         }
					    });

					}
				}
				
				// device firmware version
				else if (uuid.equals(Characteristic.mFirmwareVersionUUID.toString())) {
					Log.d(TAG, "uiNewValue - firmware");
					// The text is set directly, which works because the receiver runs on the main
					// thread.
					mTextViewDrawerFirmwareInfo.setText("Firmware version: " + strValue);	
				}
				// RGB configuration
				else if (uuid.equals(Characteristics2.mRGBConfig.toString())) {
					Log.d(TAG, "RGB: " + intValue);
					// Any nonzero value means RGB is enabled; the flag is only passed on to
					// SettingsFragment.
					mRGB = (intValue == 0 ? false : true);
				}
				// Device name
				else if (uuid.equals(Characteristics2.mName.toString())) {
					// Only the header is updated here; the drawer label picks up the new name the
					// next time the drawer slides, because onDrawerSlide rewrites it.
					mDeviceName = strValue;
					mTextViewDeviceName.setText(mDeviceName);
				}
				//Sampling rate
				else if (uuid.equals(Characteristic.mSamplingRateUUID.toString())){		
					Log.d(TAG, "Sampling rate changed in UI");
					mSamplingRate =  intValue;
					// Re-subscribes for the current measurement after the device reports a new
					// rate.
					mBLEService.setNotification(mSelectedFragment);
				}
				else if (uuid.equals(Characteristic.mPowerLimitUUID.toString())) {
					mPowerLimit = intValue;
				} 
				else if (uuid.equals(Characteristic.mSecurityLevelUUID.toString())) {
					mSecurityLevel = intValue;
				}
				else if (uuid.equals(Characteristics2.mElectricMeasurmentChar.toString())) {

					// This characteristic carries whichever quantity is selected, so
					// mSelectedFragment picks the unit and second gauge argument: W with
					// mPowerLimit, VAR with 100, A with mPowerLimit / 6, V with 300, PF with 1000.
					// TIMER goes to default, and nothing is drawn.
					switch (mSelectedFragment) {
					case ACTIVE_POWER: {

						runOnUiThread(new Runnable() {
								
							public void run() {
									  try {
										if (!mGraphView) {
											fragmentCircular = ActivePowerFragment.newInstance(intValue, mPowerLimit, "W");
											FragmentManager fragmentManager = getFragmentManager();
											FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
											fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentCircular);
											fragmentTransaction.commitAllowingStateLoss();																									
										}else{
											Log.d(TAG, "Update graph from here");
																			
											if(fragmentGraph != null)
												fragmentGraph.updateGraph(intValue, 1, "W");
										}
								} catch (Exception e) {
									// ignored
								}									  
							  }
						});
					}
						break;
					case REACTIVE_POWER: {
						runOnUiThread(new Runnable() {
							
							public void run() {
								
								if (!mGraphView) {
									FragmentManager fragmentManager;
									FragmentTransaction fragmentTransaction;
									fragmentCircular = ActivePowerFragment.newInstance(intValue, 100, "VAR");
									fragmentManager = getFragmentManager();
									fragmentTransaction = fragmentManager.beginTransaction();
									fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentCircular);
									fragmentTransaction.commit();
						
								}else{
								  if (fragmentGraph != null) {
									  fragmentGraph.updateGraph(intValue, 1, "VAR");
										}
									}
							  }
						});

					}
						break;
					case CURRENT: {
							runOnUiThread(new Runnable() {
							
							public void run() {
									FragmentManager fragmentManager;
									FragmentTransaction fragmentTransaction;
									if (!mGraphView) {
										// Integer division: with a 3000 W limit the current gauge
										// gets 500, and with a limit below 6 it gets 0.
										fragmentCircular = ActivePowerFragment.newInstance(intValue, mPowerLimit / 6, "A");
										fragmentManager = getFragmentManager();
										fragmentTransaction = fragmentManager.beginTransaction();
										fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentCircular);
										fragmentTransaction.commit();
							
								} else {
									if (fragmentGraph != null) {

										fragmentGraph.updateGraph(intValue, 1, "A");
										}
									}
								}
						});

					}
						break;
					case VOLTAGE:{
						runOnUiThread(new Runnable() {
							
				 	         public void run() {
				 	        	 FragmentManager fragmentManager;
				 	        	 FragmentTransaction fragmentTransaction;
								if (!mGraphView) {
									fragmentCircular = ActivePowerFragment.newInstance(intValue, 300, "V");
									fragmentManager = getFragmentManager();
									fragmentTransaction = fragmentManager.beginTransaction();
									fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentCircular);
									fragmentTransaction.commit();
						
								}else{
									  Log.d(TAG, "Update graph from here");
																	
									  if(fragmentGraph != null)
										  fragmentGraph.updateGraph(intValue, 1, "V");
									}
							  }
						});

					}
						break;
					case POWER_ANGLE:
						runOnUiThread(new Runnable() {
							
				 	         public void run() {
				 	        	FragmentManager fragmentManager;
				 	        	FragmentTransaction fragmentTransaction;
								if (!mGraphView) {
									fragmentCircular = ActivePowerFragment.newInstance(intValue, 1000, "PF");
									fragmentManager = getFragmentManager();
									fragmentTransaction = fragmentManager.beginTransaction();
									fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentCircular);
									fragmentTransaction.commit();
						
								} else {
									  if(fragmentGraph != null)
										fragmentGraph.updateGraph(intValue, 1, "PF");
									}
							  }
						});
						break;
					default:
						break;
					}
				}
				else if (uuid.equals(Characteristics2.mLimiter.toString())) {
					mPowerLimit = intValue;
				} else if (uuid.equals(Characteristics2.mSecurity.toString())) {
					// Only the strings "00", "01" and "02" change the level; any other value keeps
					// the previous level. The passkey is taken from the integer extra in every
					// case.
					if ("00".equals(strValue)) {
						mSecurityLevel = 0;
					} else if ("01".equals(strValue)) {
						mSecurityLevel = 1;
					} else if ("02".equals(strValue)) {
						mSecurityLevel = 2;
					}
					mPasskey = intValue;
				} else if (uuid.equals(Characteristics2.mDelayedSwitch.toString())) {
					
					// Payload layout: seconds as a 24-bit little-endian number in bytes 0 to 2,
					// and the action in byte 3. For example 0x10, 0x0E, 0x00 gives 16 + 14 × 256 =
					// 3600 seconds; the largest value is 16777215.
					byte[] rawValue = intent.getByteArrayExtra("com.telnovel.bluetoothsmartplug.EXTRA_BYTE_DATA");
					
					int seconds = (rawValue[0] & 0xFF) + ((rawValue[1] & 0xFF) << 8) + ((rawValue[2] & 0xFF) << 16);
					
					// Any action byte other than 1 or 2 is treated as OFF.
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
					
					/*
					 * Timer is not active
					 */
					
					if(mTimerStatus == timerState.OFF) {
						// An inactive timer is only reported when the user is looking at the timer
						// view.
						if(mSelectedFragment == FragmentsEnum.TIMER)
							Toast.makeText(getApplicationContext(), "Timer is OFF!", Toast.LENGTH_LONG).show();
					}
					
					/*
					 * Timer is active
					 */
					else {
						// An existing timer fragment is reused, so newInstance's seconds matter
						// only for a new one; startTimer below always receives the decoded
						// seconds.
						if (fragmentTimer == null) {
							fragmentTimer = TimerFragment.newInstance(seconds, "");
						}
						
						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
							fragmentTransaction.replace(R.id.frame_to_be_replaced,fragmentTimer);
							fragmentTransaction.attach(fragmentTimer);
							fragmentTransaction.commit();
							fragmentManager.popBackStack();
							
							mDrawerLayout.closeDrawer(mDrawerList);
						//Start timing action SWITCH ON/OFF
							timerFragment = (TimerFragment) fragmentTimer;
							// The countdown direction comes from the action byte just decoded.
							timerFragment.startTimer(seconds, mTimerStatus == timerState.SWITCH_ON);
					}	
				}
			}
			/*
			 * If write on gatt characteristics fails show an error dialog
			 */
			else if (action.equals("com.telnovel.bluetoothsmartplug.FAILED_WRITE")) {

				// Both buttons only close the dialog; it tells the user about the failed write and
				// nothing else.
				new AlertDialog.Builder(DeviceActivity.this)
						.setTitle("Write bluetooth gatt characteristic failed!")
						.setMessage("Please restart device")
						.setPositiveButton(android.R.string.yes, 
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int which) {
												// do nothing
									}
						})
						.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,	int which) {
												// do nothing
									}
								}).setIcon(android.R.drawable.ic_dialog_alert)
						.show();
			} 
			
			/*
			 * Init OAD is initialized
			 */
			
			else if (action.equals("com.telnovel.bluetoothsmartplug.INIT_OAD")) {
				/*
				 * remove progress bar
				 */
				
				if (mWaitDialog != null) {
						// INIT_OAD only removes the wait dialog.
						if (mWaitDialog.isShowing())
								mWaitDialog.dismiss();
				}
			}
			/*
			 * GATT failure 
			 */
			else if (action.equals("com.telnovel.bluetoothsmartplug.GATT_FAIL")) {
				Log.d(TAG, "GATT FAIL Broadcast received");
				finish();
			}
			
			else if(action.equals("timer is over")){
				// The countdown has ended locally. Checking the active-power radio button fires
				// the radio group listener, which switches back to the active-power gauge and
				// re-subscribes.
				mTimerStatus = timerState.OFF;
				RadioButton b = (RadioButton) findViewById(R.id.radioButtonActive);
				b.setChecked(true);
			}
		}
	};
	
	
	/**
	 * Shared failure path for writes that fail or are attempted before discovery; finishing the
	 * activity lets onDestroy disconnect, unregister and unbind.
	 */
	private void btNotConnected() {
		Log.d(TAG, "bt not connected");
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locks the screen to portrait and requests the action-bar feature; requestFeature must
		// come before setContentView, or the framework throws.
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		// The action bar is hidden; the drawer is opened from the layout's own menu control
		// through onMenuClick.
		if (getActionBar() != null)
			getActionBar().hide();
		
		setTheme(R.style.ThemeDarkText);
		setContentView(R.layout.device_activity);
		
		// drawer components
		frame = (LinearLayout) findViewById(R.id.linearLayout1); // frame for animation
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Drawer width is three quarters of the screen plus 25 pixels: a 1080-pixel-wide screen
		// gives 810 + 25 = 835.
		int width = display.getWidth();
		int drawerWidth = 3 * width / 4;
		
		mDrawerList = (LinearLayout) findViewById(R.id.drawerList);
		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mDrawerList.getLayoutParams();	
		params.width = drawerWidth + 25;
		mDrawerList.setLayoutParams(params);

		mButtonOff = (Button) findViewById(R.id.buttonOff);
		mButtonOn = (Button) findViewById(R.id.buttonOn);

		mKnob = (ImageView) findViewById(R.id.imageButtonKnob);
		mGraph = (ImageView) findViewById(R.id.imageButtonGraph);
		
		// Text fields
		mTextViewDeviceName = (TextView) findViewById(R.id.textViewNameDevice);
		mTextViewDrawerDeviceName = (TextView) findViewById(R.id.textViewDrawerNameDevice);
		mTextViewDeviceMac = (TextView) findViewById(R.id.textViewDrawerMac);
		mTextViewDrawerFirmwareInfo = (TextView) findViewById(R.id.textViewDrawerFirmware);
		radioButtonTimer = (RadioButton)findViewById(R.id.radioButtonTimer);
		
		Intent intent = getIntent();
		mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);		
		mDeviceMode = intent.getIntExtra("PLUG_MODE", 0);
        
        // Drops the first seven characters whenever the name contains the prefix, wherever in the
        // name it appears.
        if (mDeviceName.contains("RTRKSP-"))
        	mDeviceName = mDeviceName.substring(7);
        
        mTextViewDeviceName.setText(mDeviceName);
        mTextViewDrawerDeviceName.setText("Name: " + mDeviceName);
        mTextViewDeviceMac.setText("Mac:" + mDeviceAddress);
		
		// On each slide the main frame is shifted by drawer width × offset, so the content moves
		// along with the drawer; an 835-pixel drawer at offset 0.5 shifts it by 417.5. Before API
		// 11 a 1 ms fill-after TranslateAnimation produces the same effect.
		mDrawerListener = new ActionBarDrawerToggle( this,DeviceActivity.this.mDrawerLayout,R.drawable.ic_drawer,R.string.drawer_open, 0) {

			@SuppressLint("NewApi")
			public void onDrawerSlide(View drawerView, float slideOffset) {
				
				float moveFactor = (mDrawerList.getWidth() * slideOffset);
				mTextViewDrawerDeviceName.setText("Name: " + mDeviceName);
				
				if (Build.VERSION.SDK_INT >= 11) {
					DeviceActivity.this.frame.setTranslationX(moveFactor);
				} else {
					TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
					anim.setDuration(1);
					anim.setFillAfter(true);
					DeviceActivity.this.frame.startAnimation(anim);
					lastTranslate = moveFactor;
				} // end else
			} // end onDrawerSlide

		};

		mDrawerLayout.setDrawerListener(mDrawerListener);
		
		//fragment
        mSelectedFragment = FragmentsEnum.ACTIVE_POWER;
        // The screen starts on the active-power gauge with value 0 and the current mPowerLimit,
        // before any reading has arrived.
        mKnob.setClickable(true);
        mGraph.setClickable(true);
        fragmentCircular = ActivePowerFragment.newInstance(0, mPowerLimit, "W");
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentCircular);
        fragmentTransaction.commitAllowingStateLoss();
        
		mDrawerLayout.closeDrawer(mDrawerList);
				
		mButtonOn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The buttons are toggled before the write result is known; a failed write, or a
				// tap before discovery, closes the activity.
				mButtonOn.setEnabled(false);
				mButtonOff.setEnabled(true);
				boolean writeOk;
				String newValue = "0x01";
				// "0x01" becomes the single byte 1; the off button writes "0x00", the single byte
				// 0.
				byte[] dataToWrite = parseHexStringToBytes(newValue);
				
				if (mServicesDiscovered) {
					writeOk = mBLEService.writeDataToCharacteristic(Services2.mControlService,
						Characteristics2.mOnOff, dataToWrite);
					if (!writeOk) {
						btNotConnected();
					}
				}
				else {
					btNotConnected();
				}
			}
		});
		
		mButtonOff.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mButtonOff.setEnabled(false);
				mButtonOn.setEnabled(true);
				boolean writeOk;
				String newValue = "0x00";
				byte[] dataToWrite = parseHexStringToBytes(newValue);
				
				if (mServicesDiscovered) {
				writeOk = mBLEService.writeDataToCharacteristic(
						Services2.mControlService,
						Characteristics2.mOnOff, dataToWrite);
				if (!writeOk) {
					btNotConnected();
				}	
				}
				else {
					btNotConnected();
				}	
			}
		});
		
		mGraphView = false;
		
		// Each click replaces the frame with a fresh GraphFragment, and from then on readings go
		// to that instance.
		mGraph.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mGraphView = true;
				fragmentGraph = new GraphFragment();

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentGraph);
				fragmentTransaction.commitAllowingStateLoss();
				
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});
		
		// Returns to gauge mode with value 0 and unit W for every selected measurement; the next
		// reading redraws it with the selected unit.
		mKnob.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mGraphView = false;
				fragmentCircular = ActivePowerFragment.newInstance(0, mPowerLimit, "W");
				
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	     		fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentCircular);
	     		fragmentTransaction.commitAllowingStateLoss();

				mDrawerLayout.closeDrawer(mDrawerList);
			}
		});

		mWaitDialog = new ProgressDialog(DeviceActivity.this);
		mWaitDialog.setMessage("Please wait. Getting device configuration...");
		// The dialog can't be dismissed with back; its Cancel button closes the service connection
		// and finishes the activity.
		mWaitDialog.setCancelable(false);
		mWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	if(mBLEService != null)
                		mBLEService.close();
                	dialog.dismiss();
                	finish();
                }
		});
		mWaitDialog.show();

		mIntent = new Intent(DeviceActivity.this, BLEService.class);
		
		// intent filter
		mFilter = new IntentFilter(
				BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		// Every action string the receiver checks must also be added here, or its broadcasts never
		// reach the receiver. The receiver stays registered from onCreate until onDestroy.
		mFilter.addAction("com.telnovel.bluetoothsmartplug.SERVICES_DISCOVERED");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.DEVICE_DISCONNECTED");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.CHARACTERISTICS_DISCOVERED");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.NOTIFICATIONS_SET");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.NEW_CH_VALUE");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.FAILED_WRITE");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.INIT_OAD");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.GATT_FAIL");
		mFilter.addAction("timer is over");
		// register receiver
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mBLEServiceReceiver, mFilter);
		Log.d(TAG, "onCreate device activity");

		// drawer listeners
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		// Each measurement case records the choice, subscribes through the service, closes the
		// drawer and shows a zero gauge with that case's unit and scale. Subscribing needs
		// mBLEService to be bound.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {	
				Log.d(TAG, "onClick");
				mGraphView = false;
				FragmentTransaction fragmentTransaction;
				FragmentManager fragmentManager;
				boolean checked = true;
				switch(checkedId) {
		        case R.id.radioButtonActive:
		        	if (checked){
		        		mSelectedFragment = FragmentsEnum.ACTIVE_POWER;
		        		mBLEService.setNotification(mSelectedFragment);
		        					        	
		        		runOnUiThread(new Runnable() {
		        			 	        	
		        			public void run() {		        	    
									fragmentCircular = ActivePowerFragment.newInstance(0, mPowerLimit, "W");
						        	FragmentManager fragmentManager = getFragmentManager();
						        	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						        	fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentCircular);
						        	fragmentTransaction.commit();
						        	
						        	mDrawerLayout.closeDrawer(mDrawerList);
				        		}
		        		});
		        	}
		            break;
		        case R.id.radioButtonReactive:
		        	if (checked){
		        		mSelectedFragment = FragmentsEnum.REACTIVE_POWER;
		        		mBLEService.setNotification(mSelectedFragment);
		        		runOnUiThread(new Runnable() {
			        		
							public void run() {
									fragmentCircular = ActivePowerFragment.newInstance(0, 100, "VAR");
									FragmentManager fragmentManager = getFragmentManager();
						        	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						        	fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentCircular);
						        	fragmentTransaction.commit();
						        	
						        	mDrawerLayout.closeDrawer(mDrawerList);
							}
		        	  });
		        	}
		            break;
		        case R.id.radioButtonCurrent:
		        	if (checked){
		        		mSelectedFragment = FragmentsEnum.CURRENT;
		        		mBLEService.setNotification(mSelectedFragment);
		        		
		        		mDrawerLayout.closeDrawer(mDrawerList);
		        		runOnUiThread(new Runnable() {
							
							public void run() {
									fragmentCircular = ActivePowerFragment.newInstance(0, mPowerLimit/6, "A");
									FragmentManager fragmentManager = getFragmentManager();
									FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
									fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentCircular);
									fragmentTransaction.commit();
									
									mDrawerLayout.closeDrawer(mDrawerList);
							}
		        		});
		        	}
		            break;
		        case R.id.radioButtonVoltage:
		        	if (checked){
		        		mSelectedFragment = FragmentsEnum.VOLTAGE;
		        		mBLEService.setNotification(mSelectedFragment);
		        		runOnUiThread(new Runnable() {
							
							public void run() {
									fragmentCircular = ActivePowerFragment.newInstance(0,300, "V");
									FragmentManager fragmentManager = getFragmentManager();
									FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
									fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentCircular);
									fragmentTransaction.commit();
									
									mDrawerLayout.closeDrawer(mDrawerList);
							}
		        		});		        	
		        	}
		            break;
		        case R.id.radioButtonAngle:
		        	if (checked){
		        		mSelectedFragment = FragmentsEnum.POWER_ANGLE;
		        		mBLEService.setNotification(mSelectedFragment);
		        		runOnUiThread(new Runnable() {
							
							public void run() {		        			
									fragmentCircular = ActivePowerFragment.newInstance(0,1000, "PF");
									FragmentManager fragmentManager = getFragmentManager();
									FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
									fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentCircular);
									fragmentTransaction.commit();
									
									mDrawerLayout.closeDrawer(mDrawerList);
							}
		        		});		        	
		        	}
		            break;
		        case R.id.radioButtonTimer:
		        	// The timer view is shown only while a timer is recorded as active. When the
		        	// fragment has to be created, the delayed-switch value is requested, and its
		        	// reply in the receiver starts the countdown with the device's remaining
		        	// seconds.
		        	mSelectedFragment = FragmentsEnum.TIMER;
		        	if(mTimerStatus != timerState.OFF && (mSelectedFragment == FragmentsEnum.TIMER)){
		        		if (fragmentTimer == null) {		        	
		        			fragmentTimer = TimerFragment.newInstance(0, "");
		        			mBLEService.requestCharacteristicValue(Services2.mControlService, Characteristics2.mDelayedSwitch);
		        		}					
		        		fragmentManager = getFragmentManager();
		        		fragmentTransaction = fragmentManager.beginTransaction();
		        		fragmentTransaction.replace(R.id.frame_to_be_replaced,fragmentTimer);
		        		fragmentTransaction.commitAllowingStateLoss();
						
		        		mDrawerLayout.closeDrawer(mDrawerList);								
		        	}
		            break;
		        } // end switch		

		 }// end Oncheckevent
									
		});			
	}// end onCreate

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		if (!mConnected) {
			// Binds only when not already bound; BIND_AUTO_CREATE starts the service if needed,
			// and a refused bind is only logged.
			if (!bindService(mIntent, mServiceConnection, BIND_AUTO_CREATE)) {
			Log.d(TAG, "Bind to service failed!");
			}
		}
		
		mButtonOff.setClickable(true);
		mButtonOn.setClickable(true);
		// The application object must be a GlobalAppState, or this cast throws.
		appState = ((GlobalAppState)getApplicationContext());
		Log.d(TAG, "current state: " + appState.getCurrentState());
		if(appState.getCurrentState() == AppStateEnum.IDLE){
			Log.d(TAG, "detected case");
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		
		// The teardown order is disconnect the device, stop receiving broadcasts, then unbind.
		if(mBLEService != null && mBLEService.isConnected())
			mBLEService.disconnect();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBLEServiceReceiver);		
		
		if (mConnected) {

			mConnected = false;
			unbindService(mServiceConnection);
		}
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		// The dialog is dismissed so it does not outlive the activity's window.
		if (mWaitDialog != null) {
			if (mWaitDialog.isShowing())
				mWaitDialog.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		super.onBackPressed();
		// When the settings fragment is on the back stack, super pops it and only the flag is
		// cleared, so the link stays up; in any other case, leaving the screen disconnects the
		// device.
		if(mBLEService.isConnected() && !mSettingsView)
			mBLEService.disconnect();
		if (mSettingsView)
			mSettingsView = false;
		if (mWaitDialog != null) {
			if (mWaitDialog.isShowing())
				mWaitDialog.dismiss();
		}
	}

	/**
	 * Neither super nor any field is saved, so views and fragments are not stored for restoration,
	 * and onCreate rebuilds the screen from the intent.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerListener.syncState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerListener.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerListener.onConfigurationChanged(newConfig);
	}
	

	/**
	 * Opens the limit dialog unless settings are showing. The input gets an InputFilterMinMax
	 * built with bounds "1" and "3500", and the hint shows the current limit in watts.
	 */
	public void onLimitClick(View view) {
		if (!mSettingsView) {
			final Dialog dialog = new Dialog(DeviceActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LayoutInflater inflater = getLayoutInflater();
			View convertView = inflater.inflate(R.layout.limit_dialog, null);
			dialog.setContentView(convertView);

			final EditText limit = (EditText) convertView.findViewById(R.id.editTextLimit);
			InputFilter[] filters = new InputFilter[1];
			filters[0] = new InputFilterMinMax("1", "3500");
			limit.setFilters(filters);

			LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.LinearTimerDialog);

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			Button buttonOn = (Button) convertView.findViewById(R.id.buttonOnLimitDialog);
			Button buttonRemove = (Button) convertView.findViewById(R.id.buttonRemoveLimitDialog);

			// set LIMIT hint
			limit.setHint(Integer.toString(mPowerLimit) + " W");

			buttonOn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String value = limit.getText().toString();
					boolean writeOk;
					// Empty input closes the dialog with a message and writes nothing.
					if (limit.getText().toString().matches("")) {
						Toast.makeText(getApplicationContext(), "Limit is not set",Toast.LENGTH_SHORT).show();
						dialog.dismiss();
					} else {
						int newLimit = Integer.parseInt(value);
						mPowerLimit = newLimit;
						// prepare limit: two low bytes, zero, state byte
						int lLsb = newLimit & 0xFF;
						int lMsb = (newLimit >> 8) & 0xFF;
						int state = 115;

						byte[] dataToWrite = new byte[4];
						dataToWrite[0] = (byte) (lLsb);
						dataToWrite[1] = (byte) (lMsb);
						dataToWrite[2] = 0;
						dataToWrite[3] = (byte) (state);

						writeOk = mBLEService.writeDataToCharacteristic(Services2.mPowerService,
								Characteristics2.mLimiter, dataToWrite);
						if (!writeOk) {
							btNotConnected();
						}
						dialog.dismiss();
					}
				}
			});

			buttonRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Removing the limit sets the local value to 3500 and writes four zero bytes;
					// the "reset" message is shown after a failed write too.
					mPowerLimit = 3500;
					
					boolean writeOk;
					byte[] dataToWrite = new byte[4];
					dataToWrite[0] = 0;
					dataToWrite[1] = 0;
					dataToWrite[2] = 0;
					dataToWrite[3] = 0;
					
					writeOk = mBLEService.writeDataToCharacteristic(Services2.mPowerService,
							Characteristics2.mLimiter, dataToWrite);
					if (!writeOk) {
						btNotConnected();
					}
					Toast.makeText(getApplicationContext(),
							"Limit is reset",
							Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			});
			dialog.show();
		}

	}
	
	/**
	 * Opens the timer dialog unless settings are showing. The preselected action is the opposite
	 * of the plug's current state: an on plug preselects switch-off.
	 */
	public void onTimerClick(View view) {
		
		if (!mSettingsView) {

			// custom dialog
			final Dialog dialog = new Dialog(DeviceActivity.this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCancelable(true);
			LayoutInflater inflater = getLayoutInflater();
			View convertView = inflater.inflate(R.layout.timer_dialog, null);
			radioButtonActionOff = (RadioButton)convertView.findViewById(R.id.radioButtonOff);
			radioButtonActionOn = (RadioButton)convertView.findViewById(R.id.radioButtonOn);
			
			if(mDeviceState){
				radioButtonActionOff.setChecked(true);
				actionOn = false;
			}else{
				radioButtonActionOn.setChecked(true);
				actionOn = true;
			}
			
			radioButtonActionOff.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					radioButtonActionOff.setChecked(true);
					radioButtonActionOn.setChecked(false);
					actionOn = false; //switch off
					
				}
			});
			
			radioButtonActionOn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					radioButtonActionOn.setChecked(true);
					radioButtonActionOff.setChecked(false);
					actionOn= true; // switch on
				}
			});
			dialog.setContentView(convertView);

			// initialize pickers
			String[] hour = new String[24];
			// The pickers show zero-padded labels 00–23, 00–59 and 00–59; each label's index
			// equals the picker value, so getValue returns the number shown.
			for (int i = 0; i < hour.length; i++) {
				if (i < 10)
					hour[i] = "0" + Integer.toString(i);
				else
					hour[i] = Integer.toString(i);
			}

			final NumberPicker np = (NumberPicker) convertView.findViewById(R.id.numberPicker1);
			np.setMaxValue(hour.length - 1);
			np.setMinValue(0);
			np.setDisplayedValues(hour);
			String[] minutes = new String[60];
			for (int i = 0; i < minutes.length; i++) {
				if (i < 10)
					minutes[i] = "0" + Integer.toString(i);
				else
					minutes[i] = Integer.toString(i);
			}
			final NumberPicker min = (NumberPicker) convertView.findViewById(R.id.numberPicker2);
			min.setMaxValue(minutes.length - 1);
			min.setMinValue(0);
			min.setDisplayedValues(minutes);
			String[] seconds = new String[60];
			for (int i = 0; i < seconds.length; i++) {
				if (i < 10)
					seconds[i] = "0" + Integer.toString(i);
				else
					seconds[i] = Integer.toString(i);
			}
			final NumberPicker sec = (NumberPicker) convertView.findViewById(R.id.numberPicker3);
			sec.setMaxValue(seconds.length - 1);
			sec.setMinValue(0);
			sec.setDisplayedValues(seconds);

			Button buttonRemove = (Button) convertView.findViewById(R.id.buttonRemoveTimerDialog);
			Button buttonOk = (Button) convertView.findViewById(R.id.buttonOnTimerDialog);

			buttonOk.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						int hours = np.getValue();
						int minutes = min.getValue();
						int seconds = sec.getValue();
						// For example 1 h 2 min 5 s gives 3600 + 120 + 5 = 3725 seconds; the
						// largest value, 23:59:59, is 86399 and fits in three bytes.
						int timerSeconds = hours * 3600 + minutes * 60 + seconds;
			
						// A zero duration closes the dialog without scheduling anything.
						if(timerSeconds > 0) {	
							
							// A timer is scheduled only when the chosen action would change the
							// plug's state; otherwise a message says the plug is already in that
							// state.
							if(mDeviceState != actionOn){
								fragmentTimer = TimerFragment.newInstance(timerSeconds,"");
					            FragmentManager fragmentManager = getFragmentManager();
					            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					            fragmentTransaction.replace(R.id.frame_to_be_replaced, fragmentTimer);
					            fragmentTransaction.commitAllowingStateLoss();
					            
					            mSelectedFragment = FragmentsEnum.TIMER;
					            // Checking the timer radio button also runs the radio group's
					            // timer case; with mTimerStatus not yet OFF-checked there, the
					            // view just set here stays in place.
					            radioButtonTimer.setChecked(true);
					            
								//Start timing action SWITCH ON/OFF
								timerFragment = (TimerFragment) fragmentTimer;
								timerFragment.startTimer(timerSeconds, actionOn);
								
								// Encoded exactly as the receiver decodes it: 3725 = 0x0E8D gives
								// 0x8D, 0x0E, 0x00, then 1 for switch-on or 2 for switch-off.
								byte[] rawValue = new byte[4];
								rawValue[0] = ((byte)(timerSeconds & 0xFF));
								rawValue[1] = ((byte)((timerSeconds >> 8) & 0xFF));
								rawValue[2] = ((byte)((timerSeconds >> 16) & 0xFF));
							if(actionOn){
								rawValue[3] = 1;
								mTimerStatus = timerState.SWITCH_ON;
							}
							else{
								rawValue[3] = 2;
								mTimerStatus = timerState.SWITCH_OFF;
							}
										
								mBLEService.writeDataToCharacteristic(Services2.mControlService,Characteristics2.mDelayedSwitch, rawValue);
							}else{
								
								String state;
								if(mDeviceState)
									state = "on";
								else
									state = "off";
								Toast.makeText(getApplicationContext(), "Device is already " + state, Toast.LENGTH_SHORT).show();
							}
							
							dialog.dismiss(); 
						}else{
							dialog.dismiss();
						}
					}
			});

			buttonRemove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stops the local countdown if one exists; the device is told only when a
					// timer is recorded as active, but the local state is reset to OFF in every
					// case.
					if(timerFragment != null)
						timerFragment.stopTimer();
					
					String timerOffHex = "0x00"; 		
					byte[] dataToWrite = parseHexStringToBytes(timerOffHex);
					
					if(mTimerStatus != timerState.OFF){
						Log.d(TAG, "timer removed");
						mBLEService.writeDataToCharacteristic(Services2.mControlService,Characteristics2.mDelayedSwitch, dataToWrite);
					}	
						mTimerStatus = timerState.OFF;
						dialog.dismiss();
				}
			});
			dialog.show(); // show after all are initialized
		} // not in settings view
	}
	
	public void onSettingsClicked(View view){
		Log.d(TAG, "onSettingsClicked invoked");

		if (!mSettingsView) {
			mSettingsView = true;
		}
		
		// Puts SettingsFragment over the whole content view with a back-stack entry, passing the
		// current values under the bundle keys that fragment reads. Back pops it, and
		// onBackPressed then clears mSettingsView.
		SettingsFragment sf = new SettingsFragment();
		Bundle b = new Bundle();
		b.putString("NAME", mDeviceName);
		b.putBoolean("RGB", mRGB);
		b.putInt("SECURITY_LEVEL", mSecurityLevel);
		b.putInt("DEVICE_PASSWORD", mPasskey);
		b.putInt("PLUG_MODE", mDeviceMode);
		b.putString("DEVICE_ADDRESS", mDeviceAddress);
		sf.setArguments(b);
		
		android.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
	
		fragmentTransaction.replace(android.R.id.content, sf);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}
	
	/**
	 * Layout click handler for the action radio buttons; it sets the same flag as the listeners in
	 * onTimerClick, and any other view id leaves it unchanged.
	 */
	public void onClickActionRadiogroup(View view){
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radioButtonOff:
            	actionOn = false;
                break;
            case R.id.radioButtonOn:
            	actionOn= true;	
                break;
        }
	}
	
	public void onMenuClick(View view) {
		// Opens the navigation drawer from the layout's own menu control, since the action bar is
		// hidden.
		mDrawerLayout.openDrawer(mDrawerList);
	}
	
	/**
	 * Skips the first two characters, which are expected to be "0x", filters the rest with the
	 * regex, then decodes each pair of characters as one byte, so an odd trailing character is
	 * ignored. "0x01" gives {1}, and a pair such as "ff" gives byte -1 through byteValue.
	 */
	public static byte[] parseHexStringToBytes(String hex) {
		String tmp = hex.substring(2).replaceAll("[^[0-9][a-f]]", "");
	 
		byte[] bytes = new byte[tmp.length() / 2]; // every two letters in the string are one byte finally
	 
		String part = "";
	 
		for(int i = 0; i < bytes.length; ++i) {
			part = "0x" + tmp.substring(i*2, i*2+2);
			bytes[i] = Long.decode(part).byteValue();
		}
	 
		return bytes;
	}
	
	/**
	 * Splits an int into four bytes, least significant first: 3725 gives 0x8D, 0x0E, 0x00, 0x00;
	 * each cast keeps only the low eight bits of the shifted value.
	 */
	public static byte[] intToByteArray(int value) {
		byte[] b = new byte[4];
		
		b[0] = (byte) value;
		b[1] = (byte) (value >> 8);
		b[2] = (byte) (value >> 16);
		b[3] = (byte) (value >> 24);
		
		return b;
	}
}
