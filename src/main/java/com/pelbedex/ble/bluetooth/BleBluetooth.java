/*
 * Holds the state of one device link and the callbacks waiting on it, and keeps them consistent
 * between the public calls and the GATT events. A connect goes through connectGatt, then service
 * discovery on the first connected event, and is reported as success only when discovery succeeds,
 * which is also when connected becomes true. Whether the link was ever connected decides whether a
 * later drop is reported as a disconnect or as a failed connect. close() resets the queue, notify
 * table and connected flag. Notify, read and MTU requests each park their callback in a field
 * before asking the stack, and the matching event takes it back out.
 */
package com.pelbedex.ble.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelbedex.ble.BleManager;
import com.pelbedex.ble.callback.BleGattCallback;
import com.pelbedex.ble.callback.BleNotifyCallback;
import com.pelbedex.ble.callback.BleReadCallback;
import com.pelbedex.ble.callback.BleWriteCallback;
import com.pelbedex.ble.callback.PelbeDexBleMtuCallback;
import com.pelbedex.ble.data.BleDevice;
import com.pelbedex.ble.exception.BleException;
import com.pelbedex.ble.utils.BleLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * One GATT link. Every event of the link is handed to the main thread, where the callbacks run.
 * Writes are queued and sent one packet at a time: a payload longer than a packet (MTU - 3 bytes)
 * is split, and the next packet goes out when the previous one is written.
 */
public class BleBluetooth {

    /**
     * Client Characteristic Configuration descriptor (0x2902): notify writes
     * ENABLE_NOTIFICATION_VALUE into it, and onDescriptorWrite ignores writes to any other
     * descriptor.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BleDevice bleDevice;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One callback per characteristic UUID: a second notify on the same characteristic replaces
     * the first. close() empties it.
     */
    private final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
    /**
     * While writing is true, the head of the queue is the packet whose write result is awaited; it
     * is removed only when that result arrives.
     */
    private final LinkedList<WritePacket> writeQueue = new LinkedList<>();
    private BleGattCallback gattCallback;
    private PelbeDexBleMtuCallback mtuCallback;
    /**
     * Holds a single pending read. The first onCharacteristicRead delivers to whatever callback is
     * stored at that moment and clears it.
     */
    private BleReadCallback readCallback;
    private BluetoothGatt bluetoothGatt;
    /**
     * Becomes true only after services are discovered, not on the connected event. When the link
     * drops it chooses between onDisConnected and onConnectFail.
     */
    private boolean connected;
    /**
     * Cleared by connect, set by disconnect, and passed as isActiveDisConnected to onDisConnected.
     */
    private boolean activeDisconnect;
    private boolean writing;
    /**
     * Starts at 23, which gives 20-byte packets. Only a successful onMtuChanged changes it, and
     * write reads it when it queues, so packets already queued keep their size.
     */
    private int mtu = 23;

    /**
     * Slice of one payload as it will be written to a characteristic.
     */
    private static class WritePacket {
        final BluetoothGattCharacteristic characteristic;
        final byte[] data;
        // set on the last packet of a payload only
        final BleWriteCallback callback;

        WritePacket(BluetoothGattCharacteristic characteristic, byte[] data, BleWriteCallback callback) {
            this.characteristic = characteristic;
            this.data = data;
            this.callback = callback;
        }
    }

