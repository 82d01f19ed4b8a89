package com.pelbedex.wifi;

import android.content.Context;
import android.net.Network;

/**
 * Joins the device's Wi-Fi access point. Only its declaration is here so far: joining is not
 * done yet, so every join reports onFailure.
 */
public class WifiConnector {

    public interface WifiConnectCallback {
        void onSuccess(Network network);

        void onBroadCastSuccess();

        void onFailure();
    }

    public enum WifiCapability {
        WIFI_CIPHER_WPA
    }

    public final Context context;
    public final WifiConnectCallback callback;

    public WifiConnector(Context context, WifiConnectCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void connectWifi(String ssid, String password, WifiCapability capability, boolean first) {
        callback.onFailure();
    }

    public void disConnectWifi(String ssid) {
    }

    public void unregisterReceiver() {
    }
}
