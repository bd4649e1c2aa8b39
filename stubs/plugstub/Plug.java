/*
 * Stand-in for the Bluetooth LE smart plug (a device, not rebuilt here). It advertises, serves its
 * GATT table and answers from its own state; PlugAdapterShadow, PlugDeviceShadow, PlugGattShadow
 * and PlugManagerShadow route the app's Bluetooth calls to the plugs in range.
 */
package plugstub;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.telnovel.obloblueplug.utils.BleDefinedUUIDs;
import com.telnovel.obloblueplug.utils.BleDefinedUUIDs.Characteristic;
import com.telnovel.obloblueplug.utils.BleDefinedUUIDs.Characteristics2;
import com.telnovel.obloblueplug.utils.BleDefinedUUIDs.Service;
import com.telnovel.obloblueplug.utils.BleDefinedUUIDs.Services2;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Plug
{
    /** What the plug runs: its normal firmware, the old API, or the OAD (firmware update) image. */
    public enum Kind { NORMAL, OLD_API, OAD_IMAGE }

    private static final List<Plug> IN_RANGE = new ArrayList<Plug>();
    private static final int COMPANY_ID = 0xFFFF;
    private static final int VOLTAGE = 230;
    private static final UUID CCC = Characteristic.mDescriptorUUID;
    private static final int READ = BluetoothGattCharacteristic.PROPERTY_READ;
    private static final int WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE;
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
    private static final int WRITE_NO_RESPONSE = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

    public final String address;
    public String name;
    public String revision = "0124";
    public Kind kind;
    public int rssi = -60;
    /** Load plugged in, in watts, and its power factor in thousandths. */
    public int loadWatts = 0;
    public int powerFactor = 880;

    public boolean on = false;
    public int limit = 0;
    public int timerSeconds = 0;
    public int timerAction = 0;
    public byte[] rgb = { 1, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 10, 10, 10, 3 };
    public int passkey = 123456;
    public int securityLevel = 0;
    public int samplingRate = 1;
    public long energyWattSeconds = 0;

    /** Unplugged: no advertising, no connection. */
    public boolean unplugged = false;
    /** Answers every write with GATT_FAILURE. */
    public boolean refuseWrites = false;
    /** Services its GATT table lacks, as in another firmware state. */
    public final Set<UUID> missingServices = new HashSet<UUID>();
    /** Its advertisement reaches the phone cut short by one byte. */
    public boolean truncatedAdvertisement = false;
    /** The image received over OAD; null until a whole image has come. */
    public byte[] receivedImage;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<UUID> mNotifying = new HashSet<UUID>();
    private final Set<PlugGattShadow> mClients = new HashSet<PlugGattShadow>();
    private PlugGattShadow mLink;
    private boolean mRebooting = false;
    private boolean mTicking = false;
    private long mSeconds = 0;
    private byte[] mLimitBytes = new byte[4];
    private ByteArrayOutputStream mImage;
    private byte[] mImageBuffer;
    private int mNextBlock, mBlocks;

    private Plug(String address, String name, Kind kind)
    {
        this.address = address;
        this.name = name;
        this.kind = kind;
    }

    /** Puts a plug in range of the phone. */
    public static Plug place(String address, String name, Kind kind)
    {
        Plug plug = new Plug(address, name, kind);
        IN_RANGE.add(plug);
        return plug;
    }

    public static List<Plug> inRange()
    {
        return IN_RANGE;
    }

    public static void clearAll()
    {
        IN_RANGE.clear();
    }

    public static Plug find(String address)
    {
        for (Plug p : IN_RANGE)
            if (p.address.equalsIgnoreCase(address))
                return p;
        return null;
    }

    public boolean isAdvertising()
    {
        return !unplugged && !mRebooting;
    }

    public boolean isLinked()
    {
        return mLink != null;
    }

    /** GATT clients that the phone opened to this plug and has not closed. */
    public int openClients()
    {
        int open = 0;
        for (PlugGattShadow client : mClients)
            if (!client.isClosed())
                open++;
        return open;
    }

    /** Drops the link, as a plug pulled from the socket does. */
    public void unplug()
    {
        unplugged = true;
        if (mLink != null)
            dropLink(mLink, true);
    }

    /* ----------------------------------------------------------------------------- advertising */

    /** Flags, service UUIDs, manufacturer data (normal kind only), complete local name. */
    public byte[] advertisement()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        if (kind == Kind.NORMAL)
        {
            out.write(17);
            out.write(0x07);
            writeUuid128(out, Services2.mControlService);
            out.write(4);
            out.write(0xFF);
            out.write(COMPANY_ID & 0xFF);
            out.write(COMPANY_ID >> 8);
            out.write(on ? 1 : 0);
        }
        else if (kind == Kind.OLD_API)
        {
            out.write(7);
            out.write(0x03);
            writeUuid16(out, Service.mPowerServiceUUID);
            writeUuid16(out, Service.mControlServiceUUID);
            writeUuid16(out, Service.mInfoServiceUUID);
        }
        else
        {
            out.write(3);
            out.write(0x03);
            writeUuid16(out, BleDefinedUUIDs.mOadModeUuid.getUuid());
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        byte[] record = out.toByteArray();
        return truncatedAdvertisement ? Arrays.copyOf(record, record.length - 1) : record;
    }

    private static void writeUuid16(ByteArrayOutputStream out, UUID uuid)
    {
        int value = (int) (uuid.getMostSignificantBits() >>> 32);
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }

    private static void writeUuid128(ByteArrayOutputStream out, UUID uuid)
    {
        for (int i = 0; i < 8; i++)
            out.write((int) (uuid.getLeastSignificantBits() >>> (8 * i)) & 0xFF);
        for (int i = 0; i < 8; i++)
            out.write((int) (uuid.getMostSignificantBits() >>> (8 * i)) & 0xFF);
    }

    /* ------------------------------------------------------------------------------ connection */

    void requestLink(final PlugGattShadow gatt)
    {
        mClients.add(gatt);
        if (!isAdvertising() || !IN_RANGE.contains(this))
            return;
        mHandler.postDelayed(new Runnable() {
            public void run()
            {
                if (gatt.isClosed() || !isAdvertising() || (mLink != null && mLink != gatt))
                    return;
                mLink = gatt;
                mNotifying.clear();
                gatt.linkChanged(true);
                startTicking();
            }
        }, 100);
    }

    void dropLink(final PlugGattShadow gatt, boolean report)
    {
        if (mLink != gatt)
            return;
        mLink = null;
        mNotifying.clear();
        gatt.linkChanged(false);
        if (report)
            gatt.post(new Runnable() {
                public void run()
                {
                    gatt.reportState(BluetoothGatt.STATE_DISCONNECTED);
                }
            });
    }

    /* ------------------------------------------------------------------------------ GATT table */

    List<BluetoothGattService> services()
    {
        List<BluetoothGattService> list = new ArrayList<BluetoothGattService>();
        if (kind == Kind.NORMAL)
        {
            list.add(service(Services2.mPowerService, Characteristics2.mElectricMeasurmentChar, READ | NOTIFY,
                    Characteristics2.mLimiter, READ | WRITE));
            list.add(service(Services2.mControlService, Characteristics2.mOnOff, READ | WRITE | NOTIFY,
                    Characteristics2.mDelayedSwitch, READ | WRITE, Characteristics2.mRGBConfig, READ | WRITE,
                    Characteristics2.mName, READ | WRITE, Characteristics2.mSecurity, READ | WRITE,
                    Characteristics2.mOad, WRITE));
            list.add(service(Services2.mInfo, Characteristics2.mFirmware, READ));
            list.add(service(Services2.mConsumptionService, Characteristics2.mConsumptionSum, READ));
            list.add(service(Service.mPowerServiceUUID, Characteristic.mSamplingRateUUID, WRITE));
        }
        else if (kind == Kind.OLD_API)
        {
            list.add(service(Service.mPowerServiceUUID));
            list.add(service(Service.mControlServiceUUID));
            list.add(service(Service.mInfoServiceUUID, Characteristic.mOADInit, WRITE));
        }
        else
        {
            list.add(service(Service.mOADServiceUUID, Characteristic.mCurrImgId, WRITE | NOTIFY,
                    Characteristic.mImgBlock, WRITE | WRITE_NO_RESPONSE | NOTIFY));
        }
        list.removeIf(s -> missingServices.contains(s.getUuid()));
        return list;
    }

    /** A service with (uuid, properties) pairs; each characteristic gets the 2902 descriptor. */
    private static BluetoothGattService service(UUID uuid, Object... chars)
    {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < chars.length; i += 2)
        {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) chars[i], (Integer) chars[i + 1],
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(c);
        }
        return s;
    }

    /* ------------------------------------------------------------------------------ operations */

    public byte[] read(UUID uuid)
    {
        if (uuid.equals(Characteristics2.mOnOff))
            return new byte[] { (byte) (on ? 1 : 0) };
        if (uuid.equals(Characteristics2.mElectricMeasurmentChar))
            return measurement();
        if (uuid.equals(Characteristics2.mLimiter))
            return mLimitBytes.clone();
        if (uuid.equals(Characteristics2.mDelayedSwitch))
            return new byte[] { (byte) timerSeconds, (byte) (timerSeconds >> 8), (byte) (timerSeconds >> 16), (byte) timerAction };
        if (uuid.equals(Characteristics2.mRGBConfig))
            return rgb.clone();
        if (uuid.equals(Characteristics2.mName))
            return name.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(Characteristics2.mSecurity))
            return new byte[] { (byte) passkey, (byte) (passkey >> 8), (byte) (passkey >> 16), (byte) (passkey >> 24), (byte) securityLevel };
        if (uuid.equals(Characteristics2.mFirmware))
            return revision.getBytes(StandardCharsets.US_ASCII);
        if (uuid.equals(Characteristics2.mConsumptionSum))
        {
            long wh = energyWattSeconds / 3600;
            return new byte[] { (byte) wh, (byte) (wh >> 8), (byte) (wh >> 16), (byte) (wh >> 24) };
        }
        return new byte[0];
    }

    /** Active W, reactive VAR, current in 0.01 A, voltage V, power factor in 0.001. */
    byte[] measurement()
    {
        int p = on ? loadWatts : 0;
        double apparent = p == 0 ? 0 : p * 1000.0 / powerFactor;
        int q = (int) Math.round(Math.sqrt(Math.max(0, apparent * apparent - (double) p * p)));
        int current = (int) Math.round(apparent / VOLTAGE * 100);
        int pf = p == 0 ? 0 : powerFactor;
        int[] values = { p, q, current, VOLTAGE, pf };
        byte[] out = new byte[10];
        for (int i = 0; i < values.length; i++)
        {
            out[2 * i] = (byte) values[i];
            out[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return out;
    }

    /** Applies a write; returns the GATT status the plug answers with. */
    int write(UUID uuid, byte[] v)
    {
        if (refuseWrites || v == null)
            return BluetoothGatt.GATT_FAILURE;
        if (uuid.equals(Characteristics2.mOnOff))
            switchTo(v[0] != 0);
        else if (uuid.equals(Characteristics2.mLimiter))
        {
            mLimitBytes = v.clone();
            limit = (v[0] & 0xFF) | ((v[1] & 0xFF) << 8);
            checkLimit();
        }
        else if (uuid.equals(Characteristics2.mDelayedSwitch))
        {
            if (v.length == 1 && v[0] == 0)
            {
                timerSeconds = 0;
                timerAction = 0;
            }
            else
            {
                timerSeconds = (v[0] & 0xFF) | ((v[1] & 0xFF) << 8) | ((v[2] & 0xFF) << 16);
                timerAction = v[3];
                startTicking();
            }
        }
        else if (uuid.equals(Characteristics2.mRGBConfig))
            rgb = v.clone();
        else if (uuid.equals(Characteristics2.mName))
            name = new String(v, StandardCharsets.UTF_8);
        else if (uuid.equals(Characteristics2.mSecurity))
        {
            passkey = (v[0] & 0xFF) | ((v[1] & 0xFF) << 8) | ((v[2] & 0xFF) << 16) | ((v[3] & 0xFF) << 24);
            securityLevel = v[4];
        }
        else if (uuid.equals(Characteristic.mSamplingRateUUID))
        {
            int rate = (v[0] & 0xFF) | (v.length > 1 ? (v[1] & 0xFF) << 8 : 0);
            samplingRate = Math.max(1, rate);
        }
        else if (uuid.equals(Characteristics2.mOad) || uuid.equals(Characteristic.mOADInit))
        {
            if (v[0] == 1)
                rebootIntoOad();
        }
        else if (uuid.equals(Characteristic.mCurrImgId))
            startImage(v);
        else if (uuid.equals(Characteristic.mImgBlock))
            storeBlock(v);
        return BluetoothGatt.GATT_SUCCESS;
    }

    void writeDescriptor(UUID characteristic, byte[] value)
    {
        if (value != null && value.length > 0 && value[0] != 0)
            mNotifying.add(characteristic);
        else
            mNotifying.remove(characteristic);
    }

    private void notifyApp(final UUID uuid, final byte[] value)
    {
        final PlugGattShadow link = mLink;
        if (link == null || !mNotifying.contains(uuid))
            return;
        link.post(new Runnable() {
            public void run()
            {
                if (mLink == link)
                    link.deliverNotification(uuid, value);
            }
        });
    }

    private void switchTo(boolean newState)
    {
        if (newState == on)
            return;
        on = newState;
        checkLimit();
        notifyApp(Characteristics2.mOnOff, read(Characteristics2.mOnOff));
    }

    private void checkLimit()
    {
        if (on && limit > 0 && loadWatts > limit)
        {
            on = false;
            notifyApp(Characteristics2.mOnOff, read(Characteristics2.mOnOff));
        }
    }

    /** Sets the load plugged in; a load above the limit switches the plug off. */
    public void setLoad(int watts)
    {
        loadWatts = watts;
        checkLimit();
    }

    private void rebootIntoOad()
    {
        mRebooting = true;
        kind = Kind.OAD_IMAGE;
        mHandler.post(new Runnable() {
            public void run()
            {
                if (mLink != null)
                    dropLink(mLink, true);
            }
        });
        mHandler.postDelayed(new Runnable() {
            public void run()
            {
                mRebooting = false;
            }
        }, 1000);
    }

    /* ------------------------------------------------------------------------------------- OAD */

    private void startImage(byte[] header)
    {
        int words = (header[2] & 0xFF) | ((header[3] & 0xFF) << 8);
        mBlocks = words / 4;
        mImageBuffer = new byte[mBlocks * 16];
        mNextBlock = 0;
        askForBlock();
    }

    private void storeBlock(byte[] block)
    {
        int index = (block[0] & 0xFF) | ((block[1] & 0xFF) << 8);
        if (mImageBuffer == null || index != mNextBlock || block.length < 18)
            return;
        System.arraycopy(block, 2, mImageBuffer, index * 16, 16);
        mNextBlock++;
        if (mNextBlock < mBlocks)
            askForBlock();
        else
        {
            receivedImage = mImageBuffer;
            mImageBuffer = null;
        }
    }

    /** Asks for the next block, and asks again when it has not come within a second. */
    private void askForBlock()
    {
        notifyApp(Characteristic.mImgBlock, new byte[] { (byte) mNextBlock, (byte) (mNextBlock >> 8) });
        mHandler.removeCallbacks(mAskAgain);
        mHandler.postDelayed(mAskAgain, 1000);
    }

    private final Runnable mAskAgain = new Runnable() {
        public void run()
        {
            if (mImageBuffer != null && mLink != null)
                askForBlock();
        }
    };

    /* ----------------------------------------------------------------------------------- clock */

    private void startTicking()
    {
        if (mTicking)
            return;
        mTicking = true;
        mHandler.postDelayed(mTick, 1000);
    }

    private final Runnable mTick = new Runnable() {
        public void run()
        {
            mSeconds++;
            if (on)
                energyWattSeconds += loadWatts;
            if (timerSeconds > 0 && --timerSeconds == 0)
            {
                int action = timerAction;
                timerAction = 0;
                switchTo(action == 1);
            }
            if (mNotifying.contains(Characteristics2.mElectricMeasurmentChar) && mSeconds % samplingRate == 0)
                notifyApp(Characteristics2.mElectricMeasurmentChar, measurement());
            if (mLink == null && timerSeconds == 0)
            {
                mTicking = false;
                return;
            }
            mHandler.postDelayed(this, 1000);
        }
    };
}
