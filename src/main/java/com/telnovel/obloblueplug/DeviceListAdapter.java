/*
 * Keeps one row per Bluetooth address for the scan list and exposes a narrowed view of it.
 * addDevice inserts or updates a row in the full list mRows, then rebuilds the shown list mShown
 * from the current search text. The filter stores new search text and rebuilds mShown the same
 * way. Every position-based method (getCount, getDevice, getmDeviceMode, getView) indexes mShown,
 * so a position is a place among the rows that pass the search, not among all scanned rows.
 */
package com.telnovel.obloblueplug;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the scanned plugs, one per address, narrowed by the search text.
 */
public class DeviceListAdapter extends BaseAdapter implements Filterable
{
    /**
     * One scanned device with the latest signal strength, raw advertisement and mode reported for
     * it.
     */
    private static class Row
    {
        BluetoothDevice device;
        int rssi;
        byte[] record;
        int mode;
    }

    private final LayoutInflater mInflater;
    private final List<Row> mRows = new ArrayList<Row>();
    /**
     * Only ever replaced by a list that select or clearList builds, never edited in place.
     */
    private List<Row> mShown = new ArrayList<Row>();
    private String mSearchText = "";

    public DeviceListAdapter(Activity activity)
    {
        mInflater = activity.getLayoutInflater();
    }

    public void addDevice(BluetoothDevice device, int rssi, byte[] record, int mode)
    {
        Row row = null;
        // Matches by address, so repeated advertisements from one device update its row instead of
        // adding another.
        for (Row r : mRows)
            if (r.device.getAddress().equals(device.getAddress()))
                row = r;
        if (row == null)
        {
            row = new Row();
            row.device = device;
            mRows.add(row);
        }
        row.rssi = rssi;
        row.record = record;
        row.mode = mode;
        // Rebuilding here shows or hides a newly found device according to the search text already
        // in effect.
        mShown = select(mSearchText);
    }

    public void clearList()
    {
        mRows.clear();
        mShown = new ArrayList<Row>();
    }

    public BluetoothDevice getDevice(int position)
    {
        return mShown.get(position).device;
    }

    public int getmDeviceMode(int position)
    {
        return mShown.get(position).mode;
    }

    private List<Row> select(String text)
    {
        List<Row> shown = new ArrayList<Row>();
        String wanted = text.toLowerCase();
        for (Row r : mRows)
        {
            String name = r.device.getName();
            // An empty search shows every row, including devices with no name. Otherwise a row
            // needs a non-null name that contains the text, ignoring case, so "gar" matches
            // "RTRKSP-Garage".
            if (wanted.isEmpty() || (name != null && name.toLowerCase().contains(wanted)))
                shown.add(r);
        }
        return shown;
    }

    @Override
    public int getCount()
    {
        return mShown.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getDevice(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position in mShown, so it shifts whenever the search or the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.device_list_row, parent, false);
        Row row = mShown.get(position);
        String name = row.device.getName();
        ((TextView) view.findViewById(R.id.textViewRowName)).setText(name != null && !name.isEmpty() ? name : "Unknown device");
        ((TextView) view.findViewById(R.id.textViewRowAddress)).setText(row.device.getAddress());
        ((TextView) view.findViewById(R.id.textViewRowRssi)).setText("Signal: " + row.rssi + " dBm");
        return view;
    }

    @Override
    public Filter getFilter()
    {
        return new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results = new FilterResults();
                // The only work done here is turning a null constraint into an empty string. The
                // matching itself runs in publishResults.
                results.values = constraint == null ? "" : constraint.toString();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                mSearchText = (String) results.values;
                mShown = select(mSearchText);
                notifyDataSetChanged();
            }
        };
    }
}
