package com.pelbedex.ble.bluetooth;

import com.pelbedex.ble.data.PelbeDexBleDevice;

/**
 * A child device reached through its parent's link: commands are wrapped as
 * "*APP#child#<...>#" and written by the parent, and they wait for replies acknowledged under
 * "<type>#child".
 */
public class PelbeDexBleChildBluetooth extends PelbeDexBleBluetooth {

    private final PelbeDexBleBluetooth parentBluetooth;

    public PelbeDexBleChildBluetooth(PelbeDexBleDevice device, PelbeDexBleBluetooth parentBluetooth) {
        super(device, parentBluetooth);
        this.parentBluetooth = parentBluetooth;
    }

    public PelbeDexBleBluetooth getParentBluetooth() {
        return parentBluetooth;
    }

    @Override
    public void writeBytes(byte[] bytes) {
        parentBluetooth.writeBytes(wrapChildData(bytes));
    }

    @Override
    public void sendCommand(String type, byte[] bytes, boolean ack, int timeout) {
        super.sendCommand(type + "#child", bytes, ack, timeout);
    }
}
