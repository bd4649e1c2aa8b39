/*
 * Manages a single Bluetooth Low Energy link to a plug as an Android Service, and reports each
 * event to screens in this app as a local broadcast. After connect and service discovery, it
 * caches the needed characteristics and enables notifications one descriptor at a time. It then
 * reads the initial values in a fixed chain, where each read is queued from the previous read's
 * callback. It also runs an image update: loadFile parses an image from the assets, its header
 * goes to the image-identify characteristic, and one block is sent for each image-block
 * notification from the device. Shared fields such as mBluetoothGatt, the cached characteristics
 * and the flags mOadConnect, mReconnect, API1 and recoverOrEnterOad tell the GATT callbacks which
 * path to take, so their values decide what happens after each connection or discovery. initialize
 * must succeed before connect, because connect returns false while the adapter is null.
 */
package com.telnovel.obloblueplug;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.telnovel.obloblueplug.utils.BleDefinedUUIDs;
import com.telnovel.obloblueplug.utils.ProgInfo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

public class BLEService extends Service
{
	private final static String TAG = "BLEService";

	/* actions */
	public final static String ACTION_GATT_CONNECTED = "com.telnovel.bluetoothsmartplug.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.telnovel.bluetoothsmartplug.ACTION_GATT_DISCONNECTED";
	/**
	 * Carries a boolean under the literal key "EXTRA_BOOL": false when discovery could not start
	 * or the required services stayed missing, true once the on/off notification descriptor has
	 * been written.
	 */
	public final static String SERVICES_DISCOVERED = "com.telnovel.bluetoothsmartplug.SERVICES_DISCOVERED";
	/**
	 * Carries the characteristic UUID, a decoded int, a decoded string and the raw bytes under the
	 * four EXTRA_ keys below.
	 */
	public final static String NEW_CH_VALUE = "com.telnovel.bluetoothsmartplug.NEW_CH_VALUE";
	public final static String DEVICE_CONNECTED = "com.telnovel.bluetoothsmartplug.DEVICE_CONNECTED";
	public final static String DEVICE_DISCONNECTED = "com.telnovel.bluetoothsmartplug.DEVICE_DISCONNECTED";
	/**
	 * Sent when any of the six characteristics that getCharacteristicsForServices checks is
	 * missing.
	 */
	public final static String GATT_FAIL = "com.telnovel.bluetoothsmartplug.GATT_FAIL";
	public final static String CHARACTERISTICS_DISCOVERED = "com.telnovel.bluetoothsmartplug.CHARACTERISTICS_DISCOVERED";
	public final static String NOTIFICATIONS_SET = "com.telnovel.bluetoothsmartplug.NOTIFICATIONS_SET";
	public final static String DESCRIPTOR_WRITEN = "com.telnovel.bluetoothsmartplug.DESCRIPTOR_WRITEN";
	public final static String INIT_OAD = "com.telnovel.bluetoothsmartplug.INIT_OAD";
	public final static String OAD_FINISH = "com.telnovel.bluetoothsmartplug.OAD_FINISH";
	public final static String BLOCK_WRITE = "com.telnovel.bluetoothsmartplug.BLOCK_WRITE"; // when image block is written
	public final static String WRITE_SUCCESS = "com.telnovel.bluetoothsmartplug.WRITE_SUCCESS"; 
	/**
	 * Sent only when a write completes with GATT_FAILURE; other error statuses send nothing.
	 */
	public final static String FAILED_WRITE = "com.telnovel.bluetoothsmartplug.FAILED_WRITE";
	/* extras */
	public final static String EXTRA_UUID = "com.telnovel.bluetoothsmartplug.EXTRA_UUID";
	public final static String EXTRA_ADDRESS = "com.telnovel.bluetoothsmartplug.EXTRA_ADDRESS";
	public final static String EXTRA_STATUS = "com.telnovel.bluetoothsmartplug.EXTRA_STATUS";
	public final static String EXTRA_INT_DATA = "com.telnovel.bluetoothsmartplug.EXTRA_INT_DATA";
	public final static String EXTRA_STRING_DATA = "com.telnovel.bluetoothsmartplug.EXTRA_STRING_DATA";
	public final static String EXTRA_BYTE_DATA = "com.telnovel.bluetoothsmartplug.EXTRA_BYTE_DATA";
	
	/**
	 * Set by connect; disconnect, the callbacks' device filter and both reconnect timers read it.
	 */
	private String mDeviceAddress;
	
	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBtAdapter = null;
	private BluetoothGatt mBluetoothGatt = null;
	private BluetoothDevice mBluetoothDevice = null;
	private boolean mConnected = false;
	private boolean mAreServicesDiscovered = false;
	/**
	 * Static handle set in onCreate and initialize; getInstance returns it and connect passes it
	 * as the Context for connectGatt.
	 */
	private static BLEService mThis = null;
	
	
	/**
	 * Filled by getSupportedServices; power and control are required, while info and the
	 * image-update service may be null.
	 */
	private BluetoothGattService mNewPowerService , mGeneralControlService ,mInfoService;
	/**
	 * The six characteristics checked for success in getCharacteristicsForServices; the reads and
	 * notification setup use them without further null checks.
	 */
	private BluetoothGattCharacteristic mElectricMeasurment , mAggregatedLimitConfChar , mOnOffChar , mAggregatedTimerChar , mName,
								mAggregatedRGBConfChar;
	
    private BluetoothGattService mConsumptionService = null;
    
    private BluetoothGattService mOADService = null;
    private BluetoothGattCharacteristic mControlStateCharacteristic = null;
    private BluetoothGattCharacteristic mFirmwareVersionCharacteristic = null;
    /**
     * Looked up with the same UUID as mAggregatedRGBConfChar, so both fields hold the same
     * characteristic object.
     */
    private BluetoothGattCharacteristic mRGBCharacteristic = null;
    /**
     * Comes from the control service in normal discovery, or from the info service under mOADInit
     * when the API1 discovery path runs.
     */
    private BluetoothGattCharacteristic mInitOAD = null;
    private BluetoothGattCharacteristic mSecurityLvl = null;
    private BluetoothGattCharacteristic mConsumptionSum = null;
    private BluetoothGattCharacteristic mConsumptionHist = null;
    
    private boolean mOadConnect  = false; 	// true when connect in OAD procedure 
    private boolean mBonded = false;
    private boolean mReconnect = false; 	// true when we need to reconnect in oad procedure
    /**
     * Set by discoverOldApiServices; onServicesDiscovered then looks up the init characteristic in
     * the info service, then clears it again when an image-update discovery finishes.
     */
    private boolean API1 = false;
    /**
     * Set on every connection and cleared by disconnect; apart from a log line in the disconnect
     * callback, nothing else reads it.
     */
    private boolean mConnectFail = false;
	
