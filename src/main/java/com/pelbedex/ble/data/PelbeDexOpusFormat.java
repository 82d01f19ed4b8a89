/*
 * Describes an Opus stream format with immutable values. convert unpacks them from a bit-packed
 * long and derives the frame and packet sizes, while the two string methods only format the
 * fields.
 */
package com.pelbedex.ble.data;

public class PelbeDexOpusFormat {
    /**
     * All fields are final and set once by the constructor, which stores its arguments without
     * checking them.
     */
    public final int sampleRate;
    public final int channels;
    public final int frameMsX2;
    public final int bitrate;
    public final int frameSize;
    public final int packetSize;

    public PelbeDexOpusFormat(int sampleRate, int channels, int frameMsX2, int bitrate, int frameSize, int packetSize) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.frameMsX2 = frameMsX2;
        this.bitrate = bitrate;
        this.frameSize = frameSize;
        this.packetSize = packetSize;
    }

    /**
     * Bit layout: sampleRate in kHz at bits 26 to 31, channels at 23 to 25, frameMsX2 at 16 to 22
     * and bitrate in kbps at 6 to 15. Bits 0 to 5 and all bits above 31 are ignored. For example,
     * 16 << 26 | 1 << 23 | 40 << 16 | 32 << 6 gives 16000 Hz, 1 channel, frameMsX2 40 and 32000
     * bps.
     */
    public static PelbeDexOpusFormat convert(long data) {

        int sampleRate = (int) (data >>> 26 & 0x003F);
        int frameMsX2 = (int) (data >>> 16 & 0x007F);
        int bitrate = (int) (data >>> 6 & 0x03FF);

        // computed from the raw kHz / kbps values
        int frameSize = sampleRate * frameMsX2 / 2;

        // Example: 16 kHz with frameMsX2 = 40 (20 ms) at 32 kbps gives frameSize 16 * 40 / 2 = 320
        // samples and packetSize 32 * 40 / 2 / 8 = 80 bytes; the division by 8 comes last, so 20
        // kbps gives 50 bytes.
        int packetSize = bitrate * frameMsX2 / 2 / 8;

        // Scaling to Hz and bps must stay after the size calculations. Done earlier, frameSize and
        // packetSize would come out 1000 times too large.
        sampleRate *= 1000;
        bitrate *= 1000;

        int channels = (int) (data >>> 23 & 0x0007);

        return new PelbeDexOpusFormat(
                sampleRate,
                channels,
                frameMsX2,
                bitrate,
                frameSize,
                packetSize);
    }

    public int getBitrate() {
        return bitrate;
    }

    public int getChannels() {
        return channels;
    }

    public int getFrameMsX2() {
        return frameMsX2;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public String toString() {
        return "OpusFormat{" +
                "sampleRate=" + getSampleRate() +
                ", channels=" + getChannels() +
                ", frameMsX2=" + getFrameMsX2() +
                ", bitrate=" + getBitrate() +
                ", frameSize=" + getFrameSize() +
                ", packetSize=" + getPacketSize() +
                '}';
    }

    /**
     * Leaves out frameMsX2 and bitrate, which toString includes.
     */
    public String toSimpleString() {
        return "OpusFormat{" +
                "sampleRate=" + getSampleRate() +
                ", channels=" + getChannels() +
                ", frameSize=" + getFrameSize() +
                ", packetSize=" + getPacketSize() +
                '}';
    }
}
