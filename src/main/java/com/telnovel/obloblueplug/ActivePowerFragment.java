/*
 * Shows one integer reading as a text label and on a circular progress bar sized from the screen
 * height. newInstance packs the value, a maximum raised to at least 100, and a unit into the
 * arguments, which onCreateView reads to format the label and set up the bar. clickPlus and
 * clickMinus then move the shared activeValue one step every 200 ms on a new background thread
 * until it reaches a target, posting each step to the UI through mHandler. onCreateView must run
 * before either click method, since both use tv and mProgress.
 */
package com.telnovel.obloblueplug;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;

public class ActivePowerFragment extends Fragment {
    public static final String ARG_ACTIVE_FRAGMENT = "active";
    public static final String ARG_MAX_VALUE = "max value";
    public static final String ARG_UNIT = "measurment unit";
    int activeValue;
    int max;
    float coef;
    String measurmentUnit;
    TextView tv;
    ProgressBar mProgress;
    int mProgressStatus = 0;
    int currentvalue;

    private Handler mHandler = new Handler();

    public static Fragment newInstance(int active, int max, String measurmentUnit) {
        // Raises a small maximum to 100, so a max of 40 is stored as 100 and the bar never has a
        // range under 100.
        if (max < 100)
            max = 100;

        Fragment fragment = new ActivePowerFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_ACTIVE_FRAGMENT, active);
        args.putInt(ARG_MAX_VALUE, max);
        args.putString(ARG_UNIT, measurmentUnit);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.active_power_fragment, container, false);

        activeValue = getArguments().getInt(ARG_ACTIVE_FRAGMENT);
        max = getArguments().getInt(ARG_MAX_VALUE);
        measurmentUnit = getArguments().getString(ARG_UNIT);

        // The unit picks the scaling: "A" divides the raw integer by 100 (1234 shows "12.34 A"),
        // "PF" divides by 1000 (850 shows "PF : 0.85"), and any other unit shows the raw integer.
        // A null unit throws here.
        if (measurmentUnit.equals("A")) {

            // The float cast makes this a floating division; without it, 1234 / 100 would give 12.
            double result = (float) activeValue / 100;

            tv = (TextView) rootView.findViewById(R.id.textViewValue);
            tv.setText(String.format("%.2f", result) + " A");

        } else if (measurmentUnit.equals("PF")) {

            double result = (float) activeValue / 1000;

            tv = (TextView) rootView.findViewById(R.id.textViewValue);
            tv.setText("PF : " + String.format("%.2f", result));

        } else {

            tv = (TextView) rootView.findViewById(R.id.textViewValue);
            tv.setText(activeValue + " " + measurmentUnit);

        }

        mProgress = (ProgressBar) rootView.findViewById(R.id.circularProgressbar);

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int height = display.getHeight();

        ViewGroup.LayoutParams params = mProgress.getLayoutParams();

        // Both sides are half the display height, which keeps the bar square: a 1920 px tall
        // display gives 960 by 960.
        params.height = height / 2;
        params.width = height / 2;
        mProgress.setLayoutParams(params);

        mProgress.setProgress(activeValue);
        mProgress.setSecondaryProgress(max);
        mProgress.setMax(max);
        // Progress is set again after setMax because ProgressBar clamps progress to the max in
        // force at the time of the call, so a value above the earlier max would otherwise be cut.
        mProgress.setProgress(activeValue);
        mProgress.setMax(max);

        mProgress.setLeft(max - (int) (max * 0.7));

        mProgress.postInvalidate();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Uses reflection to null the private mChildFragmentManager field of
            // android.app.Fragment after detach. If the field is absent or cannot be written, the
            // error is rethrown unchecked.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public void clickPlus(int value) {
        // Shared target that the loop reads on each pass, so a later call also changes the target
        // of a thread that is already running.
        currentvalue = value;

        // Start lengthy operation in a background thread
        new Thread(new Runnable() {

            public void run() {
                // Counts from the current activeValue: from 10 with a target of 13, it steps
                // through 11, 12 and 13 over about 600 ms. If the value is already at or above the
                // target, no step happens.
                mProgressStatus = activeValue;
                while (mProgressStatus < currentvalue) {
                    SystemClock.sleep(200);
                    mProgressStatus = onClickButtonPlus();
                    // Update the progress bar
                    mHandler.post(new Runnable() {

                        public void run() {
                            // Runs on the thread that created mHandler and reads mProgressStatus
                            // when it runs, so it may show a later value; the label shows the bare
                            // number, without unit or scaling.
                            mProgress.setProgress(mProgressStatus);

                            tv.setText("" + mProgressStatus);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Steps the shared value up by one and returns the new value for the counting loop.
     */
    public int onClickButtonPlus() {
        activeValue++;
        return activeValue;
    }

    /**
     * Counts down in the same way as clickPlus, stopping when the value is at or below the target.
     */
    public void clickMinus(int value) {
        currentvalue = value;

        // Start lengthy operation in a background thread
        new Thread(new Runnable() {

            public void run() {
                mProgressStatus = activeValue;
                while (mProgressStatus > currentvalue) {
                    SystemClock.sleep(200);
                    mProgressStatus = onClickButtonMinus();
                    // Update the progress bar
                    mHandler.post(new Runnable() {

                        public void run() {
                            mProgress.setProgress(mProgressStatus);

                            tv.setText("" + mProgressStatus);
                        }
                    });
                }
            }
        }).start();
    }

    public int onClickButtonMinus() {
        activeValue--;
        return activeValue;
    }

}
