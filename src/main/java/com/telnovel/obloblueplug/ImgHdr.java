/*
 * Holds image header fields as plain package-visible values, without methods.
 */
package com.telnovel.obloblueplug;

public class ImgHdr {
    // Img header
    byte uid[] = new byte[4];
    short  ver;
    short  len;
    Character  imgType;
    int   fileSize;
}
