/*
 * Keeps one process-wide registry of GATT links, one BleBluetooth per device key, held in a
 * BleLruHashMap that every method here reads or changes only while synchronized on the map itself.
 * init stores the Application and its Bluetooth adapter, which connect needs before it will start
 * a link. connect swaps in a fresh link for the key and then connects it. The MTU, notify, write
 * and read calls look the link up by the device's key and either forward to it or report "This
 * device not connect!" through the caller's callback.
 */
package com.pelbedex.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.pelbedex.ble.bluetooth.BleBluetooth;
import com.pelbedex.ble.callback.BleGattCallback;
import com.pelbedex.ble.callback.BleNotifyCallback;
import com.pelbedex.ble.callback.BleReadCallback;
import com.pelbedex.ble.callback.BleWriteCallback;
import com.pelbedex.ble.callback.PelbeDexBleMtuCallback;
import com.pelbedex.ble.data.BleDevice;
import com.pelbedex.ble.exception.BleException;
import com.pelbedex.ble.utils.BleLruHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The GATT layer: one BleBluetooth link per device key, at most DEFAULT_MAX_CONNECT_COUNT at a
 * time (the least recently used one is disconnected). init must run first, with the Application.
 */
public class BleManager {

    /**
     * Capacity handed to bleLruHashMap; it bounds how many device keys hold a link at once.
     */
    private static final int DEFAULT_MAX_CONNECT_COUNT = 7;

    private static final BleManager instance = new BleManager();

    /**
     * Both stay null until init runs with a non-null Application, so getContext and
     * getBluetoothAdapter return null before then and connect fails straight away.
     */
    private Application context;
    private BluetoothAdapter bluetoothAdapter;
    private final BleLruHashMap<String, BleBluetooth> bleLruHashMap = new BleLruHashMap<>(DEFAULT_MAX_CONNECT_COUNT);

    public static BleManager getInstance() {
        return instance;
    }

    /**
     * A null application is ignored and earlier state is kept; a null BluetoothManager leaves the
     * adapter as it was. A second call replaces the context.
     */
    public void init(Application application) {
        if (application != null) {
            context = application;
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Returns null after calling onConnectFail synchronously on the caller's thread when the
     * adapter is missing or switched off; otherwise it returns whatever BleBluetooth.connect
     * returns.
     */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            callback.onConnectFail(bleDevice, new BleException("Bluetooth not enable!"));
            return null;
        }
        BleBluetooth bleBluetooth = new BleBluetooth(bleDevice);
        synchronized (bleLruHashMap) {
            // Any earlier link for the same key is taken out of the map before it is disconnected,
            // so that link's own removal cannot drop the new one put in below.
            BleBluetooth old = bleLruHashMap.remove(bleDevice.getKey());
            if (old != null) {
                old.disconnect();
            }
            bleLruHashMap.put(bleDevice.getKey(), bleBluetooth);
        }
        // Runs outside the lock, so callbacks fired during connect do not hold bleLruHashMap.
        return bleBluetooth.connect(context, callback);
    }

    public void removeBleBluetooth(BleBluetooth bleBluetooth) {
        synchronized (bleLruHashMap) {
            String key = bleBluetooth.getDevice().getKey();
            // Identity check: a link that closes after a reconnect for its key is no longer the
            // mapped value, so the newer link stays registered.
            if (bleLruHashMap.get(key) == bleBluetooth) {
                bleLruHashMap.remove(key);
            }
        }
    }

    /**
     * A null device gives null, which the forwarding methods below turn into their "not connect"
     * failure.
     */
    private BleBluetooth getBleBluetooth(BleDevice bleDevice) {
        if (bleDevice == null) {
            return null;
        }
        synchronized (bleLruHashMap) {
            return bleLruHashMap.get(bleDevice.getKey());
        }
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        return bleBluetooth == null ? null : bleBluetooth.getBluetoothGatt();
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        BluetoothGatt gatt = getBluetoothGatt(bleDevice);
        // A new empty list when no link or GATT exists; otherwise the GATT's own list.
        return gatt == null ? new ArrayList<>() : gatt.getServices();
    }

    /**
     * service must not be null; it is not checked here.
     */
    public List<BluetoothGattCharacteristic> getBluetoothGattCharacteristics(BluetoothGattService service) {
        return service.getCharacteristics();
    }

    public void setMtu(BleDevice bleDevice, int mtu, PelbeDexBleMtuCallback callback) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth == null) {
            callback.onFailure(new BleException("This device not connect!"));
        } else {
            bleBluetooth.setMtu(mtu, callback);
        }
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth == null) {
            callback.onNotifyFailure(new BleException("This device not connect!"));
        } else {
            bleBluetooth.notify(serviceUuid, notifyUuid, callback);
        }
    }

    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth == null) {
            callback.onWriteFailure(new BleException("This device not connect!"));
        } else {
            bleBluetooth.write(serviceUuid, writeUuid, data, callback);
        }
    }

    public void read(BleDevice bleDevice, String serviceUuid, String readUuid, BleReadCallback callback) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth == null) {
            callback.onReadFailure(new BleException("This device not connect!"));
        } else {
            bleBluetooth.read(serviceUuid, readUuid, callback);
        }
    }

    /**
     * Does nothing when the key has no link; removal from the map is left to the link.
     */
    public void disconnect(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = getBleBluetooth(bleDevice);
        if (bleBluetooth != null) {
            bleBluetooth.disconnect();
        }
    }
}