    public BleBluetooth(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public BleDevice getDevice() {
        return bleDevice;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * onStartConnect is called before connectGatt. A null gatt is reported at once, and the link
     * is unregistered from BleManager. Every other outcome arrives later through coreGattCallback.
     */
    public synchronized BluetoothGatt connect(Context context, BleGattCallback callback) {
        gattCallback = callback;
        activeDisconnect = false;
        callback.onStartConnect();
        // autoConnect is false, so the stack makes a single direct attempt over the LE transport.
        bluetoothGatt = bleDevice.getDevice().connectGatt(context, false, coreGattCallback, BluetoothDevice.TRANSPORT_LE);
        if (bluetoothGatt == null) {
            BleManager.getInstance().removeBleBluetooth(this);
            callback.onConnectFail(bleDevice, new BleException("gatt connect failed"));
        }
        return bluetoothGatt;
    }

    /**
     * Ends in onDisConnected(true, ...); a link that is not up yet is closed at once.
     */
    public synchronized void disconnect() {
        activeDisconnect = true;
        if (bluetoothGatt == null) {
            return;
        }
        // A live link is only asked to disconnect. The STATE_DISCONNECTED event then runs close()
        // and reports with activeDisconnect already true.
        if (connected) {
            bluetoothGatt.disconnect();
        } else {
            BluetoothGatt gatt = bluetoothGatt;
            close();
            if (gattCallback != null) {
                // A link that never came up reports status 0 here, without waiting for any event.
                gattCallback.onDisConnected(true, bleDevice, gatt, 0);
            }
        }
    }

    /**
     * bluetoothGatt keeps its reference after close. Queued packets are dropped without their
     * write callbacks being called.
     */
    private void close() {
        connected = false;
        writeQueue.clear();
        writing = false;
        notifyCallbacks.clear();
        BleManager.getInstance().removeBleBluetooth(this);
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
    }

    /**
     * The callback is stored before requestMtu so that onMtuChanged can find it. If there is no
     * gatt or the request is refused, it is taken back and failed synchronously.
     */
    public void setMtu(int requiredMtu, PelbeDexBleMtuCallback callback) {
        mtuCallback = callback;
        if (bluetoothGatt == null || !bluetoothGatt.requestMtu(requiredMtu)) {
            mtuCallback = null;
            callback.onFailure(new BleException("gatt requestMtu failed"));
        }
    }

    public void notify(String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        // A non-null characteristic implies bluetoothGatt is non-null, because findCharacteristic
        // returns null without one.
        if (characteristic == null || !bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            callback.onNotifyFailure(new BleException("this characteristic not support notify!"));
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            callback.onNotifyFailure(new BleException("descriptor equals null"));
            return;
        }
        // Registered before writeDescriptor so that onDescriptorWrite finds it. It is removed
        // again if the stack refuses the write.
        notifyCallbacks.put(characteristic.getUuid(), callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!bluetoothGatt.writeDescriptor(descriptor)) {
            notifyCallbacks.remove(characteristic.getUuid());
            callback.onNotifyFailure(new BleException("gatt writeDescriptor fail"));
        }
    }

    public void read(String serviceUuid, String characteristicUuid, BleReadCallback callback) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        readCallback = callback;
        if (characteristic == null || !bluetoothGatt.readCharacteristic(characteristic)) {
            readCallback = null;
            callback.onReadFailure(new BleException("gatt readCharacteristic fail"));
        }
    }

    /**
     * Splits the payload by the current packet size. Example with mtu 23: packetSize 20, and 45
     * bytes become packets [0,20), [20,40) and [40,45), with the callback on the third. Empty data
     * still yields one empty packet, thanks to the offset == 0 test; it carries the callback
     * because end 0 equals the length 0.
     */
    public synchronized void write(String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null || data == null) {
            callback.onWriteFailure(new BleException("this characteristic not support write!"));
            return;
        }
        int packetSize = mtu - 3;
        for (int offset = 0; offset < data.length || offset == 0; offset += packetSize) {
            int end = Math.min(data.length, offset + packetSize);
            writeQueue.add(new WritePacket(characteristic, Arrays.copyOfRange(data, offset, end), end == data.length ? callback : null));
        }
        // If a packet is already in flight, the new packets wait; writeDone starts them after the
        // current one finishes.
        if (!writing) {
            writeNext();
        }
    }

    /**
     * Peeks rather than polls, so the packet stays at the head until writeDone removes it.
     * WRITE_TYPE_DEFAULT asks for a response, so every packet ends in onCharacteristicWrite.
     */
    private synchronized void writeNext() {
        WritePacket packet = writeQueue.peek();
        if (packet == null || bluetoothGatt == null) {
            writing = false;
            return;
        }
        writing = true;
        packet.characteristic.setValue(packet.data);
        packet.characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // A refusal from the stack is handled as a failed packet, so the queue still moves on to
        // the next payload.
        if (!bluetoothGatt.writeCharacteristic(packet.characteristic)) {
            writeDone(false);
        }
    }

