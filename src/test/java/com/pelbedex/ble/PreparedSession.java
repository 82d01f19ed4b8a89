/*
 * Builds a connected session for a device by chaining BleManager callbacks: once connected it
 * looks up the session's primary and OTA services and characteristics, then raises the MTU, then
 * enables notifications, and only then registers the session with the manager's controller. Each
 * step starts from the success callback of the step before, and every failure callback throws an
 * AssertionError. Incoming notification bytes are handed to the session's own notifyCallback, so
 * its reply parsing runs as it would on a live link. A disconnect undoes the registration and
 * drops queued commands.
 */
package com.pelbedex.ble;

import android.bluetooth.BluetoothGatt;

import com.pelbedex.ble.bluetooth.PelbeDexBleBluetooth;
import com.pelbedex.ble.callback.BleGattCallback;
import com.pelbedex.ble.callback.BleNotifyCallback;
import com.pelbedex.ble.callback.PelbeDexBleCallback;
import com.pelbedex.ble.callback.PelbeDexBleMtuCallback;
import com.pelbedex.ble.data.BleDevice;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.exception.BleException;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test code only: opens a connected, prepared session with a device behind the licence check.
 * It wires the link as PelbeDexBleBluetooth.connect does (services, MTU, notifications, the
 * controller) but skips the key exchange that onNotifySuccess starts.
 */
public final class PreparedSession {

    /**
     * Only the static open method is used; the class is never instantiated.
     */
    private PreparedSession() {
    }

    /**
     * Returns the same session object the callbacks fill in, so its fields are set only after the
     * looper has run the callback chain.
     */
    public static PelbeDexBleBluetooth open(PelbeDexBleDevice device, PelbeDexBleCallback callback) {
        PelbeDexBleBluetooth bluetooth = new PelbeDexBleBluetooth(device, null, callback);
        BleManager ble = BleManager.getInstance();
        // Taken once before connecting, so the registration in onNotifySuccess and the removal on
        // disconnect both act on the same controller.
        PelbeDexBleManager.PelbeDexBleBluetoothController controller = PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController();
        ble.connect(device, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // Throwing here fails the test at once instead of returning a session whose
                // characteristic fields stay null.
                throw new AssertionError(exception.toString());
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Every later step reads these fields, so they must be set before the MTU request
                // and the notify call that follow.
                bluetooth.primaryService = gatt.getService(java.util.UUID.fromString("06068d0c-6b97-11ef-b864-0240ac120002"));
                bluetooth.writeCharacteristic = bluetooth.primaryService.getCharacteristic(java.util.UUID.fromString("06068d1c-6b97-11ef-b864-0241ac120002"));
                bluetooth.notifyCharacteristic = bluetooth.primaryService.getCharacteristic(java.util.UUID.fromString("06068d2c-6b97-11ef-b864-0242ac120002"));
                bluetooth.readCharacteristic = bluetooth.primaryService.getCharacteristic(java.util.UUID.fromString("06068d3c-6b97-11ef-b864-0243ac120002"));
                bluetooth.otaService = gatt.getService(java.util.UUID.fromString("00239a6f-c616-89bb-3374-f05af588a7b3"));
                bluetooth.otaWriteCharacteristic = bluetooth.otaService.getCharacteristic(java.util.UUID.fromString("00239a7f-c616-89bb-3374-f15af588a7b3"));
                bluetooth.otaNotifyCharacteristic = bluetooth.otaService.getCharacteristic(java.util.UUID.fromString("00239a8f-c616-89bb-3374-f25af588a7b3"));
                // Notifications are enabled only from onMtuChanged, so they never start before the
                // MTU exchange has finished; the negotiated value passed in is not used.
                ble.setMtu(device, 512, new PelbeDexBleMtuCallback() {
                    @Override
                    public void onMtuChanged(int mtu) {
                        ble.notify(device, bluetooth.primaryService.getUuid().toString(), bluetooth.notifyCharacteristic.getUuid().toString(),
                                new BleNotifyCallback() {
                                    @Override
                                    public void onNotifySuccess() {
                                        // Registration is the last step, so the controller holds
                                        // the session only once replies can reach it.
                                        controller.addBleBluetooth(bluetooth);
                                    }

                                    @Override
                                    public void onNotifyFailure(BleException exception) {
                                        throw new AssertionError(exception.toString());
                                    }

                                    @Override
                                    public void onCharacteristicChanged(byte[] data) {
                                        // Same entry point the tests call directly, so device
                                        // replies and hand-fed bytes go through one parser.
                                        bluetooth.notifyCallback.onCharacteristicChanged(data);
                                    }
                                });
                    }

                    @Override
                    public void onFailure(BleException exception) {
                        throw new AssertionError(exception.toString());
                    }
                });
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // The child session is removed as well, and pending command tasks are cleared, so
                // no queued command keeps retrying after the link is gone.
                controller.removeBleBluetooth(bluetooth);
                controller.removeBleBluetooth(bluetooth.childBluetooth);
                bluetooth.commandTaskManager.clearTasks();
            }
        });
        // Runs everything posted to the main looper, so the connect, MTU and notify callbacks have
        // run by the time the session is returned.
        shadowOf(getMainLooper()).idle();
        return bluetooth;
    }
}
