/*
 * Keeps the Android device handle together with scan data. The scan fields are optional: the
 * one-argument constructor leaves scanRecord null and rssi and timestampNanos zero. The Parcel
 * constructor and writeToParcel move the four fields in the same order, and the getters tolerate a
 * null device.
 */
package com.pelbedex.ble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Bluetooth device as one scan saw it: its advertising record, signal strength and time.
 */
public class BleDevice implements Parcelable {

    /**
     * Rebuilds a BleDevice through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<BleDevice> CREATOR = new Parcelable.Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel source) {
            return new BleDevice(source);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    public BluetoothDevice device;
    public byte[] scanRecord;
    public int rssi;
    public long timestampNanos;

    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestampNanos = timestampNanos;
    }

    /**
     * Must read device, scanRecord, rssi and timestampNanos in exactly the order writeToParcel
     * writes them; changing one side means changing the other.
     */
    protected BleDevice(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        scanRecord = in.createByteArray();
        rssi = in.readInt();
        timestampNanos = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeByteArray(scanRecord);
        dest.writeInt(rssi);
        dest.writeLong(timestampNanos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        // Null when there is no device handle.
        return device != null ? device.getName() : null;
    }

    public String getMac() {
        return device != null ? device.getAddress() : null;
    }

    /**
     * The device is known by its MAC address.
     */
    public String getDeviceId() {
        return getMac();
    }

    public String getAddress() {
        return getMac();
    }

    /**
     * Name and address concatenated. A null name becomes the text "null" in front of the address;
     * with no device handle the key is empty.
     */
    public String getKey() {
        return device != null ? device.getName() + device.getAddress() : "";
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    public long getTimestampNanos() {
        return timestampNanos;
    }
}
