/*
 * Seven abstract reply handlers, each receiving the reply's status as its first argument. A
 * subclass must implement all of them.
 */
package com.pelbedex.ble.callback;

/**
 * Replies of a device with network ability (20). A status is true when the device reports 0.
 */
public abstract class PelbeDexNetworkCallback {

    public abstract void onSwitchNetwork(boolean status, boolean enabled);

    public abstract void onNetworkState(boolean status, boolean enabled, int state, int rssi);

    public abstract void onNetworkInfo(boolean status, String model, String imei, String imsi, String iccid);

    public abstract void onSwitchNetworkServer(boolean status, int region, int type);

    public abstract void onNetworkServerInterval(boolean status, int interval);

    /**
     * Receives interval, region, type and URL together in one call.
     */
    public abstract void onNetworkServerInfo(boolean status, int interval, int region, int type, String url);

    public abstract void onNetworkServerURL(boolean status, int region, int type, String url);
}
