/*
 * Holds byte, block and elapsed-time counters that reset zeroes while recomputing the block total
 * from len.
 */
package com.telnovel.obloblueplug.utils;

public class ProgInfo
{
    public int iBytes           = 0;
    public short iBlocks        = 0;
    public short nBlocks        = 0;
    public int iTimeElapsed     = 0;
    public short  len           = 0;

    /**
     * Leaves len untouched, so set it first; len 10 gives 2 blocks.
     */
    public void reset()
    {
        iBytes = 0;
        iBlocks = 0 ;
        iTimeElapsed = 0;
        // block count derived from the image length
        nBlocks = (short) (len / 4);
    }
}
