/*
 * Events from fetching a device's files: the file list, data pieces tagged with whether they came
 * over BLE, Wi-Fi link states and its addresses and credentials, deletion results, the final list
 * and errors.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.data.PelbeDexFile;
import com.pelbedex.ble.exception.FilesReceiverException;

import java.util.List;

public interface PelbeDexBleFilesCallback {

    /**
     * Wi-Fi link states in the order opening, opened, connecting, connected, stopping and stopped,
     * plus cancelled.
     */
    enum WifiStatus {
        OPENING,
        OPENED,
        CONNECTING,
        CONNECTED,
        STOPPING,
        STOPPED,
        CANCELLED
    }

    /**
     * The list is null when the device reports no files.
     */
    void onFilesList(List<PelbeDexFile> filesList);

    void onFileStream(boolean isBle, int sn, int total, int index, byte[] data);

    void onWifiStatus(WifiStatus status);

    void onWifiOpened(String serverIp, int serverPort, String clientIp, int clientPort, String ssid, String password);

    void onFinished(List<PelbeDexFile> filesList);

    void onDeleteFile(boolean success, int sn, String name);

    void onException(FilesReceiverException exception);
}
