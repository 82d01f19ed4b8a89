package com.pelbedex.ble.task;

/**
 * One queued command. The reply that acknowledges it is named by type. With retries above 0 the
 * command waits timeout ms for that reply and is sent again up to retries times; with 0 it is
 * sent once and not waited for.
 */
public abstract class BleCommandTask {
    public final String type;
    public final byte[] data;
    public final int retries;
    public final int timeout;

    public BleCommandTask(String type, byte[] data, int retries, int timeout) {
        this.type = type;
        this.data = data;
        this.retries = retries;
        this.timeout = timeout;
    }

    public abstract void executeCommand();
}
