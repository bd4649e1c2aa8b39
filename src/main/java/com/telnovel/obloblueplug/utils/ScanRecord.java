/*
 * Walks a BLE advertisement byte array and keeps two kinds of field: service UUIDs and
 * manufacturer-specific data. parseFromBytes steps through the length-type-value structures. It
 * sends the three UUID widths to parseServiceUuids, which checks the size and hands each entry to
 * parseUuid, and it copies manufacturer data by company id. Any structure that overruns the array
 * or has a bad size makes the whole parse return null rather than a partial result.
 */
package com.telnovel.obloblueplug.utils;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Parsed BLE advertisement: a run of length-type-value structures.
 */
public class ScanRecord
{
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    // Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    /**
     * A 16- or 32-bit UUID is shifted into the top 32 bits of this value. For example, 0x1234
     * gives msb 0x0000123400001000, that is 00001234-0000-1000-8000-00805F9B34FB.
     */
    private static final long BASE_UUID_MSB = 0x0000000000001000L;

    private final List<ParcelUuid> mServiceUuids;
    private final SparseArray<byte[]> mManufacturerSpecificData;

    private ScanRecord(List<ParcelUuid> serviceUuids, SparseArray<byte[]> manufacturerData)
    {
        mServiceUuids = serviceUuids;
        mManufacturerSpecificData = manufacturerData;
    }

    /**
     * Service UUIDs of the advertisement, or null when it has none.
     */
    public List<ParcelUuid> getmServiceUuids()
    {
        return mServiceUuids;
    }

    /**
     * Manufacturer data by company id; empty when the advertisement has none.
     */
    public SparseArray<byte[]> getmManufacturerSpecificData()
    {
        return mManufacturerSpecificData;
    }

    /**
     * Returns null when the record is null or a structure runs past the end of the record.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord)
    {
        if (scanRecord == null)
            return null;

        int pos = 0;
        List<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();
        SparseArray<byte[]> manufacturerData = new SparseArray<byte[]>();

        while (pos < scanRecord.length)
        {
            // The length byte counts the type byte plus the data, so a structure takes length + 1
            // bytes in all. Example: 03 03 34 12 has length 3, type 0x03 and two data bytes
            // holding one 16-bit UUID.
            int length = scanRecord[pos++] & 0xFF;
            // a zero length ends the significant part of the record
            if (length == 0)
                break;
            // pos now points at the type byte, so the structure's last byte is at pos + length - 1
            // and must lie inside the array.
            if (pos + length > scanRecord.length)
                return null;

            int type = scanRecord[pos] & 0xFF;
            int dataPos = pos + 1;
            int dataLength = length - 1;
            switch (type)
            {
                // Partial and complete lists are treated alike, and UUIDs from several structures
                // add up in one list.
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    if (!parseServiceUuids(scanRecord, dataPos, dataLength, 2, serviceUuids))
                        return null;
                    break;
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                    if (!parseServiceUuids(scanRecord, dataPos, dataLength, 4, serviceUuids))
                        return null;
                    break;
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    if (!parseServiceUuids(scanRecord, dataPos, dataLength, 16, serviceUuids))
                        return null;
                    break;
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    if (dataLength < 2)
                        return null;
                    // company id, little-endian, then the data
                    int companyId = ((scanRecord[dataPos + 1] & 0xFF) << 8) + (scanRecord[dataPos] & 0xFF);
                    byte[] data = new byte[dataLength - 2];
                    System.arraycopy(scanRecord, dataPos + 2, data, 0, data.length);
                    manufacturerData.put(companyId, data);
                    break;
                default:
                    break;
            }
            // Unknown types are skipped whole, since only the length is needed to reach the next
            // structure.
            pos += length;
        }

        // Callers get null when there are no UUIDs, but an empty array, never null, when there is
        // no manufacturer data.
        return new ScanRecord(serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData);
    }

    private static boolean parseServiceUuids(byte[] record, int pos, int length, int uuidLength, List<ParcelUuid> uuids)
    {
        // The data must hold a whole number of UUIDs, so 3 bytes of 16-bit UUIDs fail the parse.
        // Zero bytes pass and add nothing.
        if (length % uuidLength != 0)
            return false;
        for (int i = pos; i < pos + length; i += uuidLength)
            uuids.add(parseUuid(record, i, uuidLength));
        return true;
    }

    /**
     * 16- and 32-bit UUIDs are placed on the Bluetooth base UUID; all are little-endian on air.
     */
    private static ParcelUuid parseUuid(byte[] b, int pos, int uuidLength)
    {
        if (uuidLength == 16)
        {
            long lsb = 0, msb = 0;
            // On air the 128-bit UUID is reversed. Bytes 0-7 form the low half with byte 7 most
            // significant, and bytes 8-15 form the high half with byte 15 most significant.
            for (int i = 7; i >= 0; i--)
                lsb = (lsb << 8) | (b[pos + i] & 0xFF);
            for (int i = 15; i >= 8; i--)
                msb = (msb << 8) | (b[pos + i] & 0xFF);
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long shortUuid = 0;
        // Reads the 2 or 4 bytes little-endian, so bytes 34 12 give 0x1234.
        for (int i = uuidLength - 1; i >= 0; i--)
            shortUuid = (shortUuid << 8) | (b[pos + i] & 0xFF);
        return new ParcelUuid(new UUID(BASE_UUID_MSB + (shortUuid << 32), BASE_UUID_LSB));
    }
}
