package com.pelbedex.ble.callback;

import com.pelbedex.ble.data.PelbeDexBleDevice;

import java.util.List;

/**
 * Scan events: onScanning once for each device found, onScanFinished with all of them.
 */
public interface PelbeDexBleScanCallback {

    void onScanStarted(boolean success);

    void onScanning(PelbeDexBleDevice bleDevice);

    void onScanFinished(List<PelbeDexBleDevice> scanResultList);
}