    /**
     * Finishes the packet at the head of the queue. A failed packet drops the rest of its payload.
     */
    private synchronized void writeDone(boolean success) {
        // On failure, the loop keeps polling until the packet holding the callback. Example:
        // payload packets p1, p2, p3 and p1 fails; p1 and p2 are discarded, p3 is taken and
        // reports onWriteFailure, and the next payload starts.
        WritePacket packet = writeQueue.poll();
        while (!success && packet != null && packet.callback == null) {
            packet = writeQueue.poll();
        }
        if (packet != null && packet.callback != null) {
            if (success) {
                packet.callback.onWriteSuccess();
            } else {
                packet.callback.onWriteFailure(new BleException("gatt writeCharacteristic fail"));
            }
        }
        // Continues with the next packet whether this one succeeded or failed.
        writeNext();
    }

    /**
     * Null when there is no gatt, or when the service or characteristic is missing. Malformed UUID
     * strings make UUID.fromString throw IllegalArgumentException.
     */
    private BluetoothGattCharacteristic findCharacteristic(String serviceUuid, String characteristicUuid) {
        if (bluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    /**
     * Each event only posts a task. Values are copied before posting so that later events on the
     * same characteristic object cannot change the bytes before the task runs.
     */
    private final BluetoothGattCallback coreGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mainHandler.post(() -> {
                BleLog.i("onConnectionStateChange: status " + status + ", newState " + newState);
                // Any other state, or connected with a non-success status, is ignored here. Only
                // STATE_DISCONNECTED ends the attempt.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!gatt.discoverServices()) {
                        close();
                        gattCallback.onConnectFail(bleDevice, new BleException("gatt discoverServices fail"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Read before close(), because close() resets connected.
                    boolean wasConnected = connected;
                    close();
                    if (wasConnected) {
                        gattCallback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
                    } else {
                        gattCallback.onConnectFail(bleDevice, new BleException("gatt connect fail, status " + status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainHandler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    connected = true;
                    gattCallback.onConnectSuccess(bleDevice, gatt, status);
                } else {
                    close();
                    gattCallback.onConnectFail(bleDevice, new BleException("gatt discoverServices fail, status " + status));
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int newMtu, int status) {
            mainHandler.post(() -> {
                // Taken and cleared first, so an MTU change that no request is waiting for still
                // updates mtu but reports to nobody.
                PelbeDexBleMtuCallback callback = mtuCallback;
                mtuCallback = null;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mtu = newMtu;
                }
                if (callback != null) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onMtuChanged(newMtu);
                    } else {
                        callback.onFailure(new BleException("gatt setMtu fail, status " + status));
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mainHandler.post(() -> {
                // Ignores descriptor writes for characteristics without a registered callback. A
                // failed write unregisters the callback, so no values reach it.
                BleNotifyCallback callback = notifyCallbacks.get(descriptor.getCharacteristic().getUuid());
                if (callback == null || !CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onNotifySuccess();
                } else {
                    notifyCallbacks.remove(descriptor.getCharacteristic().getUuid());
                    callback.onNotifyFailure(new BleException("gatt writeDescriptor fail, status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // A null value is delivered as an empty array.
            byte[] data = value == null ? new byte[0] : value.clone();
            mainHandler.post(() -> {
                BleNotifyCallback callback = notifyCallbacks.get(characteristic.getUuid());
                if (callback != null) {
                    callback.onCharacteristicChanged(data);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Any characteristic write result finishes the queue head, whichever characteristic it
            // came from.
            mainHandler.post(() -> writeDone(status == BluetoothGatt.GATT_SUCCESS));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            byte[] data = value == null ? new byte[0] : value.clone();
            mainHandler.post(() -> {
                // Cleared before delivery so that a stray second read event is ignored.
                BleReadCallback callback = readCallback;
                readCallback = null;
                if (callback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onReadSuccess(data);
                } else {
                    callback.onReadFailure(new BleException("gatt readCharacteristic fail, status " + status));
                }
            });
        }
    };
}
