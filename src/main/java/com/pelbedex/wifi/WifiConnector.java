package com.pelbedex.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import com.pelbedex.ble.utils.BleLog;

/**
 * Joins the device's WPA access point through Android's network request API (Android 10 and
 * later). The Network comes to onSuccess on the system's callback thread, not the main thread,
 * so WifiClient may open its sockets there; a refused or timed-out join reports onFailure.
 */
public class WifiConnector {

    public static final int CONNECT_TIMEOUT_MS = 30000;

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
    public ConnectivityManager.NetworkCallback networkCallback;

    public WifiConnector(Context context, WifiConnectCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void connectWifi(String ssid, String password, WifiCapability capability, boolean first) {
        // An earlier request is released first, so a reconnect asks for the network anew.
        disConnectWifi(ssid);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            BleLog.w("wifi join needs Android 10 or later");
            callback.onFailure();
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(ssid).setWpa2Passphrase(password).build())
                .build();
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                BleLog.pi("wifi joined : " + ssid);
                callback.onSuccess(network);
            }

            @Override
            public void onUnavailable() {
                BleLog.w("wifi join failed : " + ssid);
                callback.onFailure();
            }
        };
        connectivityManager.requestNetwork(request, networkCallback, CONNECT_TIMEOUT_MS);
    }

    /**
     * Releasing the request leaves the access point. The ssid may already be null here, as
     * WifiClient.stop clears it before its delayed call.
     */
    public void disConnectWifi(String ssid) {
        if (networkCallback != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException e) {
                BleLog.w("wifi request already released");
            }
            networkCallback = null;
        }
    }

    /**
     * The network request route registers no broadcast receiver: its callback goes with
     * disConnectWifi.
     */
    public void unregisterReceiver() {
    }
}
