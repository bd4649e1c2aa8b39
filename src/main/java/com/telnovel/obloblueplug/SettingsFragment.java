/*
 * Shows the settings for one plug and sends each change to the plug over Bluetooth Low Energy.
 * onCreate loads the preference screen and fills it from the argument bundle, and onCreateView
 * adds a firmware update button. onResume and onPause register and unregister the change listener,
 * so onSharedPreferenceChanged runs only while the fragment is visible. Each changed key is
 * checked and turned into a BLEService call. The security level travels with the passkey in the
 * shared five-byte passkey buffer, which is written either from the passkey preference or from the
 * dialog built in createDialog.
 */
package com.telnovel.obloblueplug;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telnovel.obloblueplug.utils.BleDefinedUUIDs;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

	private final static String TAG = "SettingsFragment";
	
	/**
	 * Last LED state sent to the plug. The switch handler flips this value instead of reading the
	 * preference, so it must start equal to the switch, which onCreate ensures.
	 */
	private boolean mRGB;
	private int mSamplingRate = 0;
	private int mPasskey = 0;
	/**
	 * Security level index 0, 1 or 2, matching the three dialog items; it becomes byte 4 of
	 * passkey.
	 */
	private int mSecurLevelInt; 
	private String mDeviceName;
	private String mDeviceAddress;
    private int mDeviceMode;	
	
	public static final String RGB = "RGB";
	public static final String DEV_ADDR = "DEVICE_ADDRESS";
	public static final String DEV_NAME ="NAME";
	public static final String SEC_LEVEL = "SECURITY_LEVEL";
	public static final String PASS = "DEVICE_PASSWORD";
	
	private BLEService mBLEService; 
	private GlobalAppState mAppState;
	private Preference mSecurityLevel;
	private EditTextPreference mPasskeyEditText;
	private EditTextPreference mSamplingRateEditText;
	private AlertDialog mSecurityDialog;
	private EditTextPreference mDeviceNameEditText;
	/**
	 * Level chosen in the open dialog; it is copied into mSecurLevelInt only when OK is pressed.
	 */
	private int tappedSecLvl;
	private String name;
	private IntentFilter mIntentFilter;
	
	private byte[] val = new byte[1];
    /**
     * Layout written to the security characteristic: bytes 0 to 3 hold the passkey, least
     * significant byte first, and byte 4 holds the security level.
     */
    private byte[] passkey = new byte[5];
	
	public SettingsFragment(){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);	
		
		addPreferencesFromResource(R.xml.preferences);
		
		// The arguments must be present and must carry DEV_NAME, otherwise the contains call below
		// fails. Missing int and boolean keys read as 0 and false.
		Bundle bundle = this.getArguments();
        mDeviceName =  bundle.getString(DEV_NAME);
        mRGB = bundle.getBoolean(RGB);
        mDeviceAddress = bundle.getString(DEV_ADDR);
        mSecurLevelInt = bundle.getInt(SEC_LEVEL);
        mPasskey = bundle.getInt(PASS);
        mDeviceMode = bundle.getInt("PLUG_MODE");
        
        SwitchPreference mLED = (SwitchPreference)findPreference("pref_led");
        mDeviceNameEditText = (EditTextPreference)findPreference("pref_name");
        mSamplingRateEditText = (EditTextPreference)findPreference("pref_sampling_rate");
        mPasskeyEditText = (EditTextPreference)findPreference("pref_passkey");
        mSecurityLevel = findPreference("security level");
        
        mSecurityLevel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Log.d(TAG, "onPreference click");
				createDialog();
				return false;
			}
			
		});       
        
        
        // The seven-character prefix is cut off, so "RTRKSP-Kitchen" leaves "Kitchen" in name,
        // while the edit field still shows the full name.
        if(mDeviceName.contains("RTRKSP-")){
        	name = mDeviceName.substring(7);
        }else name = mDeviceName;
        
        mDeviceNameEditText.setText(mDeviceName);
        mLED.setChecked(mRGB);
     
	}
	
	@Override
	public void onResume(){
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);	
        // Fetched here, on the line after the listener is registered, and before any change
        // callback can run.
        mBLEService = BLEService.getInstance();
	}
	
	@Override
	public void onPause(){
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	 
	View v = super.onCreateView(inflater, container, savedInstanceState);
	// The cast assumes the preference fragment's root view is a LinearLayout; the button is
	// appended below the preference list.
	LinearLayout ll = (LinearLayout) v ;
	ll.setBackgroundColor(getResources().getColor(android.R.color.white));
	Button btn = new Button(getActivity().getApplicationContext());
	btn.setText("Firmware update");
	btn.setBackground(getResources().getDrawable(R.drawable.btn_oad));
	btn.setTextColor(getActivity().getResources().getColor(android.R.color.black));
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	params.setMargins(50, 0, 50, 20);
	btn.setLayoutParams(params);
	ll.addView(btn);
	
	btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick method " + "OAD");
				// The firmware screen gets the same address and mode this fragment received, so it
				// targets the same plug.
				Intent fmwr = new Intent(getActivity(), OADActivity.class);
				fmwr.putExtra("PLUG_ADDRESS", mDeviceAddress);
				fmwr.putExtra("PLUG_MODE", mDeviceMode);
				startActivity(fmwr);
			}
		});

	return ll;

	}	



	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// The event fires after the preference is saved. Here the stored state toggles, and the
		// new state is both sent to the plug and recorded.
		if(key.equals("pref_led")){
			Log.d(TAG, "LED Switch");
			if(mRGB){
				mBLEService.setRGB(false);
				mRGB = false;
			}else {
				mBLEService.setRGB(true);
				mRGB = true;
				
			}
		}else if (key.equals("pref_name")){
			
			Log.d(TAG, "Device name property");
			String newName = mDeviceNameEditText.getText(); 
			int namelength = newName.length();
			// Names over ten characters are refused with a toast, and nothing is sent to the plug.
			if(namelength > 10){
				Toast.makeText(getActivity().getApplicationContext(), "Name too long, max 10 characters! ", Toast.LENGTH_SHORT).show();
			}else {
				mBLEService.setDeviceName(newName);
			}
						
		}else if(key.equals("pref_sampling_rate")){
			
			Log.d(TAG, "Sampling rate changed");
			String ms = mSamplingRateEditText.getText();
			if ((!ms.equals("")) && (ms.matches("[0-9]{1,9}"))){
				// if the EditText entry is a number that fits an int
				int value =  Integer.parseInt(ms);
				byte[] val = DeviceActivity.intToByteArray(value);
				mSamplingRate = value;
				mBLEService.writeDataToCharacteristic(BleDefinedUUIDs.Service.mPowerServiceUUID, BleDefinedUUIDs.Characteristic.mSamplingRateUUID, val);
					
			}else {
				Toast.makeText(getActivity().getApplicationContext(), "Enter only numbers! ", Toast.LENGTH_SHORT).show();
			}
			
		}else if(key.equals("pref_passkey")){
			
			String newPasskey = mPasskeyEditText.getText();
			// Checks only the length and the leading character. A six-digit value from 100000 to
			// 999999 fits easily in an int.
			if ((newPasskey.startsWith("0")) || (newPasskey.length()!= 6)){
				Toast.makeText(getActivity(), "Password must be exactly 6 keys long, and must not start with 0", Toast.LENGTH_SHORT).show();
	
			}else {
				Log.d(TAG, "valid");
				mPasskey = Integer.valueOf(newPasskey);
                // Example: 123456 is 0x0001E240, which gives the bytes 0x40, 0xE2, 0x01 and 0x00.
                passkey[0] = (byte) (mPasskey);
                passkey[1] = (byte) (mPasskey >> 8);
                passkey[2] = (byte) (mPasskey >> 16);
                passkey[3] = (byte) (mPasskey >> 24);
                // Any level outside 0 to 2 is sent as 0.
                switch (mSecurLevelInt) {
                case (0):
                    passkey[4] = 0;
                    break;
                case (1):
                    passkey[4] = 1;
                    break;
                case (2):
                    passkey[4] = 2;
                    break;
                default:
                	passkey[4] = 0;
                	break;
                }
                mBLEService.writeDataToCharacteristic(BleDefinedUUIDs.Services2.mControlService, BleDefinedUUIDs.Characteristics2.mSecurity, passkey);	
			}	
		}
		
	}
	
	/**
	 * Opens a single-choice dialog of the three levels. Tapping an item only records it, and OK
	 * writes the stored passkey together with the chosen level.
	 */
	private void createDialog(){
	
		 CharSequence[] items = { " No security ", " Low security ", " Full security "};   
         
		 // start from the current level so OK without a new choice keeps it
		 tappedSecLvl = mSecurLevelInt;
		 passkey[4] = (byte) mSecurLevelInt;
         
	 	 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		 builder.setTitle("Select Security Level");
		 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			 
			    public void onClick(DialogInterface dialog, int which) {             	
		        	 // Bytes 0 to 3 are packed here from mPasskey because the buffer starts as
		        	 // zeros and is otherwise filled only when the passkey preference changes.
		        	 passkey[0] = (byte) (mPasskey);
		        	 passkey[1] = (byte) (mPasskey >> 8);
		        	 passkey[2] = (byte) (mPasskey >> 16);
		        	 passkey[3] = (byte) (mPasskey >> 24);           	
                     if ((mBLEService.writeDataToCharacteristic(BleDefinedUUIDs.Services2.mControlService, BleDefinedUUIDs.Characteristics2.mSecurity, passkey)) != true){
                         Log.d(TAG, "writing sec level failed");
                     }           
		             // The new level is kept even when the write fails; a failure is only logged.
		             mSecurLevelInt = tappedSecLvl;           
		             // mSecurityDialog is assigned before show, so it is already set by the time
		             // either button can be clicked.
		             mSecurityDialog.dismiss();
	             }
		     });

	     builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                mSecurityDialog.dismiss();
	            }
	        });

		    // The current level is preselected.
		    builder.setSingleChoiceItems(items, mSecurLevelInt, new DialogInterface.OnClickListener() {			
			       public void onClick(DialogInterface dialog, int item) {
			    	passkey[4] = (byte) item;
			    	tappedSecLvl = item;
			        }
			   });    

	     mSecurityDialog = builder.create();
	     mSecurityDialog.show();
	     

}
 }
