/*
 * Runs the firmware-upgrade screen for a BLE plug by driving the shared BLEService singleton and
 * reacting to its local broadcasts. onCreate reads the plug address and mode from the launching
 * intent, starts mode-specific setup on the service and registers mServiceReceiver, which
 * onDestroy unregisters. onResume takes the image header from the service to show the file version
 * and size the progress bar, and in mode 3 requests the device's firmware revision. When that
 * reply arrives as NEW_CH_VALUE, the file version is colored by comparison. The start button
 * resets progress and asks the service to begin; each BLOCK_WRITE broadcast then advances the
 * counter through programBlock, and OAD_FINISH shows a dialog that closes the screen.
 */
package com.telnovel.obloblueplug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnovel.obloblueplug.utils.BleDefinedUUIDs;
import com.telnovel.obloblueplug.utils.ProgInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OADActivity extends Activity{


	private final static String TAG = "OADActivity";

	/**
	 * Bytes counted per block; programBlock adds this to iBytes once for every block it counts.
	 */
	public final static int OAD_BLOCK_SIZE = 16;
	/**
	 * 18 bytes: one block plus two more bytes.
	 */
	public final static int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;
	/**
	 * loadFile divides the header's length field by this to get fileSize, the number of blocks the
	 * progress bar counts up to.
	 */
	public final static int HAL_FLASH_WORD_SIZE = 4;
	public final static int OAD_IMG_HDR_SIZE = 8;
	/**
	 * Milliseconds OadTask sleeps before each call to programBlock.
	 */
	public final static int SEND_INTERVAL = 20;
	/**
	 * Intent extra keys for the plug address and mode; the mode defaults to 0 when absent, which
	 * starts no setup in onCreate.
	 */
	public final static String PLUG_ADDRESS = "PLUG_ADDRESS";
	public final static String PLUG_MODE = "PLUG_MODE";
	/**
	 * 0x40000 bytes (256 KiB), the most loadFile reads from an image in its single read call.
	 */
	public static final int FILE_BUFFER_SIZE = 0x40000;
	public static final String IMG = "BLEplug v2.5.bin";

	private float fileVersion;
	/**
	 * Stays 0 until a firmware revision is parsed, so before that any positive file version
	 * compares as newer.
	 */
	private float deviceVersion;
	private byte [] mFileBuffer = new byte[FILE_BUFFER_SIZE];
	private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];
	/**
	 * Block count of the current image, used both as the progress bar maximum and as the divisor
	 * for the percentage.
	 */
	private int fileSize;
	private InputStream stream;

	private String mDeviceAddress;
	private int mDeviceMode;
	private IntentFilter mFilter;
	private Button mStartProgrammingBtn;

	private BLEService mBLEService = null;

	private Handler mHandler = new Handler();
	private ImgHdr mFileImgHdr = new ImgHdr();
	private ProgInfo mProgInfo = new ProgInfo();

	/**
	 * Set by startProgramming; programBlock clears it once the counter has reached fileSize, and
	 * OadTask loops only while it is true.
	 */
	private boolean mProgramming = false;
	/**
	 * Shown by startProgramming and closed by the next BLOCK_WRITE broadcast or by onDestroy.
	 */
	private ProgressDialog mProgress = null;

	private LinearLayout mOadLayout = null;
	private ProgressBar mOadProgress = null;
	private TextView mCurrentImageTextView = null;
	private TextView mNewImageTextView = null;
	private TextView mProgressText = null;
	private boolean mStarted = false;
	/**
	 * Configuration dialog, shown only in modes 1 and 2; it closes on CHARACTERISTICS_DISCOVERED
	 * or when the screen stops, restarts or is destroyed.
	 */
	private ProgressDialog mDialog = null;
	private String deviceVersionText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oad_activity);
		Log.d(TAG,"onCreate");
		mBLEService = BLEService.getInstance();


		Intent intent = getIntent();
		mDeviceAddress = intent.getStringExtra(PLUG_ADDRESS);
		mDeviceMode = intent.getIntExtra(PLUG_MODE, 0);
		// Mode 1 asks the service to enter OAD at once, and mode 2 first discovers services of the
		// older API; any other mode skips both and shows no dialog.
		if(mDeviceMode == 1)
		{
			mBLEService.initOAD(mDeviceMode);
			mDialog = ProgressDialog.show(OADActivity.this,"Please wait...","Getting device configuration...", true);
			mDialog.setCancelable(true);
		}
		else if(mDeviceMode == 2)
		{
			mDialog = ProgressDialog.show(OADActivity.this,"Please wait...","Getting device configuration...", true);
			mDialog.setCancelable(true);

			mBLEService.discoverOldApiServices();
		}

		mFilter = new IntentFilter();
		mFilter.addAction("com.telnovel.bluetoothsmartplug.ACTION_GATT_CONNECTED");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.ACTION_GATT_DISCONNECTED");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.DEVICE_DISCONNECTED");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.SERVICES_DISCOVERED");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.CHARACTERISTICS_DISCOVERED");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.DESCRIPTOR_WRITEN");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.NEW_CH_VALUE");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.FAILED_WRITE");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.DEVICE_CONNECTED");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.WRITE_SUCCESS");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.BLOCK_WRITE");
		mFilter.addAction("com.telnovel.bluetoothsmartplug.OAD_FINISH");
		// Registered here and unregistered in onDestroy, so broadcasts reach the screen for its
		// whole life, including while it is stopped.
		LocalBroadcastManager.getInstance(OADActivity.this).registerReceiver(mServiceReceiver, mFilter);

		mStartProgrammingBtn = (Button)findViewById(R.id.btn_start); 
		mOadLayout = (LinearLayout)findViewById(R.id.OAD_layout);
		mOadProgress = (ProgressBar)findViewById(R.id.pb_progress); 
		mCurrentImageTextView = (TextView)findViewById(R.id.tw_target);
		mNewImageTextView = (TextView)findViewById(R.id.tw_file);
		mProgressText = (TextView)findViewById(R.id.tw_info);

		// change button and progressbar style thru code
		mStartProgrammingBtn.setBackground(getResources().getDrawable(R.drawable.btn_oad));

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		llp.setMargins(50, 10, 50, 20);
		mStartProgrammingBtn.setLayoutParams(llp);
		mOadProgress.setLayoutParams(llp);

		mStartProgrammingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startProgramming();
			}
		});
		
		// lock screen in landscape or portrait mode
        int currentOrientation = getResources().getConfiguration().orientation;
        // Locking to the orientation seen at launch keeps a rotation from recreating the activity,
        // which would reset its progress fields and repeat the mode setup.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) 
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else 
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
    }
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart");
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
	}
	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.d(TAG, "onResume");
		// Skipped while the service is sending blocks, so coming back to the screen mid-upgrade
		// does not reload the header or reset the progress maximum.
		if (!mBLEService.sendingBlocks())
		{
			mFileImgHdr = mBLEService.loadFile();
			fileSize = mFileImgHdr.fileSize;
			mOadProgress.setMax(fileSize);

			// The stored version is twice the shown one. For example, ver 50 gives 25, which
			// displays as "2.5" and sets fileVersion to 2.5.
			int currVersion = mFileImgHdr.ver/2;
			String cv = Integer.toString(currVersion);
			cv = cv.substring(0,1)+"."+cv.substring(1, cv.length());

			//Set Current firmware version of FW file
			final String output = cv;
			fileVersion = Float.parseFloat(cv);
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mNewImageTextView.setText(output);
					mProgressText.setText(mProgInfo.iBlocks*100/fileSize +"%");
				}
			});
			
			// Only mode 3 asks for the firmware revision here; the value arrives later as a
			// NEW_CH_VALUE broadcast.
			if (mDeviceMode == 3)
			{
				mBLEService.requestCharacteristicValue(BleDefinedUUIDs.Service.mDeviceInfoServiceUUID, BleDefinedUUIDs.Characteristic.mFirmwareVersionUUID);
			}

		}
	}
	@Override
	protected void onStop() 
	{
		super.onStop();
		Log.d(TAG,"onStop");
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		Log.d(TAG,"onDestroy");
		LocalBroadcastManager.getInstance(OADActivity.this).unregisterReceiver(mServiceReceiver);
		if (mDialog != null)
		{
			mDialog.dismiss();
		}
		if (mProgress != null)
		{
			mProgress.dismiss();
		}
	}
	
	

	/**
	 * Plays the default notification sound, printing the error and carrying on if that fails, then
	 * shows a dialog whose OK button closes this activity.
	 */
	public void finishOAD()
	{
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(OADActivity.this);
        // Add the buttons
		builder.setMessage("Firmware upgrade is finished!").setTitle("Firmware upgrade");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int id) {
                   // User clicked OK button
            	finish();
               }
           });                           
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        
        dialog.show();
	}
	
	/**
	 * Calls programBlock every SEND_INTERVAL ms on whatever thread runs it, and stops once
	 * programBlock clears mProgramming after the last block. An interrupt is only printed, and the
	 * loop goes on.
	 */
	private class OadTask implements Runnable
	{
		@Override
		public void run() 
		{
			while (mProgramming == true) 
			{
				try {
					Thread.sleep(SEND_INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				programBlock();
			}
		}
	}
	
	// Receiver for BLEService broadcasts
		private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
			// Handles each registered action by name; several accepted actions have empty branches
			// and change nothing.
			public void onReceive(Context context, Intent intent) 
			{
				Log.d(TAG,"onReceive");
				String action = intent.getAction();
				if (action.equals("com.telnovel.bluetoothsmartplug.FAILED_WRITE")) 
				{

				}
				else if(action.equals("com.telnovel.bluetoothsmartplug.SERVICES_DISCOVERED"))
				{
				}
				else if(action.equals("com.telnovel.bluetoothsmartplug.CHARACTERISTICS_DISCOVERED"))
				{
					if (mDialog != null)
						mDialog.dismiss();
				}
				else if (action.equals("com.telnovel.bluetoothsmartplug.ACTION_GATT_DISCONNECTED") || action.equals("com.telnovel.bluetoothsmartplug.DEVICE_DISCONNECTED"))
				{

				} 
				else if (action.equals("com.telnovel.bluetoothsmartplug.NEW_CH_VALUE"))
				{
					String uuid = intent.getStringExtra("com.telnovel.bluetoothsmartplug.EXTRA_UUID");
					// Matches the standard Bluetooth Firmware Revision String characteristic
					// (0x2A26); any other UUID is only logged.
					if (uuid.equals("00002a26-0000-1000-8000-00805f9b34fb"))
					{
						String firmversion = intent.getStringExtra("com.telnovel.bluetoothsmartplug.EXTRA_STRING_DATA");
						// The literal label text is shown as beta firmware, and the comparison
						// below then uses whatever deviceVersion held before.
						if (firmversion.equals("Firmware Revision"))
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mCurrentImageTextView.setText("beta firmware");
								}
							});
						else if (!firmversion.contains(" ")&&firmversion.length() >= 4)
						{
							// Takes characters 2 and 3 as the minor number. For example, "0123"
							// becomes "1.23". A shorter revision is not shown.
							deviceVersionText ="1."+firmversion.substring(2,4);
							deviceVersion = Float.parseFloat(deviceVersionText);

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									mCurrentImageTextView.setText(deviceVersionText);
								}
							});
						}
						else if (firmversion.equals(""))
							Log.d(TAG,"nista");
						
						// deviceVersion stays 0 until a revision has been parsed. Green means the
						// device version is lower than the file's, and red means it is higher.
						if (deviceVersion<fileVersion)
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mNewImageTextView.setTextColor(Color.GREEN);

								}
							});
						else if (deviceVersion>fileVersion)
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mNewImageTextView.setTextColor(Color.RED);
								}
							});
					}
					Log.d(TAG,"Received notification about new value: " + uuid);
				}
				else if (action.equals("com.telnovel.bluetoothsmartplug.DEVICE_CONNECTED")) 
				{
				}
				else if(action.equals("com.telnovel.bluetoothsmartplug.DESCRIPTOR_WRITEN"))
				{
					Log.d(TAG,"DESCRIPTOR WRITEN");
				}
				else if (action.equals("com.telnovel.bluetoothsmartplug.WRITE_SUCCESS"))
				{				
				}
				else if (action.equals("com.telnovel.bluetoothsmartplug.BLOCK_WRITE"))
				{	
					Log.d(TAG,"BLOCK_WRITE");
					// Each confirmed block write closes the start dialog if it is still open, then
					// counts one more block.
					if (mProgress != null && mProgress.isShowing())
						mProgress.dismiss();
					programBlock();
				}
				else if (action.equals("com.telnovel.bluetoothsmartplug.OAD_FINISH"))
				{
					finishOAD();
				}
			}
		};

	
	// Support functions for taking the low and high byte of a 16-bit value.
		private static byte loUint16(short v) {
			return (byte) (v & 0xFF);
		}
		private static byte hiUint16(short v) {
			return (byte) (v >> 8);
		}
		
		// Support function for building a short from two bytes
		private static short buildUint16(byte hi, byte lo) {
			// Masking lo stops sign extension. For example, hi 0x01 and lo 0xF4 (-12 as a byte)
			// give 0x01F4 = 500, while without the mask the sum would be 0x0100 - 12 = 244.
			return (short) ((hi << 8) + (lo & 0xff));
		}
		// Support function for building a char from two bytes.
		private static char buildChar(byte hi, byte lo) {

			// Same arithmetic as buildUint16, but the result is an unsigned char, so hi 0x80 and
			// lo 0x00 give 32768 instead of the short's -32768.
			return (char) (((hi << 8)  + (lo & 0xFF)));
		}
		/**
		 * Resets the counters before setting mProgramming, so programBlock counts from zero. Mode
		 * 1 already called initOAD in onCreate, so it starts sending directly, while other modes
		 * initialise OAD now.
		 */
		private void startProgramming()
		{
			mProgress = ProgressDialog.show(OADActivity.this,"Please wait...","Initiating OAD mode...", true);
			mProgInfo.reset();
			mProgramming = true;

			if (mDeviceMode == 1)
			{
				mStarted = true;
				mBLEService.startProgramming();
			}
			else
				mBLEService.initOAD(mDeviceMode);
		}
		
		/**
		 * Only tracks progress, since the service sends the data. With fileSize 1024, the 256th
		 * call sets iBlocks to 256 and iBytes to 4096 and shows 25%. The call after the 1024th
		 * finds iBlocks equal to fileSize and clears mProgramming.
		 */
		private void programBlock()
		{
			if (mProgramming == true)
			{
				if (mProgInfo.iBlocks < fileSize)
				{
					mProgramming = true;
					mProgInfo.iBlocks++;
					mProgInfo.iBytes += OAD_BLOCK_SIZE;
					mOadProgress.setProgress(mProgInfo.iBlocks);
					mProgressText.setText(mProgInfo.iBlocks*100/fileSize + "%");
					if (mProgInfo.iBlocks == fileSize)
						Log.d(TAG, "OAD finished. programBlock");
				}	
				else
				{
					mProgramming = false;
				}
			}
		}
		
		
		/**
		 * Reads an image from the app's assets or a file path, then parses its header into
		 * mFileImgHdr, fileSize and the shown file version.
		 */
		private void loadFile(String filepath, boolean isAsset)
		{
		
			try {
				
	            if (isAsset)
	            {
	            	stream = getAssets().open(filepath);
	            }
	            else
	            {
		            final File f = new File(filepath);
		            stream = new FileInputStream(f);
	            }
	            // One read call fills the buffer from the start; only bytes 4 to 11 are parsed
	            // below.
	            stream.read(mFileBuffer, 0, mFileBuffer.length);
	        } 
			catch (IOException e) 
	        {
	            // No header to parse from an image that could not be read.
	            e.printStackTrace();
	            return;
	        }
			finally
			{
				// Runs on both paths, so the stream is closed even after the early return.
				try {
					if (stream != null)
						stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			 // Header fields are little-endian: byte 5 is the high byte of ver and byte 7 is the
			 // high byte of len.
			 mFileImgHdr.ver=buildUint16(mFileBuffer[0x05],mFileBuffer[0x04]);
			 mFileImgHdr.len=buildUint16(mFileBuffer[0x07],mFileBuffer[0x06]);
			 // The length is read again as an unsigned char so values above 0x7FFF stay positive.
			 // For example, bytes 0x00 and 0x10 at offsets 6 and 7 give 4096, and so fileSize
			 // 1024.
			 final char size = buildChar(mFileBuffer[0x07],mFileBuffer[0x06]);
			 fileSize = size / HAL_FLASH_WORD_SIZE;
			 // Bytes 8 to 11 are copied into the four-byte uid.
			 System.arraycopy(mFileBuffer, 0x08, mFileImgHdr.uid, 0, 4);
			 mOadProgress.setMax(fileSize);
			 
			 // Same version conversion as onResume: ver 210 halves to 105, and the first digit
			 // becomes the major part, so it shows as 1.05.
			 int currVersion = mFileImgHdr.ver/2;
			 String cv = Integer.toString(currVersion);
			 cv = cv.substring(0,1)+"."+cv.substring(1, cv.length());
			 
			 //Set Current firmware version of FW file
			 final String output = cv;
			 fileVersion = Float.parseFloat(cv);
			 runOnUiThread(new Runnable() 
			 {

					@Override
					public void run() {
						mNewImageTextView.setText(output);
						mProgressText.setText(mProgInfo.iBlocks*100/fileSize +"%");

					}
				});			
		}
		
		/**
		 * Assigning the flags replaces every other window flag with FLAG_KEEP_SCREEN_ON. The
		 * brightness is then set to 0.9 on the 0 to 1 scale.
		 */
		private void unlockScreen()
		{
			WindowManager.LayoutParams params = getWindow().getAttributes(); 
			params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            params.screenBrightness = 0.9f;
            getWindow().setAttributes(params); 
		}
	

}
