/*
 * Robolectric tests for small utilities: ScanRecord.parseFromBytes turning raw advertisement bytes
 * into service UUIDs and manufacturer data, null on malformed input, plus a check that two UUID
 * constants differ and InputFilterMinMax's keystroke decisions. Each advertising structure is a
 * length byte covering the type byte and data, followed by those bytes.
 */
package com.telnovel.obloblueplug.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.ParcelUuid;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
    private static byte[] bytes(int... values)
    {
        // Each int is cut to its low 8 bits, so values such as 0xF0 can be written without casts.
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void samplingRateHasItsOwnCharacteristic()
    {
        assertNotEquals(BleDefinedUUIDs.Characteristic.mSetNotificationUUID, BleDefinedUUIDs.Characteristic.mSamplingRateUUID);
    }

    @Test
    public void sixteenBitUuidsSitOnTheBaseUuid()
    {
        // flags, then 0xFFF0 and 0xAA10 as complete 16-bit UUIDs
        ScanRecord r = ScanRecord.parseFromBytes(bytes(2, 0x01, 0x06, 5, 0x03, 0xF0, 0xFF, 0x10, 0xAA));
        assertEquals(Arrays.asList(BleDefinedUUIDs.mOadModeUuid, new ParcelUuid(BleDefinedUUIDs.Service.mPowerServiceUUID)), r.getmServiceUuids());
        assertEquals(0, r.getmManufacturerSpecificData().size());
    }

    @Test
    public void oneHundredTwentyEightBitUuidAndManufacturerData()
    {
        UUID uuid = BleDefinedUUIDs.Services2.mControlService;
        // 25 bytes hold an 18-byte structure for the 128-bit UUID (length 17, type 0x07, 16 bytes)
        // and a 7-byte manufacturer structure.
        byte[] record = new byte[25];
        record[0] = 17;
        record[1] = 0x07;
        for (int i = 0; i < 8; i++)
        {
            // The UUID is written little-endian, with the least significant half first and its
            // lowest byte first, the same way Plug.writeUuid128 writes it.
            record[2 + i] = (byte) (uuid.getLeastSignificantBits() >>> (8 * i));
            record[10 + i] = (byte) (uuid.getMostSignificantBits() >>> (8 * i));
        }
        // Length 6, type 0xFF, company id 0x000D in little-endian order, then payload 1, 2, 3; the
        // parser keys the payload by that id.
        System.arraycopy(bytes(6, 0xFF, 0x0D, 0x00, 1, 2, 3), 0, record, 18, 7);
        ScanRecord r = ScanRecord.parseFromBytes(record);
        assertEquals(Arrays.asList(new ParcelUuid(uuid)), r.getmServiceUuids());
        assertEquals(1, r.getmManufacturerSpecificData().size());
        assertArrayEquals(bytes(1, 2, 3), r.getmManufacturerSpecificData().get(0x000D));
    }

    @Test
    public void recordWithoutUuidsAndMalformedRecords()
    {
        // a name only, then zero padding as a controller sends it
        ScanRecord r = ScanRecord.parseFromBytes(bytes(3, 0x09, 'A', 'B', 0, 0, 0));
        // With no UUID structure the list is null, not empty, while the manufacturer map is empty.
        assertNull(r.getmServiceUuids());
        assertEquals(0, r.getmManufacturerSpecificData().size());
        // a structure running past the end, and a 16-bit list with an odd byte
        assertNull(ScanRecord.parseFromBytes(bytes(2, 0x01, 0x06, 9, 0x03, 0xF0)));
        // Length 4 gives type 0x03 and three data bytes, which cannot be split into 16-bit UUIDs.
        assertNull(ScanRecord.parseFromBytes(bytes(4, 0x03, 0xF0, 0xFF, 0x10)));
        assertNull(ScanRecord.parseFromBytes(null));
    }

    @Test
    public void limitFilterBoundsWhileTyping()
    {
        InputFilterMinMax filter = new InputFilterMinMax("1", "3500");
        SpannableStringBuilder typed = new SpannableStringBuilder("350");
        // Under Android's InputFilter contract, null keeps the typed text and "" drops it. Here
        // "350" plus "0" makes 3500, which is still inside the range.
        assertEquals(null, filter.filter("0", 0, 1, typed, 3, 3));
        // "3501" is above 3500, so the keystroke is dropped.
        assertEquals("", filter.filter("1", 0, 1, typed, 3, 3));
        // A lone "0" is below the minimum of 1 and is rejected.
        assertEquals("", filter.filter("0", 0, 1, new SpannableStringBuilder(""), 0, 0));
        assertEquals("", filter.filter("-", 0, 1, new SpannableStringBuilder(""), 0, 0));
        // deleting down to an empty field is allowed
        assertEquals(null, filter.filter("", 0, 0, new SpannableStringBuilder("7"), 0, 1));
    }
}