	private GlobalAppState appState;
	/**
	 * Picks which 16-bit field of the electric measurement value getCharacteristicValue decodes;
	 * set only through setNotification.
	 */
	private DeviceActivity.FragmentsEnum currentView;
	/**
	 * True once the image header has been sent; programBlock sends nothing before then, and the
	 * descriptor callback sends the header only while it is false.
	 */
	private boolean mStarted = false;
	private boolean mProgramming = false;
	/**
	 * Records that getSupportedServices has already used its one cache refresh and rediscovery, so
	 * a second miss reports failure instead of retrying again.
	 */
	private boolean recoverOrEnterOad = false;
    private ImgHdr mFileImgHdr = new ImgHdr(); // image header
    /**
     * Progress counters: iBlocks is the next block index and iBytes is the matching offset into
     * mFileBuffer.
     */
    private ProgInfo mProgInfo = new ProgInfo();
    /**
     * programBlock puts the block index in bytes 0–1 and copies OAD_BLOCK_SIZE image bytes in from
     * offset 2.
     */
    private final byte[] mOadBuffer = new byte[OADActivity.OAD_BUFFER_SIZE];
    /**
     * Filled from the asset by loadFile; the header fields are read from offsets 4 to 11.
     */
    private byte[] mFileBuffer = new byte[OADActivity.FILE_BUFFER_SIZE];
    private InputStream stream;
    /**
     * Block count that programBlock compares iBlocks against, derived in loadFile from the header
     * length.
     */
    private int fileSize;
	
    /**
     * Both are found in the image-update branch of onServicesDiscovered and stay null until that
     * branch runs.
     */
    private BluetoothGattCharacteristic mCurrentImageIdent = null;
    private BluetoothGattCharacteristic mImageBlock = null;
    /**
     * Bound to the looper of the thread that constructs the service; it runs the 3 s reconnect and
     * discovery timers.
     */
    private Handler mHandler = new Handler();
    
