/*
 * Acts as a singleton front for scanning, connecting and per-device commands. scan drives the
 * adapter's LE scanner, keeps only the records that PelbeDexBleDevice.convertDevice accepts, and
 * removes duplicates by MAC. It ends through cancelScan, either on a timeout posted to the main
 * looper or on a scan failure. connect creates a PelbeDexBleBluetooth, registers it as connecting
 * in the controller, and starts it. Each command method finds the connected link through the
 * controller by device key and forwards to it. init delegates to BleManager, whose adapter scan
 * needs.
 */
package com.pelbedex.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.pelbedex.ble.bluetooth.PelbeDexBleBluetooth;
import com.pelbedex.ble.callback.PelbeDexBleCallback;
import com.pelbedex.ble.callback.PelbeDexBleChildCallback;
import com.pelbedex.ble.callback.PelbeDexBleConnectCallback;
import com.pelbedex.ble.callback.PelbeDexBleFilesCallback;
import com.pelbedex.ble.callback.PelbeDexBleOTACallback;
import com.pelbedex.ble.callback.PelbeDexBleScanCallback;
import com.pelbedex.ble.callback.PelbeDexNetworkCallback;
import com.pelbedex.ble.data.BleDevice;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.data.PelbeDexDownloadFile;
import com.pelbedex.ble.utils.BleLog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point of the SDK: scanning, connecting, and the commands of each connected device. A
 * command for a device that is not connected is dropped with a log line.
 */
public class PelbeDexBleManager {

    /**
     * Milliseconds; used as the postDelayed delay that ends each scan.
     */
    public static final long SCAN_TIMEOUT = 10000;

    private static final PelbeDexBleManager instance = new PelbeDexBleManager();

    private final PelbeDexBleBluetoothController controller = new PelbeDexBleBluetoothController();
    /**
     * Bound to the main looper, so a scan that times out finishes, and calls onScanFinished, on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private ScanCallback leScanCallback;
    /**
     * Non-null exactly while a scan runs; scan refuses to start and cancelScan does nothing
     * otherwise.
     */
    private PelbeDexBleScanCallback scanCallback;
    private final List<PelbeDexBleDevice> scanResults = new ArrayList<>();
    /**
     * One Runnable instance, so removeCallbacks in cancelScan can find the posted timeout.
     */
    private final Runnable scanTimeout = this::cancelScan;

    /**
     * The connecting and connected links. Connected ones, child links included, are found by the
     * device's key.
     */
    public static class PelbeDexBleBluetoothController {
        /**
         * Duplicates by equals are not added; the list is separate from bleMap, so a link waiting
         * here is not reported by isConnected.
         */
        private final List<PelbeDexBleBluetooth> connectingList = new ArrayList<>();
        /**
         * Keyed by getDeviceKey, while lookups use the device's getKey, so the two must agree for
         * a link to be found; a put for the same key replaces the earlier link.
         */
        private final Map<String, PelbeDexBleBluetooth> bleMap = new LinkedHashMap<>();

        public synchronized void addConnectingBle(PelbeDexBleBluetooth bluetooth) {
            if (bluetooth != null && !connectingList.contains(bluetooth)) {
                connectingList.add(bluetooth);
            }
        }

        public synchronized void removeConnectingBle(PelbeDexBleBluetooth bluetooth) {
            connectingList.remove(bluetooth);
        }

        public synchronized void addBleBluetooth(PelbeDexBleBluetooth bluetooth) {
            if (bluetooth != null) {
                bleMap.put(bluetooth.getDeviceKey(), bluetooth);
            }
        }

        public synchronized void removeBleBluetooth(PelbeDexBleBluetooth bluetooth) {
            // Removes only if this exact link is still the one mapped, so a stale link cannot
            // unregister a newer link for the same device.
            if (bluetooth != null && bleMap.get(bluetooth.getDeviceKey()) == bluetooth) {
                bleMap.remove(bluetooth.getDeviceKey());
            }
        }

        public synchronized PelbeDexBleBluetooth getBleBluetooth(PelbeDexBleDevice device) {
            return device == null ? null : bleMap.get(device.getKey());
        }
    }

