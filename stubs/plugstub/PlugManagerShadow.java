/*
 * Stand-in for the phone's list of GATT links: the plugs that hold a link to the app.
 */
package plugstub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.util.ArrayList;
import java.util.List;

@Implements(BluetoothManager.class)
public class PlugManagerShadow extends ShadowBluetoothManager
{
    @Implementation
    protected List<BluetoothDevice> getDevicesMatchingConnectionStates(int profile, int[] states)
    {
        // The profile argument is ignored here, while Android throws IllegalArgumentException
        // unless it is GATT or GATT_SERVER.
        List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        for (Plug plug : Plug.inRange())
        {
            int state = plug.isLinked() ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
            for (int s : states)
                if (s == state)
                    devices.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(plug.address));
        }
        return devices;
    }
}
