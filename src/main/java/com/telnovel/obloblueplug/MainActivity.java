/*
 * Scans for Bluetooth LE devices, lists them, and connects a tapped device through a bound
 * BLEService, then opens a device or OAD screen. onResume builds or clears the list adapter and
 * starts a scan, which a handler stops after two seconds. On first resume it also starts and binds
 * the service, or asks for Bluetooth to be enabled, and registers a local broadcast receiver. Each
 * scan result is given a mode from its advertisement and added to the adapter on the UI thread. A
 * tap stops scanning and, once the service is bound, requests a connection and shows a progress
 * dialog; a DEVICE_CONNECTED or GATT_FAIL broadcast or a three-second timer closes it. Scan state
 * is kept both in mScanning and in GlobalAppState, which scanLeDevice updates together, and the
 * options menu reads mScanning to pick the start or stop icon.
 */
package com.telnovel.obloblueplug;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.telnovel.obloblueplug.utils.BleDefinedUUIDs;
import com.telnovel.obloblueplug.utils.ScanRecord;

import java.util.List;

/*
 * Main Activty: device scanning and connection
 */
public class MainActivity extends ListActivity implements SwipeRefreshLayout.OnRefreshListener
{
    private final static String TAG = "RTRK_MainActivity";

    // Request codes
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the device screen; when it returns, onActivityResult checks the service
     * connection state.
     */
    private static final int REQ_DEVICE_ACT = 0;

    // Scanning time in ms
    private static final long SCANNING_TIMEOUT = 2000;

    // UI
    private DeviceListAdapter mDeviceListAdapter = null;
    /**
     * Assigned only in onListItemClick; dismissed by the DEVICE_CONNECTED or GATT_FAIL broadcast
     * or by the connect timeout.
     */
    private ProgressDialog mRingProgressDialog;
    /**
     * Built when the activity is constructed, so it posts to the main thread. The scan and connect
     * timeouts are posted here and never removed, so several can be pending at once.
     */
    private Handler mHandler = new Handler();
    
    private SwipeRefreshLayout swipe;
    /**
     * Device from the last tapped row; the receiver reads its address and name when the connection
     * completes.
     */
    private BluetoothDevice mDevice = null;
    /**
     * Mode of the tapped row as set in onLeScan: 0 unrecognised, 1 OAD, 2 API 1, 3 normal.
     */
    private int mDeviceMode = 0;
    /**
     * True once bindService succeeds and again after the service initialises; cleared when the
     * service disconnects. It gates both connecting and unbinding.
     */
    private boolean bind = false;

    private BluetoothAdapter mBtAdapter = null;
    private BluetoothManager mBluetoothManager = null;
    /**
     * Null until onServiceConnected delivers the instance through the binder.
     */
    private BLEService mBleService = null;
    private GlobalAppState appState;
    /**
     * Intent used to start and bind the service; onBackPressed stops the service with it.
     */
    Intent mIntent;
    
    /**
     * Makes the service start or the enable-Bluetooth request happen only on the first onResume of
     * this activity instance.
     */
    private boolean mInitialised = false;
    /**
     * Mirrors the return value of scanLeDevice; onCreateOptionsMenu uses it to choose between the
     * start and stop items.
     */
    private boolean mScanning = false;
    private boolean mConnected = false;
    private IntentFilter mFilter;
    /**
     * Only the SCREENLAYOUT_SIZE bits of the configuration, used to pick the phone or tablet
     * device screen.
     */
    private int screenSize;
    
    /**
     * These three fields are overwritten on every scan result, so they describe only the most
     * recent advertisement.
     */
    ScanRecord mScanRecord;
    SparseArray<byte[]> mManufacturerSpecData;
    List<ParcelUuid> mServiceUuids;
    SearchView mSearchView;

    private BluetoothAdapter.LeScanCallback mLeScanCallback =
        new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            // A null result leaves both derived fields null, and the device then keeps mode 0.
            mScanRecord = ScanRecord.parseFromBytes(scanRecord);
            mManufacturerSpecData = mScanRecord == null ? null : mScanRecord.getmManufacturerSpecificData();
            mServiceUuids = mScanRecord == null ? null : mScanRecord.getmServiceUuids();
            Log.d(TAG, "checking adv data");
            
