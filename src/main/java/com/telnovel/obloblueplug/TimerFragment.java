/*
 * Shows a countdown as a circular progress bar and an hh:mm:ss label. startTimer scales the
 * duration onto the bar's 0 to 100 range and starts a one-second CountDownTimer. Each tick
 * converts the remaining seconds through setProgress and redraws the bar and the label. When the
 * countdown finishes, the bar drops to 0 and a local TIMER_OVER broadcast is sent. stopTimer
 * cancels the running timer.
 */
package com.telnovel.obloblueplug;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;

public class TimerFragment extends Fragment {

    public static final String ARG_ACTIVE_FRAGMENT = "timer";
    public static final String TIMER_OVER = "timer is over";
    public static final String ARG_UNIT = "measurment unit";

	private TextView textOfTime;
	private ProgressBar mProgress;
	/**
	 * Scale between seconds and bar units: the seconds are multiplied by it when downHundred is
	 * true and divided by it otherwise.
	 */
	double coef;
	boolean downHundred;
	private View rootView;
	private CountDownTimer countDownTimer;
	private long value;
	private String newValue;
	public Handler mHandler = new Handler();
	private float currentvalue;
	int max;
	// amount of progress left
	int mProgressStatus; 
	String measurmentUnit;
	
	/**
	 * Passes the starting value and the unit through the arguments, which onCreateView reads.
	 */
	public static Fragment newInstance(int currentStateValue, String unit) {
		Fragment fragment = new TimerFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_ACTIVE_FRAGMENT, currentStateValue);
		args.putString(ARG_UNIT, unit);
		fragment.setArguments(args);
		return fragment;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.timer_fragment, container, false);
		currentvalue = getArguments().getInt(ARG_ACTIVE_FRAGMENT);
		measurmentUnit = getArguments().getString(ARG_UNIT);
		mProgress = (ProgressBar) rootView.findViewById(R.id.circularProgressbar);
		textOfTime = (TextView) rootView.findViewById(R.id.textView1);
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int height = display.getHeight();  // deprecated
		ViewGroup.LayoutParams params = mProgress.getLayoutParams();
		// The bar is made square, with each side half the display height.
		params.height = height/2;
		params.width = height/2;
		mProgress.setLayoutParams(params);
		mProgressStatus = (int) currentvalue;
		max = 100;
		// The bar starts full at 100, and the label shows the starting value until the first tick.
		mProgress.setProgress(max);
	    mProgress.setSecondaryProgress(max);
		mProgress.setMax(max);
	    textOfTime.setText("" + mProgressStatus);
	    mProgress.postInvalidate();
		mProgress.setProgress(max);
		mProgress.postInvalidate();

		return rootView;
	}
	
	  @Override public void onDetach() {
		    super.onDetach();
		    try {
		        // Clears the platform Fragment's private child manager by reflection. If the field
		        // is absent or cannot be accessed, detaching throws a RuntimeException.
		        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
		        childFragmentManager.setAccessible(true);
		        childFragmentManager.set(this, null);

		    } catch (NoSuchFieldException e) {
		        throw new RuntimeException(e);
		    } catch (IllegalAccessException e) {
		        throw new RuntimeException(e);
		    }
		}
	  
	  public void clickMinus(int v) {
		  
		  
		  
	  }
	

	
	/**
	 * Maps the remaining seconds to bar units. With a 50 s timer coef is 2, so 25 s left gives 50;
	 * with a 300 s timer coef is 3, so 150 s left also gives 50. The scaled value is cut to an int
	 * before rounding.
	 */
	public long setProgress(long progressValue) {
		
		if (downHundred) {
			mProgressStatus = Math.round((int) (progressValue * coef)) ;
		
		} else {
			mProgressStatus =  Math.round((int) (progressValue / coef));
		
		}
	
		return mProgressStatus;
	}
	
	/**
	 * Only logs if no timer has been started.
	 */
	public void stopTimer() {
		//stopping timer
		if (countDownTimer != null) {
            countDownTimer.cancel();
            textOfTime.setText("Timer's off");
            mProgress.setProgress(0);
		}      
	    Log.w("Timer", "timer cancel");
	}
	
	public void startTimer(int seconds, boolean state) {
		// scale the time from the profile to the progressBar range
		if (countDownTimer != null) {
            countDownTimer.cancel();         
		  }      
			if (state == true) {
			   newValue = "0x01";
			} else
			{ 
			   newValue = "0x00"; 
			}
			
		// Below 100 seconds, coef is 100 divided by the duration, for example 100/40 = 2.5. From
		// 100 seconds up, coef is the duration divided by 100.
		if (seconds < 100) {						
			coef = (double)100/seconds;
			downHundred = true;
			Log.w("TIMER" , "downhundred coef = " + coef);
		} else {
			coef = (double)seconds/100;
			downHundred = false;
			Log.w("TIMER" , "downhundred false coef = " +coef);
		}
			Log.w("TIMER" , "value=" +seconds);	
			// The bar and label update once per second.
			countDownTimer = new MyCountDownTimer(seconds*1000, 1000);
			countDownTimer.start();
		
		
	}
	
	public class MyCountDownTimer extends CountDownTimer {
		
		public MyCountDownTimer(long startTime, long interval) {
        super(startTime, interval);
        
		}

		
		@Override
		public void onFinish() {
			Log.w("Timer","FINISH");
			mProgress.setProgress(0);
			Intent intent = new Intent(TIMER_OVER);
  			// Uses getActivity(), so the fragment must still be attached when the countdown ends.
  			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
		}

		@Override
		public void onTick(long millisUntilFinished) {	
			
			Log.w("Timer","tick");	
		
			long secs = 0;
			long min = 0;
			long hours = 0;
			// Holds the whole seconds left, truncated. For 3725 s the branches below give 1 hour,
			// 2 minutes and 5 seconds, shown as 01:02:05.
			value = millisUntilFinished / 1000;
			if(value >= 3600){
				//calculate hours
				hours = value / 3600;
				//calculate minutes
				min = (value % 3600) / 60;
				//calculate seconds
				secs = (value % 3600) % 60;
			}
			else if (value >= 60){
				//calculate minutes 
				min =  value / 60;
				//calculate seconds
				secs = value % 60;
			}
			else {	
				secs = value;
			}
			Log.w("Timer","value secs = " + value);
			long progressValue = setProgress(value);	
			Log.w("Timer", "progress Value=" + progressValue);
			mProgress.setProgress((int)progressValue);
			
			textOfTime.setText(String.format("%02d", hours) + ":"+ String.format("%02d", min) + ":" + String.format("%02d", secs));
			mProgress.postInvalidate();
		}
	   }
	   

	 

 }
