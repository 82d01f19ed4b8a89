package com.pelbedex.ble.exception;

/**
 * A failure of the Bluetooth layer (connect, MTU, notify, read or write), with its description.
 */
public class BleException extends Exception {

    public BleException(String description) {
        super(description);
    }

    public String getDescription() {
        return getMessage();
    }

    @Override
    public String toString() {
        return "BleException{description='" + getDescription() + "'}";
    }
}