	// binder
	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d(TAG, "onBind()");
		return binder;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i(TAG, "Received start id " + startId + ": " + intent);
		// START_STICKY lets the system recreate the service after killing it, in which case
		// onStartCommand may receive a null intent.
		return START_STICKY;
	}
	
	@Override
	public void onCreate()
	{
		Log.d(TAG, "onCreate");
		// Setting the static handle here makes getInstance work before any client calls
		// initialize.
		mThis = this;
		// Bond-state and pairing-request broadcasts are only logged, apart from clearing mBonded.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        registerReceiver(mBroadcastReceiver, filter);
		// Requires the application object to be a GlobalAppState; the connect callback asks it for
		// the current state.
		appState = (GlobalAppState) getApplicationContext();
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		// The disconnect request is made only while the service believes it is connected; close
		// always runs, releasing the handle and broadcasting DEVICE_DISCONNECTED.
		if (isConnected())
		{
			disconnect();
		}
		close();
		unregisterReceiver(mBroadcastReceiver);
		this.stopSelf();
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);

	}

	/**
	 * Returns null until onCreate or initialize has run.
	 */
	public static BLEService getInstance()
	{
		return mThis;
	}

	/**
	 * Fetches the BluetoothManager once and the adapter on every call; false when either is
	 * unavailable.
	 */
	public boolean initialize()
	{
		mThis = this;
		if (mBluetoothManager == null)
		{
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null)
			{
				return false;
			}
		}

		mBtAdapter = mBluetoothManager.getAdapter();
		if (mBtAdapter == null)
		{
			return false;
		}

		return true;
	}

	/**
	 * Broadcasts DEVICE_DISCONNECTED and returns false even when no handle was open; nulling the
	 * handle makes the next connect create a new one.
	 */
	public boolean close()
	{
		Log.d(TAG, "close");
		if (mBluetoothGatt != null)
		{
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		
		broadcastUpdate(DEVICE_DISCONNECTED);
		return false;
	}

	/**
	 * True means only that a connection was requested; the outcome arrives in
	 * onConnectionStateChange. For the same address, the existing handle is reused; otherwise a
	 * new one is opened.
	 */
	public boolean connect(final String deviceAddress)
	{
		Log.d(TAG, "connect");
		boolean retValue = true;
		if (mBtAdapter == null || deviceAddress == null)
		{
			return false;
		}

		mDeviceAddress = deviceAddress;
		
		if (mBluetoothGatt != null && mBluetoothGatt.getDevice().getAddress().equals(deviceAddress))
		{
			//if current bluetooth gatt correspond desired device
			mBluetoothGatt.connect();
		}
		else
		{
			mBluetoothDevice = mBtAdapter.getRemoteDevice(mDeviceAddress);

			if (mBluetoothDevice == null)
			{
				return false;
			}

			// A handle still open for another address is closed first, so it does not keep a
			// client slot.
			if (mBluetoothGatt != null)
			{
				mBluetoothGatt.close();
			}
			// autoConnect false asks for a direct connection attempt instead of waiting in the
			// background for the device to appear.
			mBluetoothGatt = mBluetoothDevice.connectGatt(mThis, false, mGattCallbacks);
			if (mBluetoothGatt == null)
			{
				return false;
			}
		}
		
		return retValue;
	}
	
	public void disconnect()
	{
		Log.d(TAG, "disconnect");
		// The flags are cleared before any Bluetooth call, so isConnected is false even if the
		// request below is skipped.
		mConnectFail = false;
		mConnected = false;
		
		if (mBtAdapter == null)
		{
			return;

		}
		
		BluetoothDevice device = mBtAdapter.getRemoteDevice(mDeviceAddress);
		// Asking the system for the real link state avoids a disconnect request when the link is
		// already down; the handle stays open until close.
		int connection_state = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
		
		if (mBluetoothGatt != null && connection_state!= BluetoothProfile.STATE_DISCONNECTED)
		{
		 mBluetoothGatt.disconnect(); 
		}
		
	}
	
	/**
	 * @return if phone is connected to remote BLE device
	 */
	public boolean isConnected()
	{
		return mConnected;
	}

	/**
	 * Results arrive in onServicesDiscovered. In image-update mode a 3 s watchdog reconnects if
	 * discovery has not finished, and without a handle failure is reported at once.
	 */
	public void startServicesDiscovery()
	{
		if (mBluetoothGatt != null)
		{
			Log.i(TAG, "service discovery");
			// Reset here so the watchdog can tell whether this particular discovery completed.
			mAreServicesDiscovered = false;
			mBluetoothGatt.discoverServices();
			
			if (mOadConnect)
			{
				areServicesDiscoveredTimeout();

			}
			
		}
		else
		{
			broadcastUpdate(SERVICES_DISCOVERED,false);
		}
	}
	
	public void getSupportedServices()
	{
		Log.d(TAG, "getSupportedServices");
		
		// Without a handle the service fields keep values from an earlier discovery, and the check
		// below runs on those.
		if (mBluetoothGatt != null)
		{	
			//discover service with service UUID
			mBluetoothGatt.getServices();
			// getService returns null for a service the device does not list; only the power and
			// control results are checked.
			mNewPowerService = mBluetoothGatt.getService(BleDefinedUUIDs.Services2.mPowerService);
			mGeneralControlService = mBluetoothGatt.getService(BleDefinedUUIDs.Services2.mControlService);
			mInfoService = mBluetoothGatt.getService(BleDefinedUUIDs.Services2.mInfo);
			mOADService = mBluetoothGatt.getService(BleDefinedUUIDs.Service.mOADServiceUUID);
			mConsumptionService = mBluetoothGatt.getService(BleDefinedUUIDs.Services2.mConsumptionService);

		}
		
		// Both the power and control services are required. If either is missing, the cached
		// services are treated as stale: the cache is refreshed and discovery runs again, and this
		// method is re-entered from onServicesDiscovered. If they are still missing then, discovery
		// has failed.
		if ((mNewPowerService == null || mGeneralControlService == null))
		{
			if (recoverOrEnterOad)
			{
				recoverOrEnterOad = false;
				broadcastUpdate(SERVICES_DISCOVERED, false);
				return;
			}
			refreshDeviceCache();
			startServicesDiscovery();
			// Set after the retry starts, so the next pass through this method knows the retry has
			// been used.
			recoverOrEnterOad = true;
		}
		else
		{
			Log.d(TAG, "getSupportedServices success");
			recoverOrEnterOad = false;
			
			getCharacteristicsForServices();
		}
		
	}
	
	/**
	 * @param serviceUUID
	 *            - UUID of desired service
	 */
	public BluetoothGattService getService(UUID serviceUUID)
	{

		broadcastUpdate(ACTION_GATT_CONNECTED);
		return mBluetoothGatt.getService(serviceUUID);
		

	}
	
	/**
	 * This reads from the info and consumption services as well, which may be missing. The success
	 * test below covers only six characteristics.
	 */
	public void getCharacteristicsForServices()
	{

		//getting characteristics for power service
		mElectricMeasurment = mNewPowerService.getCharacteristic(BleDefinedUUIDs.Characteristics2.mElectricMeasurmentChar);
		mAggregatedLimitConfChar = mNewPowerService.getCharacteristic(BleDefinedUUIDs.Characteristics2.mLimiter);
		
		// The control service supplies on/off, delayed switch, name, RGB config, update init and
		// security characteristics.
		mOnOffChar = mGeneralControlService.getCharacteristic(BleDefinedUUIDs.Characteristics2.mOnOff);
		mAggregatedTimerChar = mGeneralControlService.getCharacteristic(BleDefinedUUIDs.Characteristics2.mDelayedSwitch);
		mName = mGeneralControlService.getCharacteristic(BleDefinedUUIDs.Characteristics2.mName);
		mAggregatedRGBConfChar = mGeneralControlService.getCharacteristic(BleDefinedUUIDs.Characteristics2.mRGBConfig);
		
		// Null when the info service is missing; the read chain then starts from the RGB
		// characteristic instead.
		mFirmwareVersionCharacteristic = mInfoService == null ? null : mInfoService.getCharacteristic(BleDefinedUUIDs.Characteristics2.mFirmware);
		
		mRGBCharacteristic = mGeneralControlService.getCharacteristic(BleDefinedUUIDs.Characteristics2.mRGBConfig);
		
		mInitOAD = mGeneralControlService.getCharacteristic(BleDefinedUUIDs.Characteristics2.mOad);
		
		mSecurityLvl = mGeneralControlService.getCharacteristic(BleDefinedUUIDs.Characteristics2.mSecurity);
		
		// Not part of the success test, so it may stay null without failing discovery.
		mConsumptionSum = mConsumptionService == null ? null : mConsumptionService.getCharacteristic(BleDefinedUUIDs.Characteristics2.mConsumptionSum);
		
		/* if all are discovered ***/
		if ((mElectricMeasurment != null && mAggregatedLimitConfChar != null && mOnOffChar != null &&
				mAggregatedTimerChar != null && mName != null && mAggregatedRGBConfChar != null))
		{
			Log.d(TAG,"Chars discovered success");
			// CHARACTERISTICS_DISCOVERED goes out before notification setup starts; setup then
			// continues through onDescriptorWrite.
			broadcastUpdate(CHARACTERISTICS_DISCOVERED);
			setNotificationForCharacteristic();
			
		}
		else
		{
			Log.d(TAG,"Failed to get characteristics - ");
			broadcastUpdate(GATT_FAIL);
		}
	}
	
	/**
	 * Starts the descriptor chain with the on/off client configuration descriptor; enabling local
	 * delivery for it happens later in onDescriptorWrite. Returns true even if the write was not
	 * queued.
	 */
	public boolean setNotificationForCharacteristic()
	{
		Log.d(TAG, "setNotificationForCharacteristic");
		boolean retValue = true;
		
		if (mBtAdapter == null || mBluetoothGatt == null)
		{
			retValue = false;
		}
		else
		{
			BluetoothGattDescriptor descriptor = mOnOffChar.getDescriptor(BleDefinedUUIDs.Characteristic.mDescriptorUUID);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
				
		}
		
		return retValue;
	}
	
	/**
	 * Only stores the view used to choose the measurement field; it always returns true.
	 */
	public boolean setNotification(DeviceActivity.FragmentsEnum cw)
	{
		currentView = cw;
		boolean retVal = true;

		return retVal;
	}

	/**
	 * False when there is no adapter or handle, the characteristic is missing, or the write was
	 * not queued; the service itself must exist. True means queued only, with completion reported
	 * in onCharacteristicWrite using the characteristic's current write type.
	 */
	public boolean writeDataToCharacteristic(UUID serviceUUID, UUID charUUID, byte[] dataToWrite)
	{
		boolean retValue = true;
		if (mBtAdapter == null || mBluetoothGatt == null)
		{
			retValue = false;
		}
		else
		{
			BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
			BluetoothGattCharacteristic mControlPointChar = service.getCharacteristic(charUUID);
			
			if (mControlPointChar == null)
			{
				return false;
			}
			
			mControlPointChar.setValue(dataToWrite);
			
			if (!mBluetoothGatt.writeCharacteristic(mControlPointChar))
			{
				return false;
			}
			else
			{
				retValue = true;
			}
		}
		
		return retValue;
	}
	
	/**
	 * Sends whatever value the caller last set on ch; an open handle is required.
	 */
	public boolean writeCharacteristic(BluetoothGattCharacteristic ch)
	{
		if (ch == null)
			return false;
		
		return mBluetoothGatt.writeCharacteristic(ch);
	}
	
	public void requestCharacteristicValue(UUID serviceUuid , UUID charUuid )
	{
		BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
		// A missing service becomes a null characteristic, which the other overload ignores.
		requestCharacteristicValue(service == null ? null : service.getCharacteristic(charUuid));
		
	}
	
	/**
	 * The value arrives in onCharacteristicRead, which queues the next read in the chain and
	 * decodes this one.
	 */
	public void requestCharacteristicValue(BluetoothGattCharacteristic ch)
	{
		Log.d(TAG, "requestCharacteristicValue");
		
		if (mBtAdapter == null || mBluetoothGatt == null || ch == null)
		{
			return;
		}
		else
		{

			mBluetoothGatt.readCharacteristic(ch);
			
		}
		
		return;
	}
	
	/**
	 * Decodes the characteristic's cached value by UUID and broadcasts NEW_CH_VALUE; unmatched
	 * UUIDs are sent with 0, an empty string and the raw bytes.
	 */
	public void getCharacteristicValue(BluetoothGattCharacteristic ch)
	{
		
		if (mBtAdapter == null || mBluetoothGatt == null || ch == null)
		{
			return;
		}
		else
		{
			
			UUID charUUID = ch.getUuid();
			byte[] rawValue = ch.getValue();
			String stringValue = "";
			int intValue = 0;
			
			

				/* parse raw value */
				if (charUUID.equals(BleDefinedUUIDs.Characteristics2.mOnOff))
				{
					intValue = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					
				}
				else if (charUUID.equals(BleDefinedUUIDs.Characteristics2.mElectricMeasurmentChar))
				{
					rawValue = ch.getValue();
					
					
					// currentView must be set first. The value holds five little-endian 16-bit
					// fields at offsets 0, 2, 4, 6 and 8; for example bytes 0x10,0x02 give 0x0210
					// = 528.
					switch(currentView)
					{
						case ACTIVE_POWER:
							// buildChar keeps the field unsigned, in the range 0 to 65535.
							intValue = buildChar(rawValue[1],rawValue[0]);
							
							break;
							
						case REACTIVE_POWER:
							intValue = buildChar(rawValue[3],rawValue[2]);
							
							break;
							
						case CURRENT:
							intValue = buildChar(rawValue[5],rawValue[4]);
							
							break;
							
						case VOLTAGE:
							intValue = buildChar(rawValue[7],rawValue[6]);
							
							break;
							
						case POWER_ANGLE:
							intValue = buildChar(rawValue[9],rawValue[8]);
							
							break;
							
						default:
							break;
					}
				}
				else if (charUUID.equals(BleDefinedUUIDs.Characteristics2.mLimiter))
				{
					rawValue = ch.getValue();
					// Signed little-endian 16-bit: bytes 0xFF,0xFF give -1, not 65535.
					intValue = buildUint16(rawValue[1],rawValue[0]);
				}
				else if (charUUID.equals(BleDefinedUUIDs.Characteristics2.mRGBConfig))
				{
					rawValue = ch.getValue();
					intValue = buildUint16(rawValue[1],rawValue[0]);
					
					Log.d(TAG, "rgb char received");
				}
				else if (charUUID.equals(BleDefinedUUIDs.Characteristic.mFirmwareVersionUUID))
				{
				
					stringValue = ch.getStringValue(0);
					intValue = ch.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					
				}
				else if (charUUID.equals(BleDefinedUUIDs.Characteristics2.mSecurity))
				{
					Log.d(TAG, "Security char");
					
					rawValue = ch.getValue();
					// Bytes 0–3 are reversed because ByteBuffer reads big-endian, so the device
					// value is little-endian; for example 0x40,0xE2,0x01,0x00 gives 0x0001E240 =
					// 123456.
					byte[] pass= new byte[]{rawValue[3], rawValue[2], rawValue[1], rawValue[0]};
					intValue = ByteBuffer.wrap(pass).getInt();
					
					// Byte 4 maps 0 to "00", 1 to "01" and any other value to "02".
					if(rawValue[4]== 0) stringValue ="00";
					else
					if(rawValue[4]== 1) stringValue ="01";
					else
						stringValue ="02";
				}
				else if (charUUID.equals(BleDefinedUUIDs.Characteristics2.mName))
				{
					stringValue = ch.getStringValue(0);
				}
				else if(charUUID.equals(BleDefinedUUIDs.Characteristics2.mDelayedSwitch))
				{
					// The delayed-switch value is passed on only as raw bytes, with int 0 and an
					// empty string.
					rawValue = ch.getValue();
				}
			
			broadcastUpdate(NEW_CH_VALUE , ch , intValue, stringValue, rawValue);
		}
		
		return;
	}
	
	/**
	 * Builds an 11-byte RGB configuration; only byte 0 depends on the argument, and the other ten
	 * bytes are fixed.
	 */
	public boolean setRGB(boolean onOffState)
		{
		boolean retValue = true;
		
		if (mBtAdapter == null || mBluetoothGatt == null)
		{
			retValue = false;
		}
		else
		{

			byte[] rawStateValue = new byte[11];
			
			if (onOffState)
			{
				rawStateValue[0] = 1;
			}
			else
			{
				rawStateValue[0] = 0;
			}
			
			rawStateValue[1] = 0;
			rawStateValue[2] = 0;
			rawStateValue[3] = (byte)0xFF;
			rawStateValue[4] = (byte)0xFF;
			
			rawStateValue[5] = 0;			
			rawStateValue[6] = 0;
			rawStateValue[7] = 20;
			rawStateValue[8] = 20;	
			rawStateValue[9] = 20;
			
			rawStateValue[10] = 5;
		
				retValue = writeDataToCharacteristic(BleDefinedUUIDs.Services2.mControlService, BleDefinedUUIDs.Characteristics2.mRGBConfig, rawStateValue);
			
			
		}
		
		return retValue;
		
	}
	
	/**
	 * Encodes the name as UTF-8 and broadcasts it as soon as the write is queued;
	 * onCharacteristicWrite broadcasts it again on success, so listeners can see it twice.
	 */
	public void setDeviceName(String name)
	{
		
		if (mBtAdapter == null || mBluetoothGatt == null)
		{
			return;
		}
		else
		{
			
			byte[] byteName = name.getBytes(Charset.forName("UTF-8"));
			
			if (!writeDataToCharacteristic(BleDefinedUUIDs.Services2.mControlService, BleDefinedUUIDs.Characteristics2.mName, byteName))
			{
				Log.d(TAG, "Failed to write name");
			}
			else
			{
				broadcastUpdate(NEW_CH_VALUE, mName, 0, name, byteName);
			}
		}
	}
	
	/**
	 * api 3 writes 0x01 to the init characteristic, or disconnects if it is missing. api 2 writes
	 * it without that check, so mInitOAD must already be found. api 1 refreshes the cache and
	 * rediscovers directly. Other values do nothing, and the result is always true.
	 */
	public boolean initOAD(int api)
	{
		Log.d(TAG,"initOAD");
		
		if(api == 3)
		{
    		if(mInitOAD != null)
    		{
    			mOadConnect = true;
    			byte[] initVal = {(byte) 0x01};
    			mInitOAD.setValue(initVal);
        		writeCharacteristic(mInitOAD);
    		}
    		else
    		{
    			disconnect();
    		}
		}
		else
		if(api == 2)
		{
			Log.d(TAG, "API 1");
			mOadConnect = true;
			byte[] initVal = {(byte) 0x01};
			mInitOAD.setValue(initVal);
    		writeCharacteristic(mInitOAD);
		}
		else
		if(api == 1)
		{
			Log.d(TAG,"OAD mode");
			mOadConnect = true;
			refreshDeviceCache();
			startServicesDiscovery();
		}
			
		return true;
	}
	

	/**
	 * Needs mImageBlock from image-update discovery; when the descriptor write completes,
	 * onDescriptorWrite sends the image header.
	 */
	public void enableOADNotification()
	{
		BluetoothGattDescriptor descriptor = mImageBlock.getDescriptor(BleDefinedUUIDs.Characteristic.mDescriptorUUID);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
		mBluetoothGatt.setCharacteristicNotification(mImageBlock, true);
	}
	
	public void discoverOldApiServices()
	{
		API1 = true;
		startServicesDiscovery();
	}
	
	/**
	 * Sends the 12-byte header: version little-endian in bytes 0–1, length in bytes 2–3, uid in
	 * bytes 4–7, and bytes 8–11 left zero. For version 0x0105, byte 0 is 0x05 and byte 1 is 0x01.
	 */
	public void startProgramming()
	{
		Log.d(TAG, "startProgramming");
		
		mProgInfo.reset();
        mProgramming = true;
 
        // send image header: version, length and uid
        mStarted = true;
        byte[] buf = new byte[12];
        int i = 0 ;
        
        buf[i++] = loUint16(mFileImgHdr.ver);
        buf[i++] = hiUint16(mFileImgHdr.ver);
        buf[i++] = loUint16(mFileImgHdr.len);
        buf[i++] = hiUint16(mFileImgHdr.len);
        System.arraycopy(mFileImgHdr.uid, 0, buf, i, 4);
        
        writeDataToCharacteristic(BleDefinedUUIDs.Service.mOADServiceUUID, BleDefinedUUIDs.Characteristic.mCurrImgId, buf);
	}
	
    /**
     * Returns true if block is being sent otherwise false.
     */
    public boolean sendingBlocks() {
        return mProgramming;
    }
	
    /**
     * Runs once per image-block notification and sends the block at the local counter, not the
     * number in the notification. The counters advance only when the write is queued, OAD_FINISH
     * is sent when the count reaches fileSize, and later notifications clear mProgramming.
     */
    private void programBlock()
    {
    	Log.d(TAG, "programBlock");
    	
    	if (mStarted) 
    	{
            // check if done
            if (mProgInfo.iBlocks < fileSize ) 
            {
            	mProgramming = true;
                // prepare block
                mOadBuffer[0] = loUint16(mProgInfo.iBlocks);
                mOadBuffer[1] = hiUint16(mProgInfo.iBlocks);
                
                // mFileBuffer must hold at least iBytes + OAD_BLOCK_SIZE bytes, or arraycopy
                // throws.
                System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2, OADActivity.OAD_BLOCK_SIZE); 
                
                // send block; a block that is not queued is sent again at the device's next request
                if (!writeDataToCharacteristic(BleDefinedUUIDs.Service.mOADServiceUUID, BleDefinedUUIDs.Characteristic.mImgBlock, mOadBuffer))
                {
                	return;
                }
                
                // update progress
                mProgInfo.iBlocks++;
                mProgInfo.iBytes += OADActivity.OAD_BLOCK_SIZE;
            
                // if done
                if (mProgInfo.iBlocks == fileSize) 
                {
                	broadcastUpdate(OAD_FINISH);
                }
            } 
            else 
            {
            	mProgramming = false;
            } 
        }
    }
	
	/**
	 * Reads the image from assets with a single read call; if it throws, the header is still
	 * parsed from whatever the buffer holds.
	 */
	public ImgHdr loadFile()
	{
		Log.d(TAG, "loadFile");
		try {
			
			stream = getAssets().open("BLEplug v2.5.bin");
			stream.read(mFileBuffer, 0, mFileBuffer.length);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		 // Get file header
		mFileImgHdr.ver = buildUint16(mFileBuffer[5], mFileBuffer[4]);
		mFileImgHdr.len = buildUint16(mFileBuffer[7], mFileBuffer[6]);
		// Read again as char so lengths above 0x7FFF stay positive; bytes 0x00,0x80 give 32768 as
		// a char but -32768 as a short.
		char size = buildChar(mFileBuffer[7], mFileBuffer[6]);
		fileSize = size / OADActivity.HAL_FLASH_WORD_SIZE;
		mFileImgHdr.fileSize = fileSize;
		System.arraycopy(mFileBuffer, 8, mFileImgHdr.uid, 0, 4);

		return mFileImgHdr;
	}
	
    /*********************************************************************************************
     * 
     * 
     * 
     *                                 CALLBACKS
     * 
     * 
     * 
     *********************************************************************************************/
	
	private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback()
	{

		// Android runs these callbacks on a Binder thread, not the main thread; each next GATT
		// request is queued from the callback of the previous one.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			super.onConnectionStateChange(gatt, status, newState);
			Log.d(TAG, "onConnectionStateChange");
			// Any state change makes the last discovery stale, which is what the discovery
			// watchdog checks.
			mAreServicesDiscovered = false;

			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				mConnected = true;
				Log.d(TAG, "STATE CONNECTED in GattCallback");
				mConnectFail = true;
				
				// Order of checks: a watchdog reconnect rediscovers at once; a normal connect
				// broadcasts DEVICE_CONNECTED only while the app is in CONNECTING; image-update
				// mode refreshes the cache and rediscovers. Otherwise nothing is sent.
				if(mReconnect)
				{
					startServicesDiscovery();
					mReconnect = false;
				}
				else
				if (appState.getCurrentState() == GlobalAppState.AppStateEnum.CONNECTING && !mOadConnect)
				{
					broadcastUpdate(DEVICE_CONNECTED);
				}
				else
				if(mOadConnect)
				{
					refreshDeviceCache();
					startServicesDiscovery();
				}
			}
			else
			if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				if(mConnectFail)
				{
					if (!mOadConnect)
					{
						Log.d(TAG, "reconnecting, test");
						mConnectFail = false;
					}
				}
				
				mConnected = false;
				Log.d(TAG, "STATE DISCONNECTED in GattCallback");
				
				if(mReconnect)
				{
				}
				String currAddr = gatt.getDevice().getAddress();
				// Only the current address is reported. In image-update mode the handle is closed
				// and a reconnect is scheduled 3 s later.
				if (currAddr.equals(mDeviceAddress))
				{
					
					if(mOadConnect)
					{
						close();
						addConnectTimeout();
					}
					broadcastUpdate(DEVICE_DISCONNECTED);
				}
			}

		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			super.onServicesDiscovered(gatt, status);
			if( BluetoothGatt.GATT_SUCCESS == status )
			{
				mAreServicesDiscovered = true;
				Log.d(TAG, "onServiceDiscovered success");
				
				// The image-update branch clears mOadConnect whether or not the update
				// characteristics were found, so the next discovery takes the normal path.
				if(mOadConnect)
				{
					if(API1)
					{
						API1 = false;
					}
					mBluetoothGatt.getServices();
					
					mOADService = mBluetoothGatt.getService(BleDefinedUUIDs.Service.mOADServiceUUID);
					mCurrentImageIdent = mOADService == null ? null : mOADService.getCharacteristic(BleDefinedUUIDs.Characteristic.mCurrImgId);
					mImageBlock = mOADService == null ? null : mOADService.getCharacteristic(BleDefinedUUIDs.Characteristic.mImgBlock);
					
					if(mImageBlock != null  && mCurrentImageIdent != null)
    				{
						// Write-without-response does not wait for an acknowledgement, so block
						// pacing comes only from the device's notifications.
						mImageBlock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				    	broadcastUpdate(CHARACTERISTICS_DISCOVERED);
						enableOADNotification();
    				}
					mOadConnect = false;
					
					if(recoverOrEnterOad)
					{
						
					}
				}
				else
				if(API1)
				{
					// Each discovery that lacks the info service triggers another cache refresh
					// and discovery, with no retry limit.
					mOADService = mBluetoothGatt.getService(BleDefinedUUIDs.Service.mInfoServiceUUID);
					
					if(mOADService == null)
					{
						refreshDeviceCache();
						startServicesDiscovery();
						return;
					}
					
					mInitOAD = mOADService.getCharacteristic(BleDefinedUUIDs.Characteristic.mOADInit);
					
					broadcastUpdate(CHARACTERISTICS_DISCOVERED);
				}
				else
				{
					getSupportedServices();
				}
			}
			else
			if ((BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION == status) || ((BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION == status)))
			{
				Log.d(TAG,"GATT_INSUFFICIENT_AUTHENTICATION in onServicesDiscovered");
			}
			else
			{
				Log.d(TAG, "onServicesDiscovered failed for some reason");
			}
		}

		// The read chain runs firmware, RGB, timer, limiter, security (or on/off when mSecurityLvl
		// is null), then on/off, which ends it. A read that fails ends the chain, because no
		// further read is requested.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			super.onCharacteristicRead(gatt, characteristic, status);
			Log.d(TAG, "onCharRead");
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.mFirmwareVersionUUID))
				{
					requestCharacteristicValue(mRGBCharacteristic);
				}
				else
				if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristics2.mRGBConfig))
				{
					requestCharacteristicValue(mAggregatedTimerChar);
				}
				
				if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristics2.mDelayedSwitch))
				{
					requestCharacteristicValue(mAggregatedLimitConfChar);
				}
				else
				if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristics2.mLimiter))
				{
					if(mSecurityLvl == null)
						requestCharacteristicValue(mOnOffChar);
					else
						requestCharacteristicValue(mSecurityLvl);
				}
				else
				if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristics2.mSecurity))
				{
					requestCharacteristicValue(mOnOffChar);
				}
				
				// Decoding runs after the next read is queued; it uses this characteristic's own
				// cached value.
				getCharacteristicValue(characteristic);
				
			}
			else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION)
			{
				Log.d(TAG, "INSUFFICIENT AUTHENTICATION");
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			super.onCharacteristicWrite(gatt, characteristic, status);
			Log.d(TAG, "onCharWrite");
			if (status == BluetoothGatt.GATT_SUCCESS)
			{
				
				if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristics2.mName))
				{
					String name = characteristic.getStringValue(0);
					broadcastUpdate(NEW_CH_VALUE, characteristic, 0, name, characteristic.getValue());
				}
				else
				if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.mSamplingRateUUID))
				{
					String sValue = characteristic.getStringValue(0);
					int iValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
					broadcastUpdate(NEW_CH_VALUE, characteristic, iValue, sValue, characteristic.getValue());
				}
				else
				if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristics2.mRGBConfig))
				{
					String sValue = characteristic.getStringValue(0);
					// The RGB echo reports only byte 0, the on/off flag that setRGB sets.
					int iValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
					broadcastUpdate(NEW_CH_VALUE, characteristic, iValue, sValue, characteristic.getValue());
				}
				else
				if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.mCurrImgId))
				{
					Log.d(TAG,"CurrentImageIdentification");
				}
				else
				if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.mOADInit))
				{
					Log.d(TAG,"initOAD successfully written");
				}
				else
				if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.mImgBlock))
				{
					Log.d(TAG,"ImgBlock char successfully written");
				}
				else
				if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.mSecurityLevelUUID))
				{
					Log.d(TAG,"Securiti level changed");
				}
				else
				if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.mPasskeyChangeUUID))
				{
					Log.d(TAG,"passkey changed");
				}
				else
				if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristics2.mSecurity))
				{
					Log.d(TAG,"security char written");
				}
				
			}
			else
			if(status == BluetoothGatt.GATT_FAILURE)
			{
				Log.d(TAG,"Failed char write - onCharacteristicWrite");
				broadcastUpdate(FAILED_WRITE);
			}

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			super.onCharacteristicChanged(gatt, characteristic);
			Log.d(TAG,"onChanged: " + gatt.getDevice().getAddress().toString());
			
			// Image-block notifications advance the update one block each; other notifications are
			// decoded only when they come from the current address.
			if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.mCurrImgId))
			{
				Log.d(TAG,"onCharChanged current image identification");
			}
			else
			if(characteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.mImgBlock))
			{
				byte[] val = characteristic.getValue();
				Log.d(TAG,"onCharChanged image block" + val[0] + val[1]);
				broadcastUpdate(BLOCK_WRITE);
				
				programBlock();
			}
			else
			if(gatt.getDevice().getAddress().equals(mDeviceAddress))
			{
				getCharacteristicValue(characteristic);
			}
			else
			{
				Log.d(TAG, "Received notification from other device!");
			}

		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			super.onDescriptorWrite(gatt, descriptor, status);
			Log.d(TAG,"onDescriptorLOG");
			
			if(descriptor.getCharacteristic().getUuid().equals(BleDefinedUUIDs.Characteristic.mSetNotificationUUID))
			{
				requestCharacteristicValue(mFirmwareVersionCharacteristic);
				
			}
			else
			if(descriptor.getCharacteristic().getUuid().equals(BleDefinedUUIDs.Characteristic.mImgBlock))
			{
				Log.d(TAG,"img block descriptor write");
				// Blocks the callback thread for about 2 s before the header goes out.
				waitIdle(2000);
				
				Log.d(TAG,"broadcast update descriptor");
				broadcastUpdate(DESCRIPTOR_WRITEN);
				
				// The header goes out here only if startProgramming has not already sent it; the
				// byte layout is the same.
				if(!mStarted)
				{
					mStarted = true;
	    			mProgramming = true;
	    			byte[] buf = new byte[12];
	                int i = 0 ;
	                
	                buf[i++] = loUint16(mFileImgHdr.ver);
	                buf[i++] = hiUint16(mFileImgHdr.ver);
	                buf[i++] = loUint16(mFileImgHdr.len);
	                buf[i++] = hiUint16(mFileImgHdr.len);
	                System.arraycopy(mFileImgHdr.uid, 0, buf, i, 4);
	                writeDataToCharacteristic(BleDefinedUUIDs.Service.mOADServiceUUID, BleDefinedUUIDs.Characteristic.mCurrImgId, buf);
				}
			}
			else
			if(descriptor.getCharacteristic().getUuid().equals(BleDefinedUUIDs.Characteristic.mCurrImgId))
			{
				// nothing to do for the current image identification descriptor
			}
			else
			if(descriptor.getCharacteristic().getUuid().equals(BleDefinedUUIDs.Characteristics2.mOnOff))
			{
				// Local delivery for on/off is enabled, then the electric measurement descriptor
				// write is queued; its completion runs the next branch.
				broadcastUpdate(SERVICES_DISCOVERED,true);
				mBluetoothGatt.setCharacteristicNotification(mOnOffChar, true);
				BluetoothGattDescriptor desc = mElectricMeasurment.getDescriptor(BleDefinedUUIDs.Characteristic.mDescriptorUUID);
				desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(desc);
				
				
				
			}
			else
			if(descriptor.getCharacteristic().getUuid().equals(BleDefinedUUIDs.Characteristics2.mElectricMeasurmentChar))
			{
				mBluetoothGatt.setCharacteristicNotification(mElectricMeasurment, true);
				// Starts the read chain in onCharacteristicRead: firmware (skipped when the info
				// service is missing), then RGB, timer, limiter, security (skipped when mSecurityLvl
				// is null), and finally on/off.
				mBluetoothGatt.readCharacteristic(mFirmwareVersionCharacteristic != null ? mFirmwareVersionCharacteristic : mRGBCharacteristic);
				// Sent after the first read of the chain is queued, not after the chain finishes.
				broadcastUpdate(NOTIFICATIONS_SET);
			}

			Log.d(TAG, "descriptor write - " + descriptor.getCharacteristic().getUuid().toString());
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			super.onDescriptorRead(gatt, descriptor, status);
		}
	};
	
	/**
	 * Gives clients in the same process a direct reference to this service instance.
	 */
	public class LocalBinder extends Binder
	{
		public BLEService getService()
		{
			Log.d(TAG, "LocalBinder extends Binder, BLEService, getService() ");
			return BLEService.this;
			
		}
	}

	/*********************************************************************************************
     * 
     * 
     * 
     *                                 BROADCASTING
     * 
     * 
     * 
     *********************************************************************************************/
	
	private void broadcastUpdate(String action)
	{
		// Action only, with no extras; used for connection, discovery and update events.
		Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void broadcastUpdate(String action, BluetoothGattCharacteristic ch, int intValue, String strValue, byte[] rawValue)
	{
		// ch must be non-null, since its UUID is stored as EXTRA_UUID.
		final Intent intent = new Intent(action);
		
		intent.putExtra(EXTRA_UUID, ch.getUuid().toString());
		intent.putExtra(EXTRA_INT_DATA, intValue);
		intent.putExtra(EXTRA_STRING_DATA, strValue);
		intent.putExtra(EXTRA_BYTE_DATA, rawValue);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	
	private void broadcastUpdate(String action, String address, int status)
    {
        final Intent intent = new Intent(action);
        
        intent.putExtra(EXTRA_ADDRESS, address);
        intent.putExtra(EXTRA_STATUS, status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
 
    private void broadcastUpdate(final String action, boolean state) {
        final Intent intent = new Intent(action);
        // The key is the literal "EXTRA_BOOL", not one of the prefixed EXTRA_ constants, so
        // receivers must read it under that name.
        intent.putExtra("EXTRA_BOOL", state);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
    
    private void broadcastUpdate(String action, BluetoothGattCharacteristic ch, byte[] value)
	{
		// Sends only the UUID and raw bytes, without decoded values.
		final Intent intent = new Intent(action);
		
		intent.putExtra(EXTRA_UUID, ch.getUuid().toString());
		intent.putExtra(EXTRA_BYTE_DATA, value);
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
    
    /*********************************************************************************************
     * 
     * 
     * 
     *                                 AUXILARY
     * 
     * 
     * 
     *********************************************************************************************/
    
    
	private void writeimgIdentify()
    {
		Log.d(TAG,"enter function to notify");
    	
    	// new Handler() uses the calling thread's looper, so the caller needs one;
    	// DESCRIPTOR_WRITEN is broadcast 2 s later.
    	Handler handler = new Handler();
    	
    	handler.postDelayed(new Runnable()
    	{
			
			@Override
			public void run() {
				Log.d(TAG,"run in notify");
				broadcastUpdate(DESCRIPTOR_WRITEN);
			}
		}, 2000);
    }
    
    public boolean waitIdle(int timeout)
    {
        Log.d(TAG,"waiting idle");
        // For example, timeout 2000 gives i = 200 and 199 sleeps of 10 ms.
        int i = timeout / 10;
    	// Sleeps 10 ms on each of timeout/10 passes, so the wait is about timeout ms, spent
    	// blocking whichever thread calls it. The loop only ends once i is zero or below, so the
    	// result is always false.
    	while( --i > 0)
    	{
    		try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	
    	return (i>0);
    }
    
	/**
	 * Low byte by masking; for 0x0105 it is 0x05, and hiUint16 below gives 0x01.
	 */
	private static byte loUint16(short v) {return (byte)(v & 0xFF); }
	private static byte hiUint16(short v) {return (byte)(v >> 8);   }
	
    /**
     * lo is masked so a negative low byte does not carry its sign into the high byte; hi 0x12 and
     * lo 0xAB give 0x12AB, not 0x1200 - 85.
     */
    private static short buildUint16 (byte hi, byte lo )
    {
    	return (short)(( hi << 8) + (lo & 0xff));
    }
    
    /**
     * Same combination as buildUint16, but the char cast keeps the low 16 bits unsigned; hi 0xFF
     * and lo 0xFF give 65535.
     */
    private static char buildChar(byte hi, byte lo)
    {
    		return (char)(( hi << 8) + (lo & 0xff));
    	
    	
    }
    
    /**
     * Shifts each byte in without masking, and indices 0, 3, 6 and so on reset the total. For
     * example [0x00,0x01,0x02] gives 0x0102, and any 4-byte buffer gives 0.
     */
    private static int buildInt(byte[] buffer)
    {
    	int a = 0;
    	
    	for(int i = 0; i < buffer.length; ++i)
    	{
    		a = a << 8 | buffer[i];
    		if (i % 3 == 0)
    		{
    			a = 0;
    			
    		}
    	}
    	
    	return a;
    }
    
    /**
     * Calls the non-public BluetoothGatt.refresh through reflection so the next discovery asks the
     * device instead of the cached list. Without a handle the call throws inside the try, and
     * false is returned.
     */
    public boolean refreshDeviceCache()
    {
    	try
		{
			Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
			if (refresh != null)
			{
				return (Boolean) refresh.invoke(mBluetoothGatt);
			}
		}
    	catch (Exception e)
		{
			Log.e(TAG, "An exception occured while refreshing device");
		}
    	
    	return false;
    } 
    
    /**
     * Closes the handle and reconnects to the same address 3 s after an image-update disconnect;
     * the timer is never cancelled.
     */
    private void addConnectTimeout()
    {
    	Runnable timeout = new Runnable()
    	{
			
			@Override
			public void run() 
			{
				Log.d(TAG,"addConnectionTimeout()");
				close();
				connect(mDeviceAddress);
			}
			
		};
		
		mHandler.postDelayed(timeout, 3000);
    }
    
    /**
     * If discovery in image-update mode has not finished 3 s later, mReconnect is set so the next
     * STATE_CONNECTED restarts discovery. The handle is closed so connect opens a new one.
     */
    private void areServicesDiscoveredTimeout()
    {
    	Runnable timeout = new Runnable()
    	{
			
			@Override
			public void run() 
			{
				if(mOadConnect && !mAreServicesDiscovered)
				{
					mReconnect = true;
					close(); 
					refreshDeviceCache();
					connect(mDeviceAddress);
				}
			}
			
		};
		
		mHandler.postDelayed(timeout, 3000); 
    }
    
    /**
     * Calls the non-public removeBond through reflection on mBluetoothDevice, which connect sets
     * only when it opens a new handle; failures are only logged.
     */
    public void unpairDevice()
	{
		try 
	    {
	            Method m = mBluetoothDevice.getClass().getMethod("removeBond", (Class[]) null);
	            m.invoke(mBluetoothDevice, (Object[]) null);
	    } catch (Exception e) {
	    	Log.e(TAG, e.getMessage());
	    }
	}
	
	/**
	 * Requires mCurrentImageIdent from image-update discovery; it enables both the remote
	 * descriptor and local delivery for it.
	 */
	public void getTargetImageInfo()
	{
		 final BluetoothGattDescriptor desc = mCurrentImageIdent.getDescriptor(BleDefinedUUIDs.Characteristic.mDescriptorUUID);
	    	desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(desc);
			mBluetoothGatt.setCharacteristicNotification(mCurrentImageIdent, true);
	}
	
	/**
	 * Uses the default adapter and returns the enable or disable request result, or true when the
	 * adapter is already in the wanted state.
	 */
	public static boolean setBluetooth(boolean enable) 
	{
	    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    boolean isEnabled = bluetoothAdapter.isEnabled();
	    if (enable && !isEnabled) {
	        return bluetoothAdapter.enable(); 
	    }
	    else if(!enable && isEnabled) {
	        return bluetoothAdapter.disable();
	    }
	    // No need to change bluetooth state
	    return true;
	}
	
	/**
	 * Bond changes are logged and a bond removal clears mBonded; pairing requests are only logged.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);

	        if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
	            Log.d(TAG, "new bond state: " + state);
	            if(state == BluetoothDevice.BOND_BONDED) { 
	                Log.d(TAG, "BONDED in broadcast receiver"); 
	            } else if (state == BluetoothDevice.BOND_NONE) {
	                Log.d(TAG,"BOND NONE in broadcast receiver");
	                if(mBonded)
	                {
	                	mBonded = false;
	                }
	                
	            } else if (state == BluetoothDevice.BOND_BONDING) {
	                Log.d(TAG, "BONDING in broadcast receiver");
	            }
	        } else if(action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
	           Log.d(TAG, "ACTION_PAIRING_REQUEST");
	        }
	    }
	};
	
}
