package com.pelbedex.ble.callback;

import com.pelbedex.ble.data.ErrorType;

/**
 * Events of a child device relayed through its parent. The parent's link reports streams,
 * failures and readiness, so those are empty here.
 */
public abstract class PelbeDexBleChildCallback extends PelbeDexBleCallback {

    public abstract void onConnectedStatus(boolean connected, boolean authed, String category);

    @Override
    public void onStream(byte[] data, int index, int length) {
    }

    @Override
    public void onCommandFailed(String cmd) {
    }

    @Override
    public void onBlePrepared() {
    }

    @Override
    public void onBleFailed(ErrorType error) {
    }
}