    public static PelbeDexBleManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        BleManager.getInstance().init(application);
    }

    /**
     * The SDK's version is the newest device protocol it speaks.
     */
    public String getVersion() {
        // The decimal text of PROTOCOL_VERSION_24.
        return String.valueOf(PelbeDexBleDevice.PROTOCOL_VERSION_24);
    }

    public PelbeDexBleBluetoothController getPelbeDexBleBluetoothController() {
        return controller;
    }

    /**
     * Scans for SCAN_TIMEOUT ms, or until cancelScan. Each device whose advertising record
     * convertDevice accepts is reported once, by its MAC address.
     */
    public void scan(PelbeDexBleScanCallback callback) {
        BluetoothAdapter adapter = BleManager.getInstance().getBluetoothAdapter();
        BluetoothLeScanner leScanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        // Fails with onScanStarted(false) when there is no adapter, it is off, it gives no LE
        // scanner, or a scan is already running; a running scan is left untouched.
        if (leScanner == null || scanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        scanner = leScanner;
        scanCallback = callback;
        scanResults.clear();
        // A fresh ScanCallback for each scan; onScanned compares it by identity to drop results
        // that arrive late from an earlier scan's callback.
        leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onScanned(this, result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                BleLog.w("scan failed: " + errorCode);
                cancelScan();
            }
        };
        // The caller hears onScanStarted(true) and the timeout is posted before startScan, so a
        // scan that fails at once still ends through cancelScan with onScanFinished.
        callback.onScanStarted(true);
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT);
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), leScanCallback);
    }

    private void onScanned(ScanCallback from, ScanResult result) {
        if (from != leScanCallback) {
            return;
        }
        // A result without a scan record passes null bytes on to BleDevice.
        BleDevice bleDevice = new BleDevice(result.getDevice(), result.getRssi(),
                result.getScanRecord() != null ? result.getScanRecord().getBytes() : null, result.getTimestampNanos());
        PelbeDexBleDevice device = PelbeDexBleDevice.convertDevice(bleDevice);
        // Rejected records are not remembered, so convertDevice checks each of their
        // advertisements again.
        if (device == null) {
            return;
        }
        // Linear search by MAC: only the first accepted result for a device is reported, and later
        // RSSI changes are not.
        for (PelbeDexBleDevice found : scanResults) {
            if (found.getMac().equals(device.getMac())) {
                return;
            }
        }
        scanResults.add(device);
        scanCallback.onScanning(device);
    }

    /**
     * Ends a running scan, which reports onScanFinished with every device found.
     */
    public void cancelScan() {
        // Removed first, so a manual cancel cannot fire the timeout later; with no scan running,
        // nothing else happens.
        handler.removeCallbacks(scanTimeout);
        PelbeDexBleScanCallback callback = scanCallback;
        if (callback == null) {
            return;
        }
        try {
            // A failure from stopScan is only logged, so the state below is still reset and the
            // callback still finishes.
            scanner.stopScan(leScanCallback);
        } catch (RuntimeException e) {
            BleLog.e("stop scan", e);
        }
        // Cleared before onScanFinished, so the callback may start a new scan. It receives a copy,
        // which the clear below does not empty.
        scanCallback = null;
        leScanCallback = null;
        List<PelbeDexBleDevice> results = new ArrayList<>(scanResults);
        scanResults.clear();
        callback.onScanFinished(results);
    }

    /**
     * Connects the device; once it is prepared the app key is sent for the device's licence check.
     */
    public PelbeDexBleBluetooth connect(PelbeDexBleDevice device, String appKey, PelbeDexBleCallback callback,
                                       PelbeDexBleConnectCallback connectCallback) {
        // A new link on each call; it goes into the connecting list before connect so it is
        // tracked even if connect reports synchronously. appKey goes with it for the licence
        // check.
        PelbeDexBleBluetooth bluetooth = new PelbeDexBleBluetooth(device, appKey, callback);
        controller.addConnectingBle(bluetooth);
        bluetooth.connect(device, connectCallback);
        return bluetooth;
    }

    public void disconnect(PelbeDexBleDevice device) {
        // PelbeDexBleDevice is passed as a BleDevice, so the link closed is the one BleManager
        // holds for the same key.
        BleManager.getInstance().disconnect(device);
    }

    public boolean isConnected(PelbeDexBleDevice device) {
        return controller.getBleBluetooth(device) != null;
    }

    /**
     * Null, with a warning logged, for a device missing from bleMap; each command below then does
     * nothing and calls no callback.
     */
    private PelbeDexBleBluetooth getBluetooth(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = controller.getBleBluetooth(device);
        if (bluetooth == null) {
            BleLog.w("device is not connected!");
        }
        return bluetooth;
    }

    public void setFilesCallback(PelbeDexBleDevice device, PelbeDexBleFilesCallback callback) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.setFilesCallback(callback);
        }
    }

    public void setChildCallback(PelbeDexBleDevice device, PelbeDexBleChildCallback callback) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.setChildCallback(callback);
        }
    }

    public void setNetworkCallback(PelbeDexBleDevice device, PelbeDexNetworkCallback callback) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.setNetworkCallback(callback);
        }
    }

    public void setActive(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.setActive();
        }
    }

    public void queryBattery(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.queryBattery();
        }
    }

    public void queryVersion(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.queryVersion();
        }
    }

    public void queryCall(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.queryCall();
        }
    }

    public void queryEdr(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.queryEdr();
        }
    }

    public void querySwitch(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.querySwitch();
        }
    }

    public void queryChargeStatus(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.queryChargeStatus();
        }
    }

    public void queryEarPhoneBleStatus(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.queryEarPhoneBleStatus();
        }
    }

    public void readDeviceInfo(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.readDeviceInfo();
        }
    }

    public void record(PelbeDexBleDevice device, int sceneMode, int audioMode, int recordMode) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.record(sceneMode, audioMode, recordMode);
        }
    }

    public void flashNote(PelbeDexBleDevice device, int active) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.flashNote(active);
        }
    }

    public void recordMark(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.recordMark();
        }
    }

    public void queryDeviceStorage(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.queryDeviceStorage();
        }
    }

    public void formatDeviceStorage(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.formatDeviceStorage();
        }
    }

    /**
     * Forwards bound unchanged; unboundDevice below is a separate command with its own flags.
     */
    public void boundDevice(PelbeDexBleDevice device, boolean bound) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.boundDevice(bound);
        }
    }

    public void unboundDevice(PelbeDexBleDevice device, boolean allDevices, boolean child) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.unboundDevice(allDevices, child);
        }
    }

    public void getFilesList(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.getFilesList();
        }
    }

    public void deleteRecordFile(PelbeDexBleDevice device, int sn, String fileName) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.deleteRecordFile(sn, fileName);
        }
    }

    /**
     * The list, delete flag and Wi-Fi choice go to the link unchecked; progress is reported
     * through that link's callbacks.
     */
    public void downloadRecordFiles(PelbeDexBleDevice device, List<PelbeDexDownloadFile> downloadFiles, boolean delete, boolean useWifi) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.downloadRecordFiles(downloadFiles, delete, useWifi);
        }
    }

    public void stopDownloadFiles(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.stopDownloadFiles();
        }
    }

    public void switchWifi(PelbeDexBleDevice device, boolean open, boolean autoConnect) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.switchWifi(open, autoConnect);
        }
    }

    /**
     * For a phone that joined the device's Wi-Fi itself: the addresses are those of onWifiOpened.
     */
    public boolean onConnectedWifi(PelbeDexBleDevice device, Network network, String serverIp, int serverPort, String clientIp, int clientPort) {
        // False when the device is not connected; otherwise the link's own answer.
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        return bluetooth != null && bluetooth.onConnectedWifi(network, serverIp, serverPort, clientIp, clientPort);
    }

    /**
     * One overload takes ignoredCheck and the other a version string; in both, callback gets no
     * call when the device is not connected.
     */
    public void otaUpdate(PelbeDexBleDevice device, File file, boolean ignoredCheck, int operation, PelbeDexBleOTACallback callback) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.otaUpdate(file, ignoredCheck, operation, callback);
        }
    }

    public void otaUpdate(PelbeDexBleDevice device, File file, String version, int operation, PelbeDexBleOTACallback callback) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.otaUpdate(file, version, operation, callback);
        }
    }

    public void stopOtaUpdate(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth bluetooth = getBluetooth(device);
        if (bluetooth != null) {
            bluetooth.stopOtaUpdate();
        }
    }
}
