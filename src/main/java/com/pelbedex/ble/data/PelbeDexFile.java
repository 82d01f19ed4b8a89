/*
 * Holds the metadata of one recorded file as plain mutable fields with getters and setters and no
 * logic of its own. The fields are sn, name, size, scene, frame size, start and end time, CRC,
 * Opus format, transfer status and record marks.
 */
package com.pelbedex.ble.data;

public class PelbeDexFile {
    public int sn;
    public String name;
    public int size;
    public int scene;
    public int frameSize;
    public long startTime;
    public long endTime;
    public long crc;
    /**
     * Stays null until setOpusFormat is called. Its frameSize is separate from this class's
     * frameSize field, and nothing here keeps the two in step.
     */
    public PelbeDexOpusFormat opusFormat;
    public int transferStatus;
    /**
     * The getter and the setter hand over the array itself, so a change made through either
     * reference is seen by both.
     */
    public int[] recordMarks;

    public int getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }
    public PelbeDexOpusFormat getOpusFormat() {
        return opusFormat;
    }

    public void setOpusFormat(PelbeDexOpusFormat opusFormat) {
        this.opusFormat = opusFormat;
    }

    public int getSn() {
        return sn;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public int getScene() {
        return scene;
    }

    public int getTransferStatus() {
        return transferStatus;
    }

    public int[] getRecordMarks() {
        return recordMarks;
    }

    public void setRecordMarks(int[] recordMarks) {
        this.recordMarks = recordMarks;
    }

    public void setTransferStatus(int transferStatus) {
        this.transferStatus = transferStatus;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

}
