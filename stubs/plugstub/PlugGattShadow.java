/*
 * Stand-in for the plug's side of a GATT connection: routes BluetoothGatt calls to the Plug in
 * range. Every callback is posted to the main looper, one operation at a time.
 */
package plugstub;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class PlugGattShadow extends ShadowBluetoothGatt
{
    @RealObject private BluetoothGatt mGatt;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private List<BluetoothGattService> mServices = new ArrayList<BluetoothGattService>();
    private final Set<BluetoothGattCharacteristic> mEnabled = new HashSet<BluetoothGattCharacteristic>();
    private boolean mLinked = false;
    private boolean mClosed = false;
    private boolean mBusy = false;

    private Plug plug()
    {
        return Plug.find(mGatt.getDevice().getAddress());
    }

    void post(Runnable r)
    {
        // Every GATT callback here comes on the main looper about 5 ms later, while on Android it
        // arrives on a binder thread unless a Handler was passed to connectGatt.
        mHandler.postDelayed(r, 5);
    }

    void linkChanged(boolean linked)
    {
        mLinked = linked;
        mBusy = false;
        if (linked)
            reportState(BluetoothProfile.STATE_CONNECTED);
    }

    void reportState(int state)
    {
        if (!mClosed && getGattCallback() != null)
            getGattCallback().onConnectionStateChange(mGatt, BluetoothGatt.GATT_SUCCESS, state);
    }

    @Override
    public boolean isClosed()
    {
        return mClosed;
    }

    @Override
    public boolean isConnected()
    {
        return mLinked;
    }

    @Implementation
    protected boolean connect()
    {
        mClosed = false;
        Plug plug = plug();
        if (plug != null && !mLinked)
            plug.requestLink(this);
        return true;
    }

    @Implementation
    protected void disconnect()
    {
        Plug plug = plug();
        if (plug != null && mLinked)
            plug.dropLink(this, true);
    }

    @Implementation
    protected void close()
    {
        Plug plug = plug();
        if (plug != null && mLinked)
            plug.dropLink(this, false);
        mClosed = true;
    }

    @Implementation
    protected boolean discoverServices()
    {
        final Plug plug = plug();
        if (!mLinked || plug == null)
            return false;
        post(new Runnable() {
            public void run()
            {
                if (!mLinked || mClosed)
                    return;
                mServices = plug.services();
                // Discovery here always reports GATT_SUCCESS, while on Android
                // onServicesDiscovered can carry a failure status.
                getGattCallback().onServicesDiscovered(mGatt, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    protected List<BluetoothGattService> getServices()
    {
        return new ArrayList<BluetoothGattService>(mServices);
    }

    @Implementation
    protected BluetoothGattService getService(UUID uuid)
    {
        for (BluetoothGattService s : mServices)
            if (s.getUuid().equals(uuid))
                return s;
        return null;
    }

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable)
    {
        if (enable)
            mEnabled.add(characteristic);
        else
            mEnabled.remove(characteristic);
        return true;
    }

    /** Ends the pending operation later on the main looper, while the link holds. */
    private void complete(final Runnable callback)
    {
        post(() -> {
            mBusy = false;
            if (mLinked && !mClosed)
                callback.run();
        });
    }

    private boolean startOperation(BluetoothGattCharacteristic ch, int properties)
    {
        if (!mLinked || mBusy || ch == null || ch.getService() == null || (ch.getProperties() & properties) == 0)
            return false;
        mBusy = true;
        return true;
    }

    @Implementation
    protected boolean readCharacteristic(final BluetoothGattCharacteristic ch)
    {
        if (!startOperation(ch, BluetoothGattCharacteristic.PROPERTY_READ))
            return false;
        final Plug plug = plug();
        complete(() -> {
            ch.setValue(plug.read(ch.getUuid()));
            // A read here always reports GATT_SUCCESS, while on Android onCharacteristicRead can
            // report a failed read.
            getGattCallback().onCharacteristicRead(mGatt, ch, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    protected boolean writeCharacteristic(final BluetoothGattCharacteristic ch)
    {
        if (!startOperation(ch, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE))
            return false;
        final byte[] value = ch.getValue() == null ? null : ch.getValue().clone();
        final Plug plug = plug();
        complete(() -> getGattCallback().onCharacteristicWrite(mGatt, ch, plug.write(ch.getUuid(), value)));
        return true;
    }

    @Implementation
    protected boolean writeDescriptor(final BluetoothGattDescriptor descriptor)
    {
        final BluetoothGattCharacteristic ch = descriptor.getCharacteristic();
        if (!mLinked || mBusy || ch == null || ch.getService() == null)
            return false;
        mBusy = true;
        final byte[] value = descriptor.getValue();
        final Plug plug = plug();
        complete(() -> {
            plug.writeDescriptor(ch.getUuid(), value);
            // A descriptor write here always reports GATT_SUCCESS, while on Android
            // onDescriptorWrite can carry a failure status.
            getGattCallback().onDescriptorWrite(mGatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    void deliverNotification(UUID uuid, byte[] value)
    {
        if (mClosed)
            return;
        for (BluetoothGattCharacteristic ch : mEnabled)
            if (ch.getUuid().equals(uuid) && mServices.contains(ch.getService()))
            {
                ch.setValue(value);
                getGattCallback().onCharacteristicChanged(mGatt, ch);
                return;
            }
    }
}
