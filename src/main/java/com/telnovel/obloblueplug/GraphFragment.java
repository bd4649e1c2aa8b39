/*
 * Collects (time, value) points as readings arrive and draws them as a line chart on a plain
 * custom view. updateGraph appends a point and asks the view to redraw. onDraw rescales every
 * point to the current maximum time and value on each pass, so the whole chart stretches as data
 * grows. The points live in the fragment rather than in the view, so readings given before the
 * view exists are kept and drawn once it is created.
 */
package com.telnovel.obloblueplug;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Plots the readings as they come: one point per updateGraph call, samplingRate seconds apart on
 * the time axis, the unit on the value axis.
 */
public class GraphFragment extends Fragment
{
    private final List<float[]> mPoints = new ArrayList<float[]>();
    private float mTime = 0;
    private String mUnit = "";
    private GraphView mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = new GraphView(getActivity());
        return mView;
    }

    public void updateGraph(int value, int samplingRate, String unit)
    {
        // The first point sits at time 0 and each later one adds samplingRate, so three readings
        // at rate 1 land at 0, 1 and 2.
        if (!mPoints.isEmpty())
            mTime += samplingRate;
        mPoints.add(new float[] { mTime, value });
        mUnit = unit;
        // Null until onCreateView runs, so early readings are stored without a redraw.
        if (mView != null)
            mView.invalidate();
    }

    private class GraphView extends View
    {
        private final Paint mAxis = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);

        GraphView(Context context)
        {
            super(context);
            setBackgroundColor(Color.WHITE);
            mAxis.setColor(Color.DKGRAY);
            mAxis.setTextSize(28);
            mLine.setColor(Color.rgb(0xF5, 0x7C, 0x00));
            mLine.setStrokeWidth(4);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // The margins leave room for the unit and max-value labels on the left and the seconds
            // label below the axis.
            float left = 80, top = 40, right = getWidth() - 20, bottom = getHeight() - 60;
            canvas.drawLine(left, top, left, bottom, mAxis);
            canvas.drawLine(left, bottom, right, bottom, mAxis);
            canvas.drawText(mUnit, 10, top, mAxis);
            canvas.drawText("s", right - 20, bottom + 40, mAxis);
            if (mPoints.isEmpty())
                return;
            // Starting at 1 keeps the divisor non-zero when every reading is 0.
            float maxValue = 1;
            for (float[] p : mPoints)
                maxValue = Math.max(maxValue, p[1]);
            // With only the first point recorded, mTime is still 0, so this floor of 1 avoids a
            // division by zero.
            float maxTime = Math.max(1, mTime);
            canvas.drawText(String.valueOf((int) maxValue), 10, top + 40, mAxis);
            float lastX = 0, lastY = 0;
            for (int i = 0; i < mPoints.size(); i++)
            {
                // Example: with mTime 2 and maxValue 1500, the point (1, 750) lands halfway across
                // and halfway up the plot area.
                float x = left + (right - left) * mPoints.get(i)[0] / maxTime;
                float y = bottom - (bottom - top) * mPoints.get(i)[1] / maxValue;
                if (i > 0)
                    canvas.drawLine(lastX, lastY, x, y, mLine);
                canvas.drawCircle(x, y, 5, mLine);
                lastX = x;
                lastY = y;
            }
        }
    }
}
