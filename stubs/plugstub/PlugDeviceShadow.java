/*
 * Stand-in for a scanned plug as a BluetoothDevice: its name is the plug's, and connectGatt links
 * to the Plug in range (PlugGattShadow).
 */
package plugstub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothDevice.class)
public class PlugDeviceShadow extends ShadowBluetoothDevice
{
    @RealObject private BluetoothDevice mDevice;

    @Implementation
    protected String getName()
    {
        Plug plug = Plug.find(mDevice.getAddress());
        return plug != null ? plug.name : super.getName();
    }

    @Implementation
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback)
    {
        // The autoConnect argument is ignored and the link is asked for at once, while on Android
        // true makes the connection wait until the device is available.
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(mDevice);
        PlugGattShadow shadow = Shadow.extract(gatt);
        shadow.setGattCallback(callback);
        shadow.connect();
        return gatt;
    }
}