            // Stays 0 if any parsed part is missing or none of the checks below match; the device
            // is still listed.
            int mode = 0; 	// mode of the device, normal, API 1, OAD
            if (mScanRecord != null && mManufacturerSpecData != null && mServiceUuids != null)
            {
            	// The order of these checks decides overlaps. With 0 or 1 manufacturer entries and
            	// exactly 3 service UUIDs the device is API 1, even if BleDefinedUUIDs.mOadModeUuid
            	// is among them. So OAD is only chosen when there is no manufacturer data and the
            	// UUID count is not 3.
            	if (mManufacturerSpecData.size() <= 1 && mServiceUuids.size() == 3)
            	{
            		// Example: 1 manufacturer entry and 3 service UUIDs gives mode 2.
            		Log.d(TAG, "API 1");
            		mode = 2;
            	}
            	else if (mManufacturerSpecData.size() == 0 && mServiceUuids.contains(BleDefinedUUIDs.mOadModeUuid))
            	{
            		// Example: 0 manufacturer entries and 2 UUIDs, one of them the OAD UUID, gives
            		// mode 1.
            		Log.d(TAG, "OAD mode");
            		mode = 1;
            	}
            	else if (mManufacturerSpecData != null && mServiceUuids.size() == 1)
            	{
            		// Example: 2 manufacturer entries and 1 UUID gives mode 3. So do 0 entries
            		// with 1 UUID that is not the OAD UUID; if that UUID is the OAD UUID, the
            		// previous branch gives mode 1.
            		Log.d(TAG, "Normal mode");
            		mode = 3;
            	}
            }
            // Passes the raw record along with the mode so the adapter can store both per row.
            handleFoundDevice(device, rssi, scanRecord, mode);
        }
    };
    
    // Broadcast receiver for catching various broadcasts
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
       public void onReceive(Context context, Intent intent) {
    	   // Registered through LocalBroadcastManager in onResume and removed in onPause, so
    	   // broadcasts only arrive while the activity is resumed.
    	   final String action = intent.getAction();
    	  
           // The GATT connected and disconnected actions are only logged; DEVICE_CONNECTED is what
           // moves on to the next screen.
           if ("com.telnovel.bluetoothsmartplug.ACTION_GATT_CONNECTED".equals(action)) 
           {
        	   Log.d(TAG, "Not sure about broadcast messages ACTION_GATT_CONNECTED ");

           } 
           else if ("com.telnovel.bluetoothsmartplug.ACTION_GATT_DISCONNECTED".equals(action)) 
           {
        	   Log.d(TAG, "Not sure about broadcast messages ACTION_GATT_DISCONNECTED ");
               
           } 
           else if (action.equals("com.telnovel.bluetoothsmartplug.DEVICE_CONNECTED"))
           {
        	   Log.d(TAG,"DEVICE_CONNECTED broadcast received, starting intent");
        	   // The dialog is only created by a connect request in onListItemClick, so this
        	   // branch expects such a tap to have happened first.
        	   mRingProgressDialog.dismiss();
        	   Intent device_intent;
        	   // Only mode 3 opens the device screen; every other value, including 0 and 2, opens
        	   // the OAD screen.
        	   if (mDeviceMode == 3) 	// Start normal mode
        	   {
        		   // Small, normal and any unlisted size open DeviceActivity; large and xlarge
        		   // open DeviceActivityTablet.
        		   switch (screenSize)
	               {
	               case Configuration.SCREENLAYOUT_SIZE_SMALL:
	                   device_intent = new Intent (MainActivity.this, DeviceActivity.class);
	                   break;
	               case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	                   device_intent = new Intent (MainActivity.this, DeviceActivity.class);
	                   break;
	               case Configuration.SCREENLAYOUT_SIZE_LARGE:
	                   device_intent = new Intent (MainActivity.this, DeviceActivityTablet.class);
	                   break;
	               case Configuration.SCREENLAYOUT_SIZE_XLARGE:
	                   device_intent = new Intent (MainActivity.this, DeviceActivityTablet.class);
	                   break;
	               default:
	                   device_intent = new Intent (MainActivity.this, DeviceActivity.class);
	               }
	        	   device_intent.putExtra("BLE_DEVICE_ADDRESS", mDevice.getAddress());
		           device_intent.putExtra("BLE_DEVICE_NAME", mDevice.getName());
		           device_intent.putExtra("PLUG_MODE", mDeviceMode);
		           // Started for a result so that its return reaches the REQ_DEVICE_ACT case in
		           // onActivityResult.
		           startActivityForResult(device_intent, REQ_DEVICE_ACT);
        	   }
        	   else 		// Start OAD mode
        	   {
        		   Intent oad_intent = new Intent(MainActivity.this, OADActivity.class);
        		   oad_intent.putExtra("PLUG_MODE", mDeviceMode);
        		   // Started without a result, so returning from the OAD screen runs no check in
        		   // onActivityResult.
        		   startActivity(oad_intent);
        	   }

           } 
           else if (action.equals("com.telnovel.bluetoothsmartplug.SERVICES_DISCOVERED"))
           {
           } 
           else if (action.equals("com.telnovel.bluetoothsmartplug.GATT_FAIL"))
           {
        	   // Closes the connecting dialog so the user can tap the device again.
        	   mRingProgressDialog.dismiss();
        	   runOnUiThread(new Runnable() {
	                   public void run() {
	                	   Toast.makeText(getApplicationContext(), "GATT error, please try again", Toast.LENGTH_SHORT).show();
	                   }
               });
           }
       }
   };

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "OnCreate");
        setContentView(R.layout.activity_main);

        // Check for BLE HW availability on the Android device
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            // Calling finish() inside onCreate goes straight to onDestroy, skipping onResume, so
            // the adapter, service and scan fields stay null.
            bleMissing();
            return;
        }

        // Initialize a Bluetooth Adapter
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBluetoothManager.getAdapter();
        
        // Intent filter for BLE Service messages
        mFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // These strings must match the actions compared in onReceive. ACTION_STATE_CHANGED and
        // DEVICE_DISCONNECTED have no matching branch there, so they are received and ignored.
        mFilter.addAction("com.telnovel.bluetoothsmartplug.ACTION_GATT_CONNECTED");
        mFilter.addAction("com.telnovel.bluetoothsmartplug.ACTION_GATT_DISCONNECTED");
        mFilter.addAction("com.telnovel.bluetoothsmartplug.DEVICE_CONNECTED");
        mFilter.addAction("com.telnovel.bluetoothsmartplug.DEVICE_DISCONNECTED");
        mFilter.addAction("com.telnovel.bluetoothsmartplug.SERVICES_DISCOVERED");
        mFilter.addAction("com.telnovel.bluetoothsmartplug.GATT_FAIL");
        // Global application state
        appState = (GlobalAppState) getApplicationContext();
        
        // Screen size category, selects phone or tablet device layout
        this.screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    	
    	// Pull down to refresh
    	swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    	// A pull-down calls onRefresh, which restarts scanning.
    	swipe.setOnRefreshListener(this);

    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onResume()
    {

        super.onResume();
        Log.d(TAG, "OnResume");
        // The adapter survives pause and resume, so old rows are cleared before the new scan
        // repopulates them.
        if (mDeviceListAdapter != null)
        {
            mDeviceListAdapter.clearList();
        }
        else 
        {
            mDeviceListAdapter = new DeviceListAdapter(MainActivity.this);
            setListAdapter(mDeviceListAdapter);
        }
        Log.d(TAG,"onResume: "+ mScanning);
        // The return value of scanLeDevice becomes the scanning flag, which the menu reads.
        if (!mScanning)
        	 mScanning = scanLeDevice(true);
        // Posted even when a scan was already running, so each resume adds another stop two
        // seconds later.
        addScanningTimeout();

        // Initialise BluetoothLeService instance
        if (!mInitialised)
        {
        	// If Bluetooth is off, the result comes back in onActivityResult. Enabling there only
        	// shows a toast; the service is then started by the next list tap.
        	if (mBtAdapter.isEnabled())
        		startBluetoothLeService();
        	else 
        	{
        		Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        	}
            // Set on both paths, so a later resume neither asks to enable Bluetooth again nor
            // restarts the service.
            mInitialised = true;
        }
        
        // Invalidate menu
        this.invalidateOptionsMenu();
        
        // Register for BLE service broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, mFilter);   	
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        Log.d(TAG, "OnPause");
        // clear the device list
        runOnUiThread(new Runnable() {
            public void run() {
         	   mDeviceListAdapter.clearList();
         	   mDeviceListAdapter.notifyDataSetChanged();
            }
         });

        Log.d(TAG,"onPause: "+ mScanning);
        // Stop receiving broadcasts from BLE service
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        this.invalidateOptionsMenu();
    }
    
    @Override
   	protected void onStop()
    {
    	super.onStop();
    	Log.d(TAG, "onStop");
        Log.d(TAG,"onStop: "+ mScanning);
        // clear the device list
        runOnUiThread(new Runnable() {
            public void run() {
         	   mDeviceListAdapter.clearList();
         	   mDeviceListAdapter.notifyDataSetChanged();
            }
         });

   	}
    /**
     * Closes the service's connection, stops any scan, then unbinds, which lets a bound-only
     * service stop.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Clear the device list; there is none when onCreate finished early
        if (mDeviceListAdapter != null)
            mDeviceListAdapter.clearList();
        // Disconnect and close the GATT Client
        if (mBleService != null)
        	mBleService.close();
        Log.d(TAG,"onDestroy: "+ mScanning);
        if (mBtAdapter != null)
        {
        	// Besides stopping the scan, this moves the app state from SCANNING to IDLE.
        	scanLeDevice(false);
        }

        mBtAdapter = null;

        // Unbinds only while the bind flag holds; onServiceDisconnected clears it.
        if (bind)
            unbindService(mServiceConnection);
    }

    @Override
    public void onBackPressed() 
    {
    	Log.d(TAG, "onBackPressed");
    	// Stop the Bluetooth LE service 
    	if (mIntent != null)
    		stopService(mIntent);
		super.onBackPressed();
    }
    
    /**
     * Runs again after every invalidateOptionsMenu call, so the icons follow mScanning and the
     * search listener is attached again.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.options_menu, menu);
        // Update menu scanning icons
        if (mScanning)
        {
            menu.findItem(R.id.scanning_start).setVisible(false);
            menu.findItem(R.id.scanning_stop).setVisible(true);
        }
        else
        {
            menu.findItem(R.id.scanning_start).setVisible(true);
            menu.findItem(R.id.scanning_stop).setVisible(false);
        }
        
        // Search text listener, filters the device list
        mSearchView = (SearchView) menu.findItem(R.id.search).getActionView();
        SearchView.OnQueryTextListener textChangeListener = new SearchView.OnQueryTextListener()
    	{
			@Override
			public boolean onQueryTextChange(String newText) {
				// Each keystroke filters the adapter rows by the query text.
				if (mDeviceListAdapter != null)
				{
					mDeviceListAdapter.getFilter().filter(newText);
				}
				return true;
			}
			@Override
			public boolean onQueryTextSubmit(String query) {
				mDeviceListAdapter.getFilter().filter(query);
				return true;
			}
        };
        mSearchView.setOnQueryTextListener(textChangeListener);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Follows the same path as onRefresh, except that a scan is only started when mScanning is
        // false.
        if (id == R.id.scanning_start)
        {
           
            if (!mScanning)
            	 mScanning = scanLeDevice(true);
            addScanningTimeout();
            if (mDeviceListAdapter != null)
            {
            	runOnUiThread(new Runnable() {
                    public void run() {
                 	   mDeviceListAdapter.clearList();
                 	   mDeviceListAdapter.notifyDataSetChanged();
                    }
                 });
            }
            else 
            {
            	mDeviceListAdapter = new DeviceListAdapter(this);
                setListAdapter(mDeviceListAdapter);
            }
            
            // Connected GATT devices are only counted and logged here; no connection is closed.
            List<BluetoothDevice> connDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            if (connDevices.size() != 0 && mBleService != null)
            {
            	Log.d(TAG, "Closing GATT from scanning activity");
            }
        } else if (id == R.id.scanning_stop)
        {
        	// Stops the scan early; the pending timeout then finds it already stopped.
        	if (mScanning)
        		mScanning = scanLeDevice(false);
        } else if (id == R.id.help)
        {
        	Intent intent = new Intent(MainActivity.this, HelpActivity.class);
	       	startActivity(intent);
        }
        // Rebuilds the menu so the start and stop items match the new scanning state.
        this.invalidateOptionsMenu();
        return true;
    }
    
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        mDevice = mDeviceListAdapter.getDevice(position);
        // The mode the adapter stored for this row when onLeScan added it.
        mDeviceMode = mDeviceListAdapter.getmDeviceMode(position);
        String address = mDevice.getAddress();
        if (mDevice == null) return;
        // Stop the scanning
        mScanning = scanLeDevice(false);

        // Before the service is bound and connected, a tap only starts the service. The user has
        // to tap again once it is connected in order to connect.
        if (bind && mBleService != null)
        {
        	// User connected to the device
        	Log.d(TAG, "Connect request");
        	// Tapping any row while the service is connected disconnects instead of connecting.
        	if(mBleService.isConnected()) {
        		mBleService.disconnect();
        	} else {
        		mBleService.connect(address);
        		// Posted right after the connect request; it fires 3000 ms later.
        		addConnectTimeout();
        		// Update connected state and handle progress dialog
                mConnected = true;
        		// CONNECTING is not SCANNING, so a later scanLeDevice(true) will start a scan
        		// again.
        		appState.setState(GlobalAppState.AppStateEnum.CONNECTING);
                mRingProgressDialog = ProgressDialog.show(MainActivity.this, "Please wait...", "Connecting...", true);
                // Cancelling hides the dialog but does not stop the connect attempt; the timeout
                // then sees no dialog showing and does nothing.
                mRingProgressDialog.setCancelable(true);
        	}
        } else {
        	// Initialise the service before connecting
        	startBluetoothLeService();
        }
    
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled enable request closes the activity; other non-OK results reach the same
        // btDisabled call in the switch.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED)
        {
        	btDisabled();
        	return;
        }
    	
    	switch(requestCode)
        {
        case REQUEST_ENABLE_BT:
        	if (resultCode == Activity.RESULT_OK)
        	{
        		Toast.makeText(this, "Bluetooth on", Toast.LENGTH_SHORT).show();
        	}
        	else 
        	{
        		btDisabled();
        	}
    		break;
    		
        case REQ_DEVICE_ACT:
        	Log.d(TAG,"onActivityResult, DEVICE_ACT");
        	// Calls disconnect only when the service reports it is not connected.
        	if (mBleService != null && !mBleService.isConnected())
        		mBleService.disconnect();
        	break;
        default:
        	Log.e(TAG, "Unknown request code");
        	break;
        }
    }
    // Called in background
    private void handleFoundDevice(final BluetoothDevice device, final int rssi, final byte[] record, final int mode) 
    {
        // Scan results are handed to the UI thread so the adapter is only touched there. The inner
        // runOnUiThread is already on that thread, so the notify runs right after addDevice. The
        // adapter null check covers results that arrive before an adapter exists.
        runOnUiThread(new Runnable() {
            public void run() {
         	   if (mDeviceListAdapter != null) {
         		   mDeviceListAdapter.addDevice(device,rssi,record,mode);
         		   MainActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                     	   mDeviceListAdapter.notifyDataSetChanged();
                        }
                    });
         	   }
            }
        });
    }

    private void bleMissing()
    {
        Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        // Closes the activity because the device lacks Bluetooth LE.
        finish();
    }

    private void btDisabled()
    {
        Toast.makeText(this, R.string.ble_disabled, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Two seconds after posting, stops the scan and refreshes the menu icons. scanLeDevice(false)
     * clears mScanning itself.
     */
    private void addScanningTimeout()
    {
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (mBtAdapter != null)
                    scanLeDevice(false);
                invalidateOptionsMenu();
            }
        };
        // SCANNING_TIMEOUT is 2000 ms, the same delay used to hide the pull-to-refresh indicator.
        mHandler.postDelayed(timeout, SCANNING_TIMEOUT);
    }
    
    /**
     * Starting and then binding keeps the service running after unbind until stopService.
     * bindService's result becomes the bind flag, and a failed bind closes the activity.
     */
    private void startBluetoothLeService()
    {
        mIntent = new Intent(this, BLEService.class);
        startService(mIntent);
        bind = bindService (mIntent, mServiceConnection, BIND_AUTO_CREATE);
        
        if (!bind)
        {
        	Log.d(TAG, "Failed bind service");
        	finish();
        }
    }
    
    /**
     * Returns the resulting mScanning. Enabling always replaces the adapter with an empty one, but
     * calls startLeScan only when the app state is not already SCANNING. For example, with state
     * SCANNING and mScanning true it returns true without starting a second scan. Disabling always
     * clears mScanning and calls stopLeScan.
     */
    private boolean scanLeDevice(final boolean enable)
    {
        if (enable)
        {
        	Log.d(TAG, "scanning");
        	mDeviceListAdapter = null;
            // Create a new list adapter
            mDeviceListAdapter = new DeviceListAdapter(this);
            setListAdapter(mDeviceListAdapter);
            runOnUiThread(new Runnable() {

            @Override
            public void run() {
         	   mDeviceListAdapter.clearList();
         	   mDeviceListAdapter.notifyDataSetChanged();
         	   MainActivity.this.invalidateOptionsMenu();
            }
            });
           
            if (appState.getCurrentState() != GlobalAppState.AppStateEnum.SCANNING)
            {
            	appState.setState(GlobalAppState.AppStateEnum.SCANNING);
            	// startLeScan's return value becomes the scanning flag.
            	mScanning = mBtAdapter.startLeScan(mLeScanCallback);
            }

        } else
        {
        	if (appState.getCurrentState() == GlobalAppState.AppStateEnum.SCANNING)
        		appState.setState(GlobalAppState.AppStateEnum.IDLE);
            mScanning = false;
            mBtAdapter.stopLeScan(mLeScanCallback);
            this.invalidateOptionsMenu();
        }
        
        return mScanning;
    }
    
    private void addConnectTimeout()
    {
        // After 3000 ms, if the connecting dialog is still showing, closes the service's
        // connection and tells the user to retry. It expects mBleService, which was set when the
        // connect request was made.
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
            	Log.d(TAG, "addConnectionTimeout()");
                if (mRingProgressDialog != null && mRingProgressDialog.isShowing())
                {
                    mBleService.close();
                    mRingProgressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Connection timeout. Try again", Toast.LENGTH_LONG).show();
                }
            }
        };
        mHandler.postDelayed(timeout, 3000);
    }
    
    
    /*
     * 
     * BluetoothLeService bind/unbind
     * 
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to BLEService.LocalBinder to reach the running service in the
            // same process.
            mBleService = ((BLEService.LocalBinder) service).getService();
            // A failed initialize closes the activity before any connect can be attempted.
            if (!mBleService.initialize()) {
                Toast.makeText(getApplicationContext(), "Unable to initialize BluetoothLeService", Toast.LENGTH_SHORT).show();
                finish();
            } else {
  	            // Sets the flag again, since bindService already set it; onListItemClick needs it
  	            // to connect.
  	            bind = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing both makes the next tap start and bind the service again.
            mBleService = null;
            bind = false;
        }
    };

   

	@Override
	public void onRefresh() {
        // The indicator is hidden on a timer, whether or not a scan was running at pull time.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hide the refresh indicator once the scan time has passed
          		swipe.setRefreshing(false);
            }
          }, SCANNING_TIMEOUT);
		// Unlike the start menu item, this does not check mScanning first; if the app state is
		// already SCANNING, only the adapter is replaced.
		mScanning = scanLeDevice(true);
    	addScanningTimeout();
        if (mDeviceListAdapter != null)
        {
        	runOnUiThread(new Runnable() {
                public void run() {
             	   mDeviceListAdapter.clearList();
             	   mDeviceListAdapter.notifyDataSetChanged();
                }
             });
        }
        else 
        {
        	mDeviceListAdapter = new DeviceListAdapter(this);
            setListAdapter(mDeviceListAdapter);
        }
        
        // As with the start menu item, connected GATT devices are only logged.
        List<BluetoothDevice> connDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        if (connDevices.size() != 0 && mBleService != null)
        {
        	Log.d(TAG, "Closing GATT from scanning activity");
        }
	}
}
