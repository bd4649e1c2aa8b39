/*
 * Stand-in for the phone's Bluetooth radio while scanning: every plug in range delivers its
 * advertisement to the scan callbacks, again and again, until the scan stops.
 */
package plugstub;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class PlugAdapterShadow extends ShadowBluetoothAdapter
{
    private static final long ADVERTISING_INTERVAL = 300;

    @RealObject private BluetoothAdapter mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAdvertising = false;

    @Implementation
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback)
    {
        boolean started = super.startLeScan(serviceUuids, callback);
        if (started && !mAdvertising)
        {
            mAdvertising = true;
            mHandler.postDelayed(mAdvertise, 100);
        }
        return started;
    }

    private final Runnable mAdvertise = new Runnable() {
        public void run()
        {
            if (getLeScanCallbacks().isEmpty() || !mAdapter.isEnabled())
            {
                mAdvertising = false;
                return;
            }
            for (Plug plug : new ArrayList<Plug>(Plug.inRange()))
            {
                if (!plug.isAdvertising())
                    continue;
                for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(getLeScanCallbacks()))
                    cb.onLeScan(mAdapter.getRemoteDevice(plug.address), plug.rssi, plug.advertisement());
            }
            // Each advertising plug reaches every scan callback once per 300 ms pass on the main
            // looper, while on a phone a report follows each advertisement the radio receives.
            mHandler.postDelayed(this, ADVERTISING_INTERVAL);
        }
    };
}
