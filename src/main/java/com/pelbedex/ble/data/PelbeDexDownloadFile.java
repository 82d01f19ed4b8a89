package com.pelbedex.ble.data;

/**
 * A file to download, by its sn in the device's file list, from a byte offset (0 for the whole
 * file).
 */
public class PelbeDexDownloadFile {
    public int sn;
    public int offset;

    public PelbeDexDownloadFile(int sn, int offset) {
        this.sn = sn;
        this.offset = offset;
    }

    public int getSn() {
        return sn;
    }

    public int getOffset() {
        return offset;
    }
}
