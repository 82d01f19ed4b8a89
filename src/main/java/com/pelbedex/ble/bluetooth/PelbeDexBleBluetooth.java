/*
 * Drives one BLE device through a text protocol. Outgoing commands are framed as
 * "*APP#name#arg#...#", queued on a BleCommandTaskManager through sendCommand and written to the
 * primary write characteristic. Replies arrive as "*DEV#name#..." notifications; handleNotifyData
 * parses them, forwards them to PelbeDexBleCallback, FilesReceiver or PelbeDexNetworkCallback, and
 * marks the matching task done by passing its type to onNotificationReceived. connect finds the
 * required GATT services, negotiates the MTU with a queued SetMtuTask and enables notifications;
 * once they are active, onNotifySuccess sends the authentication, noise-cancellation, clock and
 * OS-type commands. A parent instance also unwraps "*DEV#child#<...>#" frames for a child device,
 * whose wrapper shares this instance's callback, OTA updater and command queue but has its own
 * FilesReceiver.
 */
package com.pelbedex.ble.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelbedex.ble.Auth;
import com.pelbedex.ble.BleManager;
import com.pelbedex.ble.NoiseCancellation;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.callback.BleGattCallback;
import com.pelbedex.ble.callback.BleNotifyCallback;
import com.pelbedex.ble.callback.BleReadCallback;
import com.pelbedex.ble.callback.BleWriteCallback;
import com.pelbedex.ble.callback.PelbeDexBleCallback;
import com.pelbedex.ble.callback.PelbeDexBleChildCallback;
import com.pelbedex.ble.callback.PelbeDexBleConnectCallback;
import com.pelbedex.ble.callback.PelbeDexBleFilesCallback;
import com.pelbedex.ble.callback.PelbeDexBleMtuCallback;
import com.pelbedex.ble.callback.PelbeDexBleOTACallback;
import com.pelbedex.ble.callback.PelbeDexNetworkCallback;
import com.pelbedex.ble.data.BleDevice;
import com.pelbedex.ble.data.ErrorType;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.data.PelbeDexDownloadFile;
import com.pelbedex.ble.data.PelbeDexOpusFormat;
import com.pelbedex.ble.exception.BleException;
import com.pelbedex.ble.exception.FilesReceiverException;
import com.pelbedex.ble.exception.OTAException;
import com.pelbedex.ble.task.BleCommandTask;
import com.pelbedex.ble.task.BleCommandTaskManager;
import com.pelbedex.ble.utils.BleLog;
import com.pelbedex.ble.utils.Constant;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Every queued write and read below goes through primaryService, writeCharacteristic and
 * readCharacteristic. A successful onConnectSuccess must set them before any command runs, and
 * nothing here resets them afterwards.
 */
public class PelbeDexBleBluetooth {

    public final PelbeDexBleDevice device;
    public final String appKey;
    public final PelbeDexBleCallback callback;
    public final BleManager bleManager;
    public final OTAUpdate otaUpdater;
    public final FilesReceiver filesReceiver;
    /**
     * Serializes outgoing commands. A child wrapper built with the second constructor reuses its
     * parent's instance, so parent and child commands wait in one queue.
     */
    public final BleCommandTaskManager commandTaskManager;

    /**
     * Matched by UUID in onConnectSuccess together with otaWriteCharacteristic and
     * otaNotifyCharacteristic, then handed to otaUpdater.update. A connection missing any of the
     * three is dropped with ErrorType.NOTIFY.
     */
    public BluetoothGattService otaService;

    /**
     * Set only by UUID match during onConnectSuccess. If this service or the write, notify or read
     * characteristic is still null after the scan, the connection is abandoned.
     */
    public BluetoothGattService primaryService;
    /**
     * Required like the primary group: a missing battery service or characteristic also ends the
     * connection.
     */
    public BluetoothGattService batteryService;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic readCharacteristic;

    public BluetoothGattCharacteristic batteryCharacteristic;

    public BluetoothGattCharacteristic otaWriteCharacteristic;
    public BluetoothGattCharacteristic otaNotifyCharacteristic;

    /**
     * Receives child frames in handleNotifyData. It is set only through setChildCallback, which
     * requires the child-parent ability and protocol 23 or later; before that, non-connstate child
     * frames are logged and dropped.
     */
    public PelbeDexBleChildCallback childCallback;
    /**
     * Registered when a child connstate frame reports connected and cleared when it reports
     * disconnected. Child frames other than connstate are dropped while it is null, and its
     * FilesReceiver and network callback serve child frames.
     */
    public PelbeDexBleChildBluetooth childBluetooth;

    // Reassembly state for stream frames and opus files that span several notifications
    public int receivedLength;
    /**
     * Index from the current stream header, reported with the finished frame to onStream.
     */
    public int streamIndex;
    /**
     * Expected payload size of the packet being reassembled. Both stream and opus headers write
     * it, as they do receivedLength.
     */
    public int frameLength;
    /**
     * A non-null value marks a stream frame in progress. While it is set, notifications that do
     * not start with "*DEV#" go to the stream continuation branch, which is checked before the
     * opus one.
     */
    public byte[] streamBuffer;
    /**
     * A non-null value marks an opus packet in progress, continued by later notifications when no
     * stream frame is open.
     */
    public byte[] opusBuffer;
    /**
     * opusSn through opusChecksum hold the opus header fields. The continuation branch uses them
     * to call filesReceiver.onOpusPacket once the payload is complete.
     */
    public int opusSn;
    public int opusTotal;
    public int opusPacket;
    public long opusChecksum;

    /**
     * Builds a parent instance that owns a new command queue; failures reported by that queue come
     * back to handleCommandFailure.
     */
    public PelbeDexBleBluetooth(PelbeDexBleDevice device, String appKey, PelbeDexBleCallback callback) {
        this.device = device;
        this.appKey = appKey;
        this.callback = callback;
        this.bleManager = BleManager.getInstance();
        this.otaUpdater = new OTAUpdate(this);
        this.filesReceiver = new FilesReceiver(this);
        // handler is a field initializer, and Java runs all field initializers before a
        // constructor body, so it is already built here even though it is declared further down.
        this.commandTaskManager = new BleCommandTaskManager(handler, this::handleCommandFailure);
    }

    /**
     * Builds a child-side instance. It reuses the parent's key, callback, manager, OTA updater and
     * command queue, so child commands run in the parent's queue and their failures reach the
     * parent's handleCommandFailure. The handler, authKey and notifyCallback fields are still
     * created for this instance.
     */
    public PelbeDexBleBluetooth(PelbeDexBleDevice device, PelbeDexBleBluetooth bluetooth) {
        this.device = device;
        this.appKey = bluetooth.appKey;
        this.callback = bluetooth.callback;
        this.bleManager = bluetooth.bleManager;
        this.otaUpdater = bluetooth.otaUpdater;
        // Only the FilesReceiver is new, giving the child its own download state, wifi flags and
        // callback.
        this.filesReceiver = new FilesReceiver(this);
        this.commandTaskManager = bluetooth.commandTaskManager;
    }

    /**
     * The command queue calls this with the type of a failed task. A failed "appkey" drops the
     * link and reports APP_KEY at once. A failed "sdkkey" only posts message 1, so the disconnect
     * and the ErrorType.SDK report follow 10 000 ms later through handler. Types such as
     * "custom#led" fall to the default branch and reach onCommandFailed unchanged.
     */
    public final void handleCommandFailure(String command) {
        switch (command) {
            case "algkey":
                callback.onBleFailed(ErrorType.NOISE_CANCELLATION);
                break;
            case "appkey":
                bleManager.disconnect(device);
                callback.onBleFailed(ErrorType.APP_KEY);
                break;
            case "sdkkey":
                // 10 * 1000 gives a 10 000 ms delay before handler disconnects.
                handler.sendEmptyMessageDelayed(1, 10 * 1000);
                break;
            default:
                callback.onCommandFailed(command);
                break;
        }
        BleLog.w("command " + command + " failed");
    }

    /**
     * Assigned only by setNetworkCallback, and only for devices with ABILITY_NETWORK. Network
     * replies check it for null before use, so without it only the pending task completes.
     */
    public PelbeDexNetworkCallback networkCallback;

    /**
     * Bound to the main looper. Its only message, 1, is posted when an "sdkkey" task fails and
     * ends the connection with ErrorType.SDK.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                bleManager.disconnect(device);
                callback.onBleFailed(ErrorType.SDK);
            }
        }
    };

    /**
     * For protocol below 21, onNotifySuccess copies the 16-byte key from Auth.init here. The
     * "*DEV#sdkkey#" reply is then checked against it with Auth.auth.
     */
    public final byte[] authKey = new byte[16];

    public final FilesReceiver getFilesReceiver() {
        return filesReceiver;
    }

    public final PelbeDexNetworkCallback getNetworkCallback() {
        return networkCallback;
    }

    /**
     * Starts the connection and returns the BluetoothGatt from BleManager.connect. Setup then runs
     * in order: services are matched, SetMtuTask is queued, the MTU callback enables
     * notifications, and notifyCallback.onNotifySuccess sends the authentication commands.
     */
    public BluetoothGatt connect(PelbeDexBleDevice device, PelbeDexBleConnectCallback connectCallback) {
        return bleManager.connect(device, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                connectCallback.onStartConnect(device);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // A failed attempt leaves the controller's connecting list before connectCallback
                // hears of it.
                PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().removeConnectingBle(PelbeDexBleBluetooth.this);
                connectCallback.onConnectFail((PelbeDexBleDevice) bleDevice, exception);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // The characteristic loop below runs for every service, not only matched ones, so
                // each handle is found whichever service holds it.
                List<BluetoothGattService> services = bleManager.getBluetoothGattServices(bleDevice);
                for (BluetoothGattService service : services) {
                    if ("06068d0c-6b97-11ef-b864-0240ac120002".equalsIgnoreCase(service.getUuid().toString())) {
                        primaryService = service;
                    } else if ("0000180f-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(service.getUuid().toString())) {
                        batteryService = service;
                    } else if ("00239a6f-c616-89bb-3374-f05af588a7b3".equalsIgnoreCase(service.getUuid().toString())) {
                        otaService = service;
                    }

                    // When a UUID is listed twice, the last matching characteristic wins, since
                    // each match overwrites the field.
                    List<BluetoothGattCharacteristic> characteristics = bleManager.getBluetoothGattCharacteristics(service);
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        if ("06068d1c-6b97-11ef-b864-0241ac120002".equalsIgnoreCase(characteristic.getUuid().toString())) {
                            writeCharacteristic = characteristic;
                        } else if ("06068d2c-6b97-11ef-b864-0242ac120002".equalsIgnoreCase(characteristic.getUuid().toString())) {
                            notifyCharacteristic = characteristic;
                        } else if ("06068d3c-6b97-11ef-b864-0243ac120002".equalsIgnoreCase(characteristic.getUuid().toString())) {
                            readCharacteristic = characteristic;
                        } else if ("00002a19-0000-1000-8000-00805f9b34fb".equalsIgnoreCase(characteristic.getUuid().toString())) {
                            batteryCharacteristic = characteristic;
                        } else if ("00239a7f-c616-89bb-3374-f15af588a7b3".equalsIgnoreCase(characteristic.getUuid().toString())) {
                            otaWriteCharacteristic = characteristic;
                        } else if ("00239a8f-c616-89bb-3374-f25af588a7b3".equalsIgnoreCase(characteristic.getUuid().toString())) {
                            otaNotifyCharacteristic = characteristic;
                        }
                    }
                }
                // prepared becomes false if any of the three groups is incomplete. All three are
                // checked and logged before a single NOTIFY failure is reported.
                boolean prepared = true;
                if (primaryService == null || notifyCharacteristic == null || writeCharacteristic == null || readCharacteristic == null) {
                    BleLog.w("primary service or characteristic lost");
                    prepared = false;
                }
                if (batteryService == null || batteryCharacteristic == null) {
                    BleLog.w("battery service or characteristic lost");
                    prepared = false;
                }
                if (otaService == null || otaNotifyCharacteristic == null || otaWriteCharacteristic == null) {
                    BleLog.w("OTA service or characteristic lost");
                    prepared = false;
                }

                // An incomplete device is disconnected and reported through the main callback;
                // connectCallback.onConnectSuccess is never called for it.
                if (!prepared) {
                    bleManager.disconnect(PelbeDexBleBluetooth.this.device);
                    callback.onBleFailed(ErrorType.NOTIFY);
                    return;
                }

                // Runs when the queued SetMtuTask gets a result. Completing the "mtu" task first
                // lets the queue move on to the commands sent from onNotifySuccess.
                PelbeDexBleMtuCallback mtuCallback = new PelbeDexBleMtuCallback() {
                    @Override
                    public void onMtuChanged(int mtu) {
                        commandTaskManager.onNotificationReceived("mtu");
                        if (primaryService != null && notifyCharacteristic != null) {
                            BleLog.i("primary service notify");
                            // Enables notifications on the primary characteristic with
                            // notifyCallback; its onNotifySuccess starts authentication.
                            bleManager.notify(PelbeDexBleBluetooth.this.device, primaryService.getUuid().toString(), notifyCharacteristic.getUuid().toString(),
                                    notifyCallback);

                            // The instance moves from the connecting list to the connected list
                            // only here, after MTU negotiation has succeeded.
                            PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().removeConnectingBle(PelbeDexBleBluetooth.this);
                            PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().addBleBluetooth(PelbeDexBleBluetooth.this);
                        }

                        connectCallback.onConnectSuccess((PelbeDexBleDevice) bleDevice, gatt, status);
                    }

                    @Override
                    public void onFailure(BleException exception) {
                        // An MTU failure ends the connection, and ErrorType.MTU goes to the main
                        // callback, not connectCallback.
                        bleManager.disconnect(bleDevice);
                        callback.onBleFailed(ErrorType.MTU);
                    }
                };
                // The MTU request goes through the command queue like any command, so it waits
                // behind tasks already queued.
                commandTaskManager.addTask(new SetMtuTask(mtuCallback));
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Both lists are cleaned because a drop can come before or after registration.
                PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().removeBleBluetooth(PelbeDexBleBluetooth.this);
                PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().removeConnectingBle(PelbeDexBleBluetooth.this);
                // For a child-parent device, the registered child wrapper is removed too, since
                // child traffic travels over this link.
                if (PelbeDexBleBluetooth.this.device.hasAbility(PelbeDexBleDevice.ABILITY_CHILD_PARENT)) {
                    PelbeDexBleBluetooth bluetooth = PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController()
                            .getBleBluetooth(PelbeDexBleBluetooth.this.device.getChildDevice());
                    PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().removeBleBluetooth(bluetooth);
                }
                connectCallback.onDisConnected(isActiveDisConnected, device, gatt, status);
                // Queued commands are dropped only after connectCallback has been told of the
                // disconnect.
                commandTaskManager.clearTasks();
            }
        });
    }

    private static final String CMD_CUSTOM = "custom";

    /**
     * Sends a free-form key/value command. Example: key "led" and value "1" give
     * "*APP#custom#led#1#" under task type "custom#led", which the "*DEV#custom#led#..." reply
     * completes. An empty key throws IllegalArgumentException.
     */
    public void custom(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("custom command is null!");
        }

        String command = "*APP#" + PelbeDexBleBluetooth.CMD_CUSTOM
                + "#" + key + "#";
        // An empty or null value omits its field, so key "led" alone gives "*APP#custom#led#".
        if (!TextUtils.isEmpty(value)) {
            command += value + "#";
        }
        // The type includes the key, so custom commands with different keys are completed
        // separately.
        sendCommand(PelbeDexBleBluetooth.CMD_CUSTOM + "#" + key, command.getBytes(), true, 250);
    }

    private static final String CMD_SWITCH_WIFI = "wifi";

    /**
     * Opening resets the download state, clears FilesReceiver messages 1 to 3, schedules message 3
     * after 2000 ms and sends the command. Closing is handled locally: it stops the download,
     * removes message 7, stops the wifi client and schedules message 3. Closing while wifi is
     * not in use only records autoConnect.
     */
    public void switchWifi(boolean open, boolean autoConnect) {
        if (filesReceiver == null) {
            BleLog.pi("switchWifi : No record files available");
            return;
        }

        String command = "*APP#" + PelbeDexBleBluetooth.CMD_SWITCH_WIFI
                + "#" + (open ? 1 : 0) + "#";
        if (open) {
            filesReceiver.autoConnect = autoConnect;
            filesReceiver.useWifi = true;
            filesReceiver.wifiClient.start();
            filesReceiver.downloadPacket = 1;
            filesReceiver.downloadFiles.clear();
            filesReceiver.handler.removeMessages(1);
            filesReceiver.handler.removeMessages(2);
            filesReceiver.handler.removeMessages(3);
            filesReceiver.handler.sendEmptyMessageDelayed(3, 2000L);
            PelbeDexBleFilesCallback filesCallback = filesReceiver.callback;
            if (filesCallback != null) {
                filesCallback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.OPENING);
            }
            // The wifi command waits 1000 ms instead of the usual 250. Its "*DEV#wifi#1#..." reply
            // completes it and passes the connection fields to handleWifiOpened.
            sendCommand(PelbeDexBleBluetooth.CMD_SWITCH_WIFI, command.getBytes(), true, 1000);
            return;
        }

        filesReceiver.autoConnect = autoConnect;
        // When wifi is not in use, closing sends nothing and changes only autoConnect.
        if (filesReceiver.useWifi) {
            PelbeDexBleFilesCallback filesCallback = filesReceiver.callback;
            if (filesCallback != null) {
                filesCallback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.STOPPING);
            }
            filesReceiver.stopDownload();
            filesReceiver.handler.removeMessages(FilesReceiver.MSG_WIFI_V2_CMD_TIMEOUT);
            if (filesReceiver.useWifi) {
                filesReceiver.wifiClient.stop(filesReceiver.autoConnect);
            }
            filesReceiver.useWifi = false;
            filesReceiver.handler.sendEmptyMessageDelayed(3, 2000L);
        }
    }

    /**
     * Sent without acknowledgement: the task's third argument is 0, as for switchAIMode and find.
     */
    public void setActive() {
        sendCommand(PelbeDexBleBluetooth.CMD_ACTIVE, ("*APP#" + PelbeDexBleBluetooth.CMD_ACTIVE +
                "#").getBytes(), false, 250);
    }

    private static final String CMD_AI_MODE = "AI";

    /**
     * Only 0 or 1 is accepted; anything else throws before anything is queued.
     */
    public void switchAIMode(int state) {
        if (state != 0 && state != 1) {
            throw new IllegalArgumentException("param is wrong!");
        }

        sendCommand(PelbeDexBleBluetooth.CMD_AI_MODE, ("*APP#" + PelbeDexBleBluetooth.CMD_AI_MODE +
                "#" + state + "#").getBytes(), false, 250);
    }

    /**
     * On protocol below 19 the reply carries three values; from 19 it carries four. The authsn
     * branch accepts each shape only with the matching version.
     */
    public void queryAuthSN() {
        sendCommand(PelbeDexBleBluetooth.CMD_GET_AUTH_SN, ("*APP#" + PelbeDexBleBluetooth.CMD_GET_AUTH_SN +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_SET_PAIR_DEVICE = "devpair";

    /**
     * Lengths are counted in bytes of the platform default encoding, so with ASCII input authSN
     * needs 24 characters, each MAC string 12 and labelSN 16. Any other length throws before a
     * command is built.
     */
    public void pairDevice(String authSN, String earphone, String earbox, String labelSN) {
        // TextUtils.isEmpty is checked first, so a null argument throws IllegalArgumentException,
        // not NullPointerException.
        if (TextUtils.isEmpty(authSN) || authSN.getBytes().length != 24) {
            throw new IllegalArgumentException("auth sn must be 24 bytes!");
        }
        if (TextUtils.isEmpty(earphone) || earphone.getBytes().length != 12) {
            throw new IllegalArgumentException("earphone mac must be 12 bytes!");
        }
        if (TextUtils.isEmpty(earbox) || earbox.getBytes().length != 12) {
            throw new IllegalArgumentException("case mac must be 12 bytes!");
        }
        if (TextUtils.isEmpty(labelSN) || labelSN.getBytes().length != 16) {
            throw new IllegalArgumentException("label sn must be 16 bytes!");
        }

        String command = "*APP#" + PelbeDexBleBluetooth.CMD_SET_PAIR_DEVICE + "#" +
                authSN + "#" + earphone + "#" +
                earbox + "#" + labelSN + "#";
        sendCommand(PelbeDexBleBluetooth.CMD_SET_PAIR_DEVICE, command.getBytes(), true, 250);
    }

    /**
     * Completed by "*DEV#devunpair#r#", where r == 0 is reported to onUnpair as success.
     */
    public void unpairDevice() {
        String command = "*APP#" + PelbeDexBleBluetooth.CMD_UNPAIR_DEVICE +
                "#";
        sendCommand(PelbeDexBleBluetooth.CMD_UNPAIR_DEVICE, command.getBytes(), true, 250);
    }

    /**
     * The reply "*DEV#bound#result#bonded#" also updates STATE_BOUND on the device, or on the
     * child device for a child frame.
     */
    public void boundDevice(boolean bound) {
        String command = "*APP#" + PelbeDexBleBluetooth.CMD_BOUND +
                "#" + (bound ? 1 : 0) + "#";
        sendCommand(PelbeDexBleBluetooth.CMD_BOUND, command.getBytes(), true, 250);
    }

    /**
     * Below protocol 17 nothing is sent and only a warning is logged.
     */
    public void unboundDevice(boolean allDevices, boolean child) {
        if (getProtocolVersion() < PelbeDexBleDevice.PROTOCOL_VERSION_17) {
            BleLog.w("unboundDevice requires protocol version >= 17");
            return;
        }

        // Flags are sent as 1 or 0. For example, all devices for the child gives
        // "*APP#unbound#1#1#".
        String command = "*APP#" + PelbeDexBleBluetooth.CMD_UNBOUND +
                "#" + (allDevices ? 1 : 0) + "#" +
                (child ? 1 : 0) + "#";
        sendCommand(PelbeDexBleBluetooth.CMD_UNBOUND, command.getBytes(), true, 250);
    }

    private static final String CMD_DEVICE_FACTORY = "default";

    /**
     * Refused while FilesReceiver holds file data, as are formatting, listing, deleting,
     * downloading, scene recording and OTA.
     */
    public void factoryMode() {
        if (filesReceiver.hasFileData()) {
            BleLog.w("not allowed to enter factory mode when downloading files");
            return;
        }

        sendCommand(PelbeDexBleBluetooth.CMD_DEVICE_FACTORY, ("*APP#" + PelbeDexBleBluetooth.CMD_DEVICE_FACTORY +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_SET_VOLUME = "volume";

    /**
     * Accepts 0 to 100 inclusive. Set and query share the type "volume", so the single
     * "*DEV#volume#v#" reply completes either one and goes to onSetVolume.
     */
    public void setVolume(int volume) {
        if (volume < 0 || volume > 100) {
            throw new IllegalArgumentException("param is wrong!");
        }

        sendCommand(PelbeDexBleBluetooth.CMD_SET_VOLUME, ("*APP#" + PelbeDexBleBluetooth.CMD_SET_VOLUME +
                "#" + volume + "#").getBytes(), true, 250);
    }

    private static final String CMD_PLAY = "play";

    /**
     * 0 or 1 only; the reply "*DEV#play#s#" goes to onPlay.
     */
    public void setPlay(int state) {
        if (state != 0 && state != 1) {
            throw new IllegalArgumentException("param is wrong!");
        }

        sendCommand(PelbeDexBleBluetooth.CMD_PLAY, ("*APP#" + PelbeDexBleBluetooth.CMD_PLAY +
                "#" + state + "#").getBytes(), true, 250);
    }

    private static final String CMD_NOISE_CANCELLATION = "anc";

    /**
     * Modes 0, 1 and 2 are accepted; the reply "*DEV#anc#m#" goes to onANC.
     */
    public void setANC(int mode) {
        if (mode < 0 || mode > 2) {
            throw new IllegalArgumentException("param is wrong!");
        }

        sendCommand(PelbeDexBleBluetooth.CMD_NOISE_CANCELLATION, ("*APP#" +
                        PelbeDexBleBluetooth.CMD_NOISE_CANCELLATION + "#" + mode +
                        "#").getBytes(), true, 250);
    }

    private static final String CMD_SET_EQ = "eq";

    /**
     * Values 0 to 8 inclusive; the reply "*DEV#eq#e#" goes to onEQ.
     */
    public void setEQ(int eq) {
        if (eq < 0 || eq > 8) {
            throw new IllegalArgumentException("param is wrong!");
        }

        sendCommand(PelbeDexBleBluetooth.CMD_SET_EQ, ("*APP#" + PelbeDexBleBluetooth.CMD_SET_EQ +
                "#" + eq + "#").getBytes(), true, 250);
    }

    private static final String CMD_SET_BUTTONS = "button";

    /**
     * Both position and function must be 0 to 5. Example: position 2 with function 4 sends
     * "*APP#button#2#4#".
     */
    public void setButtonFunction(int position, int function) {
        if (position < 0 || position > 5) {
            throw new IllegalArgumentException("param is wrong!");
        }
        if (function < 0 || function > 5) {
            throw new IllegalArgumentException("param is wrong!");
        }

        sendCommand(PelbeDexBleBluetooth.CMD_SET_BUTTONS, ("*APP#" + PelbeDexBleBluetooth.CMD_SET_BUTTONS +
                "#" + position + "#" + function +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_SET_OFF_TIME = "offtime";

    /**
     * Accepts 1 to 36000; zero and negatives throw. The reply "*DEV#offtime#r#t#" reports r == 0
     * as success, with t as the value.
     */
    public void setOffTime(int offTime) {
        if (offTime <= 0 || offTime > 36000) {
            throw new IllegalArgumentException("param is wrong!");
        }

        sendCommand(PelbeDexBleBluetooth.CMD_SET_OFF_TIME, ("*APP#" + PelbeDexBleBluetooth.CMD_SET_OFF_TIME +
                "#" + offTime + "#").getBytes(), true, 250);
    }

    private static final String CMD_GET_OFF_TIME = "cofftime";

    /**
     * Uses its own type "cofftime". The reply has the same shape as offtime but completes this
     * task.
     */
    public void queryOffTime() {
        sendCommand(PelbeDexBleBluetooth.CMD_GET_OFF_TIME, ("*APP#" + PelbeDexBleBluetooth.CMD_GET_OFF_TIME +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_MIC_GAIN = "micgain";
    private static final String CMD_GET_MIC_GAIN = "cmicgain";

    /**
     * channel must be 0 or 1 and both gains 0 to 19. Example: channel 1 with gains 5 and 7 sends
     * "*APP#micgain#1#5#7#".
     */
    public void setMicGain(int channel, int phoneGain, int callGain) {
        if (channel < 0 || channel > 1) {
            throw new IllegalArgumentException("param is wrong!");
        }
        if (phoneGain < 0 || phoneGain > 19) {
            throw new IllegalArgumentException("param is wrong!");
        }
        if (callGain < 0 || callGain > 19) {
            throw new IllegalArgumentException("param is wrong!");
        }

        sendCommand(PelbeDexBleBluetooth.CMD_MIC_GAIN, ("*APP#" + PelbeDexBleBluetooth.CMD_MIC_GAIN +
                "#" + channel + "#" + phoneGain +
                "#" + callGain + "#").getBytes(), true, 250);
    }

    /**
     * The reply "*DEV#cmicgain#r#a#b#c#" must have exactly six fields to be reported.
     */
    public void queryMicGain(int channel) {
        if (channel < 0 || channel > 1) {
            throw new IllegalArgumentException("param is wrong!");
        }

        sendCommand(PelbeDexBleBluetooth.CMD_GET_MIC_GAIN, ("*APP#" + PelbeDexBleBluetooth.CMD_GET_MIC_GAIN +
                "#" + channel + "#").getBytes(), true, 250);
    }

    private static final String CMD_SET_BLUETOOTH_NAME = "btname";
    private static final String CMD_GET_BLUETOOTH_NAME = "cbtname";

    /**
     * Up to 20 bytes in the default encoding; an empty name throws.
     */
    public void setBluetoothName(String name) {
        if (TextUtils.isEmpty(name) || name.getBytes().length > 20) {
            throw new IllegalArgumentException("param is wrong!");
        }

        sendCommand(PelbeDexBleBluetooth.CMD_SET_BLUETOOTH_NAME, ("*APP#" + PelbeDexBleBluetooth.CMD_SET_BLUETOOTH_NAME +
                "#" + name + "#").getBytes(), true, 250);
    }

    public void queryBluetoothName() {
        sendCommand(PelbeDexBleBluetooth.CMD_GET_BLUETOOTH_NAME, ("*APP#" + PelbeDexBleBluetooth.CMD_GET_BLUETOOTH_NAME +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_SET_BLE_NAME = "blename";
    private static final String CMD_GET_BLE_NAME = "cblename";

    /**
     * Up to 16 bytes, four fewer than setBluetoothName allows.
     */
    public void setBleName(String name) {
        if (TextUtils.isEmpty(name) || name.getBytes().length > 16) {
            throw new IllegalArgumentException("param is wrong!");
        }

        sendCommand(PelbeDexBleBluetooth.CMD_SET_BLE_NAME, ("*APP#" + PelbeDexBleBluetooth.CMD_SET_BLE_NAME +
                "#" + name + "#").getBytes(), true, 250);
    }

    public void queryBleName() {
        sendCommand(PelbeDexBleBluetooth.CMD_GET_BLE_NAME, ("*APP#" + PelbeDexBleBluetooth.CMD_GET_BLE_NAME +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_SWITCH = "switch";

    /**
     * The reply "*DEV#switch#s#" goes to onSwitch.
     */
    public void querySwitch() {
        sendCommand(PelbeDexBleBluetooth.CMD_SWITCH, ("*APP#" + PelbeDexBleBluetooth.CMD_SWITCH +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_EDR = "edr";

    public void queryEdr() {
        sendCommand(PelbeDexBleBluetooth.CMD_EDR, ("*APP#" + PelbeDexBleBluetooth.CMD_EDR +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_CALL = "call";

    public void queryCall() {
        sendCommand(PelbeDexBleBluetooth.CMD_CALL, ("*APP#" + PelbeDexBleBluetooth.CMD_CALL +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_FIND = "find";

    /**
     * Modes 0 to 3, sent without acknowledgement, so no reply is awaited.
     */
    public void find(int mode) {
        if (mode < 0 || mode > 3) {
            throw new IllegalArgumentException("param is wrong!");
        }

        sendCommand(PelbeDexBleBluetooth.CMD_FIND, ("*APP#" + PelbeDexBleBluetooth.CMD_FIND +
                        "#" + mode + "#").getBytes(),
                false, 250);
    }

    private static final String CMD_FLASH_NOTE = "flashnote";

    /**
     * The reply has either three fields, giving defaults 0 and null, or six fields, with a format
     * code converted by PelbeDexOpusFormat.
     */
    public void flashNote(int active) {
        if (active < 0 || active > 1) {
            throw new IllegalArgumentException("param is wrong!");
        }

        sendCommand(PelbeDexBleBluetooth.CMD_FLASH_NOTE, ("*APP#" + PelbeDexBleBluetooth.CMD_FLASH_NOTE +
                "#" + active + "#").getBytes(), true, 250);
    }

    private static final String CMD_GET_CHARGE_STATE = "incharge";

    /**
     * The reply carries four integers after the type and completes "incharge".
     */
    public void queryChargeStatus() {
        sendCommand(PelbeDexBleBluetooth.CMD_GET_CHARGE_STATE, ("*APP#" + PelbeDexBleBluetooth.CMD_GET_CHARGE_STATE +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_BATTERY = "battery";

    /**
     * The reply "*DEV#battery#a#b#c#" must split into exactly five values to reach
     * onUpdateBattery.
     */
    public void queryBattery() {
        sendCommand(PelbeDexBleBluetooth.CMD_BATTERY, ("*APP#" + PelbeDexBleBluetooth.CMD_BATTERY +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_EARPHONE_BLE_STATUS = "epblestat";

    public void queryEarPhoneBleStatus() {
        sendCommand(PelbeDexBleBluetooth.CMD_EARPHONE_BLE_STATUS, ("*APP#" + PelbeDexBleBluetooth.CMD_EARPHONE_BLE_STATUS +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_GET_VERSION = "version";

    /**
     * The reply "*DEV#version#x#y#" gives two strings to onQueryVersion.
     */
    public void queryVersion() {
        sendCommand(PelbeDexBleBluetooth.CMD_GET_VERSION, ("*APP#" + PelbeDexBleBluetooth.CMD_GET_VERSION +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_GET_MEMORY = "mem";

    /**
     * The device answers with one total/free pair or with two pairs. A free value of 0 suppresses
     * the callback, but the task is still completed.
     */
    public void queryDeviceStorage() {
        sendCommand(PelbeDexBleBluetooth.CMD_GET_MEMORY, ("*APP#" + PelbeDexBleBluetooth.CMD_GET_MEMORY +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_FORMAT_MEMORY = "format";

    /**
     * The "*DEV#format#" reply only completes the task. The outcome comes later in a separate
     * "*DEV#fmtret#" frame, which completes no task.
     */
    public void formatDeviceStorage() {
        if (filesReceiver.hasFileData()) {
            BleLog.w("not allowed to format when downloading files");
            return;
        }

        sendCommand(PelbeDexBleBluetooth.CMD_FORMAT_MEMORY, ("*APP#" + PelbeDexBleBluetooth.CMD_FORMAT_MEMORY +
                "#").getBytes(), true, 250);
    }

    private static final String CMD_RTC = "rtc";

    private static final String CMD_STREAM = "stream";

    /**
     * opus must be exactly pcmSize bytes, and pcmSize a whole multiple of bytes. A zero bytes
     * value makes the modulo throw ArithmeticException.
     */
    public void playOpus(byte[] opus, int bytes, int pcmSize) {
        if (opus == null || opus.length != pcmSize || bytes > pcmSize || pcmSize % bytes != 0) {
            throw new IllegalArgumentException("param is wrong!");
        }

        String command = "*APP#" + PelbeDexBleBluetooth.CMD_STREAM +
                "#" + pcmSize + "#" + bytes +
                "#";
        // The header is ASCII, so command.length() equals its byte count. Example: pcmSize 320 and
        // bytes 80 give a 19-character "*APP#stream#320#80#" and a 339-byte buffer.
        ByteBuffer buffer = ByteBuffer.allocate(command.length() + pcmSize);
        buffer.put(command.getBytes()).put(opus);
        // Written straight to the characteristic, bypassing the command queue, so it gets no
        // acknowledgement tracking and can run between queued commands.
        writeBytes(buffer.array());
    }

    /**
     * Reply type names used with notifyChild. Several equal their set counterparts, so one reply
     * string completes either task type.
     */
    private static final String CMD_GET_VOLUME = "volume";
    private static final String CMD_GET_PLAY = "play";
    private static final String CMD_GET_NOISE_CANCELLATION = "anc";
    private static final String CMD_GET_EQ = "eq";
    private static final String CMD_GET_BUTTONS = "button";
    private static final String CMD_GET_SDK_KEY = "sdkkey";
    private static final String CMD_GET_NOISE_CANCELLATION_KEY = "algkey";
    private static final String CMD_GET_APP_KEY = "appkey";
    private static final String CMD_RECORD = "record";
    private static final String CMD_RECORD_MARK = "recmark";
    private static final String CMD_ACTIVE = "active";
    private static final String CMD_OS_TYPE = "ostype";

    private static final String CMD_GET_AUTH_SN = "authsn";
    private static final String CMD_UNPAIR_DEVICE = "devunpair";
    private static final String CMD_BOUND = "bound";
    private static final String CMD_UNBOUND = "unbound";

    /**
     * File transfer types. The listreq and opusfile tasks are completed as packet headers arrive.
     */
    private static final String CMD_LIST = "listreq";
    private static final String CMD_DELETE_FILE = "delfile";
    private static final String CMD_GET_LIST = "getlist";
    private static final String CMD_OPUS_FILE = "opusfile";

    private static final String CMD_SWITCH_NETWORK = "netctrl";
    private static final String CMD_GET_NETWORK_STATE = "netstate";
    private static final String CMD_GET_NETWORK_INFO = "netinfo";
    private static final String CMD_SWITCH_NETWORK_SERVER = "serenvsw";
    private static final String CMD_SET_NETWORK_SERVER_INTERVAL = "serintvlset";
    private static final String CMD_GET_NETWORK_SERVER_INFO = "serquery";
    private static final String CMD_SET_NETWORK_SERVER_URL = "serenvset";

    /**
     * Returns false when device is null instead of throwing.
     */
    public boolean hasAbility(int ability) {
        return device != null && device.hasAbility(ability);
    }

    /**
     * Over wifi nothing is sent, and the call only returns.
     */
    public void getFilesList() {
        if (filesReceiver.hasFileData()) {
            BleLog.w("not allowed to get files list when downloading files");
            return;
        }

        if (!filesReceiver.useWifi) {
            // The command goes through filesReceiver.bluetooth, not directly through this
            // instance.
            filesReceiver.bluetooth.sendCommand(CMD_GET_LIST, ("*APP#" + CMD_GET_LIST + "#").getBytes(), true, 250);
            // Any pending message 5 is removed before a new one is posted 5000 ms ahead, so only
            // one is pending.
            filesReceiver.handler.removeMessages(5);
            filesReceiver.handler.sendEmptyMessageDelayed(5, 5000L);
        }
    }

    /**
     * An empty file name throws. During a download the call is refused with a warning.
     */
    public void deleteRecordFile(int sn, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName is null!");
        }

        if (filesReceiver.hasFileData()) {
            BleLog.w("not allowed to delete when downloading files");
            return;
        }

        String command = "*APP#" + CMD_DELETE_FILE + "#" + sn + "#" + fileName + "#";
        // Over wifi, message 8 carrying sn and fileName is posted 3000 ms ahead and the command
        // goes through the wifi client. Over BLE the command is queued under type delfile.
        if (filesReceiver.useWifi) {
            Message message = filesReceiver.handler.obtainMessage();
            message.what = FilesReceiver.MSG_WIFI_DELETE_FILE_TIMEOUT;
            message.arg1 = sn;
            message.obj = fileName;
            filesReceiver.handler.sendMessageDelayed(message, 3000L);
            filesReceiver.wifiClient.sendCommand(command, false);
            return;
        }
        filesReceiver.bluetooth.sendCommand(CMD_DELETE_FILE, command.getBytes(), true, 250);
    }

    /**
     * A null or empty list throws. When file data is already held, the call is refused with only a
     * warning.
     */
    public void downloadRecordFiles(List<PelbeDexDownloadFile> downloadFiles, boolean delete, boolean useWifi) {
        if (downloadFiles == null || downloadFiles.isEmpty()) {
            throw new IllegalArgumentException("files is null!");
        }

        if (filesReceiver.hasFileData()) {
            BleLog.w("not allowed to download when downloading files");
            return;
        }

        // The download fields are reset and the first request sent while holding
        // filesReceiver.lock.
        synchronized (filesReceiver.lock) {
            // A download needs a non-empty fileList. With none, FILE_NOT_EXIST is reported and
            // nothing is sent.
            if (!filesReceiver.fileList.isEmpty()) {
                filesReceiver.useWifi = useWifi;
                filesReceiver.stopped = false;
                filesReceiver.deleteMode = delete;
                filesReceiver.downloadFiles.clear();
                filesReceiver.downloadFiles.addAll(downloadFiles);
                filesReceiver.finishedFiles.clear();
                filesReceiver.downloadPacket = 1;
                // downloadIndex is assigned from findDownloadIndex(0) before the existence check reads
                // it.
                if (filesReceiver.isValidIndex(filesReceiver.downloadIndex = filesReceiver.findDownloadIndex(0))) {
                    if (!filesReceiver.useWifi) {
                        // BLE transfers raise the connection priority, plus 2M PHY where
                        // supported, before the first request.
                        filesReceiver.bluetooth.setConnectionPriority(true);
                    }
                    // Wifi transfer is used only with ability 22. Otherwise sendOpusFileRequest is used,
                    // even when useWifi is set.
                    if (filesReceiver.useWifi && filesReceiver.bluetooth.hasAbility(PelbeDexBleDevice.ABILITY_WIFI_V2)) {
                        filesReceiver.sendFileCtrlRequest(false, 0, filesReceiver.downloadFiles.get(filesReceiver.downloadIndex).getSn(),
                                filesReceiver.downloadPacket, filesReceiver.downloadFiles.get(filesReceiver.downloadIndex).getOffset());
                    } else {
                        filesReceiver.sendOpusFileRequest(0, filesReceiver.downloadFiles.get(filesReceiver.downloadIndex).getSn(),
                                filesReceiver.downloadPacket, filesReceiver.downloadFiles.get(filesReceiver.downloadIndex).getOffset());
                    }
                } else {
                    BleLog.w("downloaded files is not exist");
                    filesReceiver.notifyException(FilesReceiverException.FilesExceptionType.FILE_NOT_EXIST, "downloaded files is not exist");
                }
                return;
            }
            // Reached only when fileList is empty; the branch above returns in every other case.
            filesReceiver.notifyException(FilesReceiverException.FilesExceptionType.FILE_NOT_EXIST, "No downloadable files on the device");
        }
    }

    public void stopDownloadFiles() {
        BleLog.pi("stop download");
        filesReceiver.stopDownload();
    }

    public String getDeviceKey() {
        return device.getKey();
    }

    /**
     * Used by every queued command and by playOpus. It dereferences primaryService and
     * writeCharacteristic, so it throws NullPointerException before onConnectSuccess has set them.
     * Outcomes arrive in writeCallback, where any failure drops the connection.
     */
    public void writeBytes(byte[] bytes) {
        bleManager.write(device, primaryService.getUuid().toString(), writeCharacteristic.getUuid().toString(), bytes, writeCallback);
    }

    /**
     * Ranges: sceneMode 0 to 3, audioMode 0 to 2, recordMode 0 to 2. The reply shape depends on
     * protocol version, as handled in the record branch of handleNotifyData.
     */
    public void record(int sceneMode, int audioMode, int recordMode) {
        if (sceneMode < 0 || sceneMode > 3) {
            throw new IllegalArgumentException("param is wrong!");
        }
        if (audioMode != 0 && audioMode != 1 && audioMode != 2) {
            throw new IllegalArgumentException("param is wrong!");
        }
        if (recordMode < 0 || recordMode > 2) {
            throw new IllegalArgumentException("param is wrong!");
        }

        String command = "*APP#" + PelbeDexBleBluetooth.CMD_RECORD +
                "#" + sceneMode + "#" +
                audioMode + "#" + recordMode + "#";

        // Scene modes 1 and 3 are refused during a download and renegotiate the MTU before
        // recording; other modes send at once.
        if (sceneMode == 1 || sceneMode == 3) {
            if (filesReceiver.hasFileData()) {
                BleLog.w("not allowed to record when downloading files");
                return;
            }

            // The record command is queued only from onMtuChanged, after the "mtu" task has been
            // completed.
            PelbeDexBleMtuCallback mtuCallback = new PelbeDexBleMtuCallback() {
                @Override
                public void onMtuChanged(int mtu) {
                    commandTaskManager.onNotificationReceived("mtu");
                    sendCommand(PelbeDexBleBluetooth.CMD_RECORD, command.getBytes(), true, 250);
                }

                // Empty, so an MTU failure means no record command is sent and no callback is
                // told.
                @Override
                public void onFailure(BleException exception) {
                }
            };
            commandTaskManager.addTask(new SetMtuTask(mtuCallback));
        } else {
            sendCommand(PelbeDexBleBluetooth.CMD_RECORD, command.getBytes(), true, 250);
        }
    }

    public void recordMark() {
        sendCommand(PelbeDexBleBluetooth.CMD_RECORD_MARK, ("*APP#" + PelbeDexBleBluetooth.CMD_RECORD_MARK +
                "#").getBytes(), true, 250);
    }

    /**
     * Takes a file whose header must parse. ignoredCheck skips the idMark and SKU comparison but
     * never the device code check.
     */
    public void otaUpdate(File file, boolean ignoredCheck, int operation, PelbeDexBleOTACallback callback) {
        startOtaUpdate(false, false, file, ignoredCheck, null, operation, callback);
    }

    /**
     * Search mode: a file without a parsable header is still accepted, and a header is built from
     * the device's own details and the given version.
     */
    public void otaUpdate(File file, String version, int operation, PelbeDexBleOTACallback callback) {
        startOtaUpdate(true, false, file, false, version, operation, callback);
    }

    /**
     * Checks run in order: the file exists, a header is found or built, the version is well
     * formed, the device matches, a callback is given and no download is in progress. Each failure
     * except the missing callback is reported through callback.onFail if present and then returns.
     */
    public final void startOtaUpdate(boolean search, boolean forcible, File file, boolean ignoredCheck,
                                     String version, int operation, PelbeDexBleOTACallback callback) {
        if (file == null || !file.exists()) {
            BleLog.e("ota file is lost!");
            if (callback != null) {
                callback.onFail(new OTAException(OTAException.OTAExceptionType.FILE_LOST, "ota file is lost!"));
            }
            return;
        }

        // forcible selects the child device for the checks, while otaUpdater still receives the
        // parent device together with the flag.
        PelbeDexBleDevice usedDevice = forcible ? device.getChildDevice() : device;
        OTAUpdate.OTAHead otaHead = OTAUpdate.parseHead(file);
        // In search mode a parsed header is preferred over the built one, so the version argument
        // is used only for headerless files.
        if (search) {
            if (otaHead == null) {
                otaHead = new OTAUpdate.OTAHead();
                otaHead.deviceCode = usedDevice.getDeviceCode();
                otaHead.idMark = usedDevice.getIdMark();
                otaHead.sku = usedDevice.getSKU();
                otaHead.firmwareVersion = version;
                otaHead.headLength = 0;
            }
        } else {
            if (otaHead == null) {
                BleLog.e("ota file format is wrong!");
                if (callback != null) {
                    callback.onFail(new OTAException(OTAException.OTAExceptionType.FILE_WRONG_FORMAT, "ota file format is wrong!"));
                }
                return;
            }
        }

        // An empty firmware version fails before the format check, which would otherwise split it.
        if (TextUtils.isEmpty(otaHead.getFirmwareVersion())) {
            BleLog.e("version can not be Null!");
            if (callback != null) {
                callback.onFail(new OTAException(OTAException.OTAExceptionType.VERSION_WRONG_FORMAT, "version can not be Null!"));
            }
            return;
        }

        // The version must be three single-character numeric parts. Example: "1.2.3" passes;
        // "1.10.0" fails the length check; "1.a.3" passes it but fails parseInt; "1.2" fails the
        // count.
        String[] verInfo = otaHead.getFirmwareVersion().split("\\.");
        if (verInfo.length != 3 || verInfo[0].length() != 1 || verInfo[1].length() != 1 || verInfo[2].length() != 1) {
            BleLog.e("version format is wrong!");
            if (callback != null) {
                callback.onFail(new OTAException(OTAException.OTAExceptionType.VERSION_WRONG_FORMAT, "version format is wrong!"));
            }
            return;
        }
        // The parsed values are discarded; parsing only proves each part is a digit.
        try {
            Integer.parseInt(verInfo[0]);
            Integer.parseInt(verInfo[1]);
            Integer.parseInt(verInfo[2]);
        } catch (NumberFormatException e) {
            BleLog.e("version must be digital number!", e);
            if (callback != null) {
                callback.onFail(new OTAException(OTAException.OTAExceptionType.VERSION_WRONG_FORMAT, "version must be digital number!"));
            }
            return;
        }

        if (usedDevice != null) {
            // From protocol 21, without ignoredCheck, device code, idMark and SKU must all match,
            // in that order, and the first mismatch is reported. Example: protocol 21 with
            // ignoredCheck true takes the else branch, where only the device code must match.
            if (usedDevice.getProtocolVersion() >= PelbeDexBleDevice.PROTOCOL_VERSION_21 && !ignoredCheck) {
                if (!otaHead.getDeviceCode().equals(usedDevice.getDeviceCode())) {
                    BleLog.e("device code is not match!");
                    if (callback != null) {
                        callback.onFail(new OTAException(OTAException.OTAExceptionType.DEVICE_CODE_NOT_MATCH, "device code is not match!"));
                    }
                    return;
                } else if (!otaHead.getIdMark().equals(usedDevice.getIdMark())) {
                    BleLog.e("idMark is not match!");
                    if (callback != null) {
                        callback.onFail(new OTAException(OTAException.OTAExceptionType.ID_MARK_NOT_MATCH, "idMark is not match!"));
                    }
                    return;
                } else if (!otaHead.getSku().equals(usedDevice.getSKU())) {
                    BleLog.e("sku is not match!");
                    if (callback != null) {
                        callback.onFail(new OTAException(OTAException.OTAExceptionType.SKU_NOT_MATCH, "sku is not match!"));
                    }
                    return;
                }
            } else {
                // Older protocols and ignoredCheck both compare only the device code.
                if (!otaHead.getDeviceCode().equals(usedDevice.getDeviceCode())) {
                    BleLog.e("device code is not match!");
                    if (callback != null) {
                        callback.onFail(new OTAException(OTAException.OTAExceptionType.DEVICE_CODE_NOT_MATCH, "device code is not match!"));
                    }
                    return;
                }
            }

            // The callback is optional for the failures above but required to start, so a null one
            // throws here only after validation passed.
            if (callback == null) {
                throw new IllegalArgumentException("PelbeDexBleOTACallback can not be Null!");
            }

            // A download in progress blocks OTA with a warning only; callback.onFail is not
            // called.
            if (filesReceiver.hasFileData()) {
                BleLog.w("not allowed to ota when downloading files");
                return;
            }

            // The priority is raised before the transfer starts; record status replies may lower
            // it again later.
            setConnectionPriority(true);
            otaUpdater.update(device, otaService, otaWriteCharacteristic, otaNotifyCharacteristic, forcible, file, otaHead, operation, callback);
        } else {
            BleLog.e("device is not connected!");
            if (callback != null) {
                callback.onFail(new OTAException(OTAException.OTAExceptionType.DEVICE_LOST, "device is not connected!"));
            }
        }
    }

    /**
     * Below protocol 23 this logs and does nothing.
     */
    public void stopOtaUpdate() {
        if (getProtocolVersion() < PelbeDexBleDevice.PROTOCOL_VERSION_23) {
            BleLog.e("stopOtaUpdate requires protocol version >= 23!");
            return;
        }
        otaUpdater.stopUpdate();
    }

    /**
     * Queued under type "readdevinfo" with third argument 1 and a 250 ms timeout. Execution reads
     * the read characteristic instead of writing.
     */
    public void readDeviceInfo() {
        commandTaskManager.addTask(new BleCommandTask("readdevinfo", null, 1, 250) {
            @Override
            public void executeCommand() {
                bleManager.read(device, primaryService.getUuid().toString(),
                        readCharacteristic.getUuid().toString(), new BleReadCallback() {
                            @Override
                            public void onReadSuccess(byte[] data) {
                                try {
                                    // The value is decoded with the platform default charset and
                                    // split on commas. Example: "a,b,c,d,e,f,g" gives seven fields
                                    // to onReadDeviceInfo.
                                    String info = new String(data);
                                    String[] infos = info.split(",");
                                    // With fewer than seven fields the result is logged only and
                                    // the task is not completed; fields beyond the seventh are
                                    // ignored.
                                    if (infos.length >= 7) {
                                        callback.onReadDeviceInfo(infos[0], infos[1], infos[2], infos[3], infos[4], infos[5], infos[6]);
                                        commandTaskManager.onNotificationReceived("readdevinfo");
                                    }
                                    BleLog.pi("readDeviceInfo : ".concat(info));
                                } catch (Exception e) {
                                    BleLog.e("readDeviceInfo", e);
                                }
                            }

                            @Override
                            public void onReadFailure(BleException exception) {
                                BleLog.w("onReadFailure : " + exception);
                            }
                        });
            }
        });
    }

    /**
     * Ignored with a log on devices without the child-parent ability or below protocol 23.
     */
    public void setChildCallback(PelbeDexBleChildCallback callback) {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_CHILD_PARENT)) {
            BleLog.w("setChildCallback only supported by child-parent devices!");
            return;
        }

        if (getProtocolVersion() < PelbeDexBleDevice.PROTOCOL_VERSION_23) {
            BleLog.e("setChildCallback requires protocol version >= 23!");
            return;
        }

        childCallback = callback;
    }

    /**
     * Goes to this instance's own FilesReceiver, so a child wrapper's callback is separate from
     * its parent's.
     */
    public void setFilesCallback(PelbeDexBleFilesCallback callback) {
        filesReceiver.setFilesCallback(callback);
    }

    /**
     * Devices without ABILITY_NETWORK keep a null networkCallback, and network replies then only
     * complete their tasks.
     */
    public void setNetworkCallback(PelbeDexNetworkCallback callback) {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("setNetworkCallback only supported by devices with network capability!");
            return;
        }

        networkCallback = callback;
    }

    /**
     * Like every network command here, it logs and returns on devices without ABILITY_NETWORK. The
     * reply "*DEV#netctrl#s#o#" reports s == 0 as success and o == 1 as the second flag.
     */
    public void switchNetwork(boolean open) {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("switchNetwork only supported by devices with network capability!");
            return;
        }

        String command = "*APP#" + PelbeDexBleBluetooth.CMD_SWITCH_NETWORK +
                "#" + (open ? 1 : 0) + "#";
        sendCommand(PelbeDexBleBluetooth.CMD_SWITCH_NETWORK, command.getBytes(), true, 250);
    }

    /**
     * Negative values throw after the ability check. Example: id 2 with type 1 sends
     * "*APP#serenvsw#2#1#".
     */
    public void switchNetworkServer(int id, int type) {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("switchNetworkServer only supported by devices with network capability!");
            return;
        }

        if (id < 0) {
            throw new IllegalArgumentException("server region must be >= 0!");
        }
        if (type < 0) {
            throw new IllegalArgumentException("server type must be >= 0!");
        }

        String command = "*APP#" + PelbeDexBleBluetooth.CMD_SWITCH_NETWORK_SERVER +
                "#" + id + "#" +
                type + "#";
        sendCommand(PelbeDexBleBluetooth.CMD_SWITCH_NETWORK_SERVER, command.getBytes(), true, 250);
    }

    /**
     * The interval must be 1 to 86400 (24 * 60 * 60); zero throws.
     */
    public void setNetworkServerInterval(int interval) {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("setNetworkServerInterval only supported by devices with network capability!");
            return;
        }

        if (interval <= 0 || interval > 24 * 60 * 60) {
            throw new IllegalArgumentException("param is wrong!");
        }

        String command = "*APP#" + PelbeDexBleBluetooth.CMD_SET_NETWORK_SERVER_INTERVAL +
                "#" + interval + "#";
        sendCommand(PelbeDexBleBluetooth.CMD_SET_NETWORK_SERVER_INTERVAL, command.getBytes(), true, 250);
    }

    /**
     * The reply "*DEV#netstate#..." needs exactly six fields to reach onNetworkState.
     */
    public void queryNetworkState() {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("queryNetworkState only supported by devices with network capability!");
            return;
        }

        sendCommand(PelbeDexBleBluetooth.CMD_GET_NETWORK_STATE, ("*APP#" + PelbeDexBleBluetooth.CMD_GET_NETWORK_STATE +
                "#").getBytes(), true, 250);
    }

    public void queryNetworkInfo() {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("queryNetworkInfo only supported by devices with network capability!");
            return;
        }

        sendCommand(PelbeDexBleBluetooth.CMD_GET_NETWORK_INFO, ("*APP#" + PelbeDexBleBluetooth.CMD_GET_NETWORK_INFO +
                "#").getBytes(), true, 250);
    }

    public void queryNetworkServerInfo() {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("queryNetworkServerInfo only supported by devices with network capability!");
            return;
        }

        sendCommand(PelbeDexBleBluetooth.CMD_GET_NETWORK_SERVER_INFO, ("*APP#" + PelbeDexBleBluetooth.CMD_GET_NETWORK_SERVER_INFO +
                "#").getBytes(), true, 250);
    }

    /**
     * Negative region or type and an empty URL all throw after the ability check.
     */
    public void setNetworkServerUrl(int region, int type, String url) {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("setNetworkServerUrl only supported by devices with network capability!");
            return;
        }

        if (region < 0) {
            throw new IllegalArgumentException("server region must be >= 0!");
        }
        if (type < 0) {
            throw new IllegalArgumentException("server type must be >= 0!");
        }

        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url is null!");
        }

        // Base64 output uses only letters, digits, '+', '/' and '=', so the encoded URL cannot
        // contain the '#' field separator. The serquery and serenvset replies decode their URLs
        // the same way.
        String command = "*APP#" + PelbeDexBleBluetooth.CMD_SET_NETWORK_SERVER_URL +
                "#" + region + "#" +
                type + "#" + Base64.getEncoder().encodeToString(url.getBytes()) +
                "#";
        sendCommand(PelbeDexBleBluetooth.CMD_SET_NETWORK_SERVER_URL, command.getBytes(), true, 250);
    }

    /**
     * Delegates to the wifi client owned by this instance's FilesReceiver.
     */
    public boolean reconnectWifi() {
        return filesReceiver.wifiClient.reconnect();
    }

    /**
     * Passes the connected network and both endpoints to the FilesReceiver's wifi client and
     * returns its result.
     */
    public boolean onConnectedWifi(Network network, String serverIp, int serverPort, String clientIp, int clientPort) {
        return filesReceiver.wifiClient.onConnected(network, serverIp, serverPort, clientIp, clientPort);
    }

    /**
     * Queues bytes under type. The task is completed when handleNotifyData passes the same type
     * string to onNotificationReceived.
     */
    public void sendCommand(String type, byte[] bytes, boolean ack, int timeout) {
        // The third task argument is 3 when ack is requested and 0 otherwise; timeout is in
        // milliseconds.
        commandTaskManager.addTask(new BleCommandTask(type, bytes, ack ? 3 : 0, timeout) {
            @Override
            public void executeCommand() {
                writeBytes(bytes);
            }
        });
    }

    /**
     * Package-private, unlike the other type names, and equal to CMD_GET_NOISE_CANCELLATION_KEY
     * used on the reply side.
     */
    static final String CMD_GET_ALG_KEY = "algkey";

    /**
     * The key must be exactly 16 bytes, otherwise the call throws; a null key throws
     * NullPointerException on the length read.
     */
    public final void sendNoiseKey(byte[] key) {
        if (key.length != 16) {
            throw new IllegalArgumentException("param is wrong!");
        }

        // 11 + 16 + 2 = 29 bytes, exactly "*APP#algkey#" (12) plus the key (16) plus "#" (1).
        ByteBuffer buffer = ByteBuffer.allocate(11 + key.length + 2);
        buffer.put(("*APP#" + PelbeDexBleBluetooth.CMD_GET_ALG_KEY +
                "#").getBytes()).put(key).put("#".getBytes());
        sendCommand(PelbeDexBleBluetooth.CMD_GET_ALG_KEY, buffer.array(), true, 250);
    }

    /**
     * Returns 0 without a device, which fails every protocol threshold check in this file.
     */
    public final int getProtocolVersion() {
        if (device != null) {
            return device.getProtocolVersion();
        }
        return 0;
    }

    /**
     * Wraps a command for the child device as "*APP#child#&lt;command&gt;#".
     */
    public static byte[] wrapChildData(byte[] data) {
        // The prefix is 12 bytes and the suffix 2, so 5 data bytes become 12 + 5 + 2 = 19 bytes.
        byte[] prefix = "*APP#child#<".getBytes();
        byte[] suffix = ">#".getBytes();
        byte[] wrapped = new byte[prefix.length + data.length + suffix.length];
        System.arraycopy(prefix, 0, wrapped, 0, prefix.length);
        System.arraycopy(data, 0, wrapped, prefix.length, data.length);
        System.arraycopy(suffix, 0, wrapped, prefix.length + data.length, suffix.length);
        return wrapped;
    }

    /**
     * Receives every notification from the primary characteristic and runs setup once
     * notifications are enabled.
     */
    public final BleNotifyCallback notifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            // The app is told the link is ready before authentication has finished; a failing auth
            // reply can still disconnect it.
            callback.onBlePrepared();

            {
                // Protocol 21 and later authenticate with the encrypted app key; older devices use
                // the SDK key exchange.
                int version = getProtocolVersion();
                if (version >= 21) {
                    // A null, empty or non-16-character appKey disconnects at once with APP_KEY.
                    if (!TextUtils.isEmpty(appKey) && appKey.length() == 16) {
                        try {
                            byte[] aesAppKey = Auth.encrypt(appKey.getBytes());
                            // The extra 13 bytes are "*APP#appkey#" (12) plus the closing "#" (1).
                            ByteBuffer buffer = ByteBuffer.allocate(aesAppKey.length + 13);
                            buffer.put(("*APP#" + CMD_GET_APP_KEY +
                                    "#").getBytes()).put(aesAppKey).put("#".getBytes());
                            sendCommand(CMD_GET_APP_KEY, buffer.array(), true, 250);
                        } catch (Exception e) {
                            bleManager.disconnect(device);
                            callback.onBleFailed(ErrorType.APP_KEY);
                            BleLog.e("App key is error!");
                        }
                    } else {
                        bleManager.disconnect(device);
                        callback.onBleFailed(ErrorType.APP_KEY);
                        BleLog.e("App key is wrong!");
                    }
                } else {
                    try {
                        // When Auth.init does not return 16 bytes, nothing is sent and no failure
                        // is reported.
                        byte[] sdkKey = Auth.init();
                        if (sdkKey != null && sdkKey.length == 16) {
                            // The key is stored before sending, so the "*DEV#sdkkey#" reply can be
                            // checked against it.
                            System.arraycopy(sdkKey, 0, authKey, 0, sdkKey.length);
                            // 29 bytes hold "*APP#sdkkey#" (12), the key (16) and "#" (1).
                            ByteBuffer buffer = ByteBuffer.allocate(29);
                            buffer.put(("*APP#" + CMD_GET_SDK_KEY +
                                    "#").getBytes()).put(sdkKey)
                                    .put("#".getBytes());
                            sendCommand(CMD_GET_SDK_KEY, buffer.array(), true, 250);
                        } else {
                            BleLog.w("SDK key is wrong!");
                        }
                    } catch (Exception e) {
                        BleLog.e("SDK key is lost!");
                    }
                }
            }

            // Device type 1 or ability 27 takes part in the noise-cancellation key exchange.
            if (device.getDeviceType() == 1 || device.hasAbility(27)) {
                // When a cipher key is already held, this step sends nothing.
                if (NoiseCancellation.hasCipherKey()) {
                    BleLog.pi("Noise cancellation has loaded");
                } else {
                    try {
                        byte[] noiseKey = NoiseCancellation.init();
                        if (noiseKey != null && noiseKey.length == 16) {
                            sendNoiseKey(noiseKey);
                        } else {
                            BleLog.w("Noise cancellation is wrong!");
                        }
                        // setCipherKey(null) runs whether or not the key was sent. The
                        // "*DEV#algkey#" reply later stores the device's 16 bytes with
                        // setCipherKey.
                        NoiseCancellation.setCipherKey(null);
                    } catch (Exception e) {
                        BleLog.e("Noise cancellation is lost!");
                    }
                }
            }

            // Devices of type AI_NOTES or with ABILITY_RTC get the phone clock.
            if (device.getDeviceType() == PelbeDexBleDevice.AI_NOTES || device.hasAbility(PelbeDexBleDevice.ABILITY_RTC)) {
                // Whole seconds since the Unix epoch; for example 1234567890123 ms becomes
                // 1234567890, sent as "*APP#rtc#1234567890#".
                long current = System.currentTimeMillis() / 1000;
                sendCommand(CMD_RTC, ("*APP#" + CMD_RTC + "#" +
                        current + "#").getBytes(), true, 250);
            }

            // From protocol 17 the OS type is sent as 0. All of these commands are queued, so they
            // run in the order issued here.
            if (getProtocolVersion() >= PelbeDexBleDevice.PROTOCOL_VERSION_17) {
                sendCommand(CMD_OS_TYPE, ("*APP#" + CMD_OS_TYPE +
                        "#" + 0 + "#").getBytes(), true, 250);
            }
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            // Failing to enable notifications ends the connection, since no reply could be
            // received.
            BleLog.w("onNotifyFailure : " + exception);
            bleManager.disconnect(device);
            callback.onBleFailed(ErrorType.NOTIFY);
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            try {
                String header = new String(data);
                // Child frames are unwrapped and parsed with child = true; anything else is parsed
                // as the parent's own.
                if (header.startsWith("*DEV#child#")) {
                    byte[] rawData = null;
                    // child payload is framed as "*DEV#child#<...>#"
                    if (data.length >= 14 && data[11] == '<' && data[data.length - 2] == '>') {
                        // Example: "*DEV#child#<*DEV#volume#3#>#" is 28 bytes, and the 14-byte
                        // inner frame is copied from index 12.
                        rawData = new byte[data.length - 14];
                        System.arraycopy(data, 12, rawData, 0, rawData.length);
                    } else {
                        BleLog.w("child data is wrong!");
                    }

                    if (rawData != null) {
                        handleNotifyData(rawData, true);
                    }
                } else {
                    handleNotifyData(data, false);
                }
            } catch (Exception e) {
                BleLog.e("ble receive data wrong!", e);
            }
        }

        // Completes the task named by command. Child replies append "#child", so "battery" from a
        // child completes "battery#child".
        private void notifyChild(String command, boolean child) {
            commandTaskManager.onNotificationReceived(child ? (command + "#child") : command);
        }

        // Matches recv against each "*DEV#name#" prefix in turn. Any parse error in a branch is
        // caught below and only logged, and that task stays pending.
        private void handleNotifyData(byte[] data, boolean child) {
            try {
                String recv = new String(data);
                // split drops trailing empty strings, so "*DEV#volume#30#" yields ["*DEV",
                // "volume", "30"] with length 3, which the volume branch requires.
                String[] values = recv.split("#");
                if (child) {
                    // Child connection reports are handled before the childBluetooth and
                    // childCallback checks, since they create or remove the child wrapper.
                    if (recv.startsWith("*DEV#connstate#") && values.length >= 6) {
                        boolean connected = Integer.parseInt(values[2]) == 1;
                        boolean authed = Integer.parseInt(values[3]) == 1;
                        String category = values[4];
                        if (connected) {
                            PelbeDexBleDevice childDevice = device.getChildDevice();
                            if (childDevice == null) {
                                // Example: "*DEV#connstate#1#1#ab#8#" followed by data puts the
                                // payload at 15 + 2 + 2 + 3 + 2 = 24.
                                int offset = "*DEV#connstate#".length() + values[2].length() + 1 + values[3].length() + 1 +
                                        values[4].length() + 1 + values[5].length() + 1;
                                int dataLength = Integer.parseInt(values[5]);
                                // The declared length must fit in the frame; otherwise the child
                                // device stays null and the failure is logged.
                                if (dataLength >= 0 && offset <= data.length && dataLength <= data.length - offset) {
                                    byte[] dataBuffer = Arrays.copyOfRange(data, offset, offset + dataLength);
                                    byte[] decoded = Base64.getDecoder().decode(dataBuffer);
                                    // At least 16 decoded bytes are needed; bytes 3 to 8 form the
                                    // 6-byte address passed to getRemoteDevice.
                                    if (decoded.length >= 3 + 6 + 7) {
                                        final byte[] addressData = Arrays.copyOfRange(decoded, 3, 3 + 6);
                                        // The full decoded buffer, not only the address, goes to
                                        // createChildDevice.
                                        BluetoothDevice bluetoothDevice = bleManager.getBluetoothAdapter().getRemoteDevice(addressData);
                                        childDevice = device.createChildDevice(bluetoothDevice, decoded);
                                    }
                                }
                            }

                            if (childDevice != null) {
                                PelbeDexBleBluetooth registeredChildBluetooth = PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController()
                                        .getBleBluetooth(device.getChildDevice());
                                // A registered child wrapper belonging to another parent is
                                // replaced; a new wrapper is created and registered on every
                                // connected report.
                                if (registeredChildBluetooth instanceof PelbeDexBleChildBluetooth &&
                                        ((PelbeDexBleChildBluetooth) registeredChildBluetooth).getParentBluetooth() != PelbeDexBleBluetooth.this) {
                                    PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().removeBleBluetooth(registeredChildBluetooth);
                                }
                                PelbeDexBleChildBluetooth newChildBluetooth = new PelbeDexBleChildBluetooth(childDevice, PelbeDexBleBluetooth.this);
                                PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().addBleBluetooth(newChildBluetooth);
                                childBluetooth = newChildBluetooth;
                            } else {
                                BleLog.w("failed to create child device!");
                            }
                        } else {
                            PelbeDexBleBluetooth registeredChildBluetooth = PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController()
                                    .getBleBluetooth(device.getChildDevice());
                            // On disconnect the registered child wrapper is removed and
                            // childBluetooth cleared, so later child frames are dropped.
                            PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().removeBleBluetooth(registeredChildBluetooth);
                            childBluetooth = null;
                        }
                        // Connection reports complete no task; childCallback is called directly
                        // here.
                        childCallback.onConnectedStatus(connected, authed, category);
                        return;
                    }

                    // Both checks apply only to child frames; parent frames always go on with this
                    // instance's fields.
                    if (childBluetooth == null) {
                        BleLog.e("child device not connect");
                        return;
                    }

                    if (childCallback == null) {
                        BleLog.e("need call PelbeDexBleManager.setChildCallback()");
                        return;
                    }
                }

                // Child messages go to childCallback and to the child wrapper's own FilesReceiver
                // and network callback. Parent messages use this instance's fields. The child
                // callback is held as an PelbeDexBleCallback, so it serves every branch below.
                PelbeDexBleCallback callback = child ? PelbeDexBleBluetooth.this.childCallback : PelbeDexBleBluetooth.this.callback;
                // childBluetooth is non-null here for child frames because of the check above.
                FilesReceiver filesReceiver = child ? childBluetooth.getFilesReceiver() : PelbeDexBleBluetooth.this.filesReceiver;
                PelbeDexNetworkCallback networkCallback = child ? childBluetooth.getNetworkCallback() : PelbeDexBleBluetooth.this.networkCallback;
                // A stream header starts a frame. Payload beyond this notification arrives in
                // later notifications without a "*DEV#" prefix.
                if (recv.startsWith("*DEV#stream#")) {
                    if (values.length >= 5) {
                        frameLength = Integer.parseInt(values[2]);
                        streamIndex = Integer.parseInt(values[3]);
                        // Example: "*DEV#stream#100#5#" with 40 payload bytes gives offset 12 + 4
                        // + 2 = 18 and receivedLength 40, short of 100, so the frame stays open.
                        int offset = "*DEV#stream#".length() + values[2].length() + 1 + values[3].length() + 1;
                        receivedLength = data.length - offset;

                        // A negative length or a payload longer than announced discards the frame
                        // and clears the buffer.
                        if (frameLength < 0 || receivedLength < 0 || receivedLength > frameLength) {
                            BleLog.w("frame data wrong!");
                            receivedLength = 0;
                            streamBuffer = null;
                            return;
                        }
                        // A new header replaces any unfinished stream frame.
                        streamBuffer = Arrays.copyOfRange(data, offset, data.length);

                        // A frame that fits in one notification is delivered at once.
                        if (receivedLength == frameLength) {
                            callback.onStream(streamBuffer, streamIndex, frameLength);
                            receivedLength = 0;
                            streamBuffer = null;
                            BleLog.i("frame done = " + streamIndex + ", " + frameLength);
                        }
                    }
                } else if (recv.startsWith("*DEV#listreq#")) {
                    // The second field is the payload length and the third a long passed on as is.
                    // The payload must fit entirely in this notification.
                    if (values.length >= 5) {
                        int len = Integer.parseInt(values[3]);
                        // Example: "*DEV#listreq#1#6#123#" puts the 6-byte payload at 13 + 2 + 2 +
                        // 4 = 21.
                        int offset = "*DEV#listreq#".length() + values[2].length() + 1 + values[3].length() + 1 +
                                values[4].length() + 1;
                        // A length that runs past the frame drops the packet with a warning, and
                        // the listreq task is not completed.
                        if (len < 0 || offset > data.length || len > data.length - offset) {
                            BleLog.w("file list data wrong!");
                            return;
                        }
                        byte[] list = new byte[len];
                        System.arraycopy(data, offset, list, 0, len);

                        // Only one packet is passed to the receiver per notification; assembling
                        // the list is left to FilesReceiver.
                        filesReceiver.onFileListPacket(Integer.parseInt(values[2]), len,
                                Long.parseLong(values[4]), list);
                        notifyChild(CMD_LIST, child);
                    }
                } else if (recv.startsWith("*DEV#flist#")) {
                    // Exactly two numbers are needed; other shapes are ignored.
                    if (values.length == 4) {
                        filesReceiver.startListRequest(Integer.parseInt(values[2]), Integer.parseInt(values[3]));
                    }
                } else if (recv.startsWith("*DEV#getlist#")) {
                    // Only completes the getlist task; the list itself comes through flist and
                    // listreq frames.
                    if (values.length == 3) {
                        notifyChild(CMD_GET_LIST, child);
                    }
                } else if (recv.startsWith("*DEV#opusfile#")) {
                    if (values.length >= 7) {
                        // The opus header carries five fields in order: sn, packet total, packet
                        // index, frame length and a long checksum. "*DEV#opusfile#" is 14
                        // characters, and the payload starts after the fifth '#'.
                        opusSn = Integer.parseInt(values[2]);
                        opusTotal = Integer.parseInt(values[3]);
                        opusPacket = Integer.parseInt(values[4]);
                        frameLength = Integer.parseInt(values[5]);
                        opusChecksum = Long.parseLong(values[6]);
                        // Example: "*DEV#opusfile#3#10#1#200#987#" puts the payload at 14 + 2 + 3
                        // + 2 + 4 + 4 = 29.
                        int offset = "*DEV#opusfile#".length() + values[2].length() + 1 + values[3].length() + 1 +
                                values[4].length() + 1 + values[5].length() + 1 + values[6].length() + 1;
                        receivedLength = data.length - offset;

                        // An invalid header clears opusBuffer and returns before the task is
                        // completed.
                        if (frameLength < 0 || receivedLength < 0 || receivedLength > frameLength) {
                            BleLog.w("ble opus file data wrong!");
                            receivedLength = 0;
                            opusBuffer = null;
                            return;
                        }
                        opusBuffer = Arrays.copyOfRange(data, offset, data.length);

                        // A packet that fits in one notification is handed over immediately;
                        // otherwise the opus continuation branch completes it.
                        if (receivedLength == frameLength) {
                            filesReceiver.onOpusPacket(false, true, opusSn, opusTotal, opusPacket, frameLength, opusChecksum, opusBuffer);
                            receivedLength = 0;
                            opusBuffer = null;
                            BleLog.i("ble opus file done = " + frameLength);
                        }
                        // The opusfile task is completed when the header arrives, before a
                        // multi-notification packet is fully received.
                        notifyChild(CMD_OPUS_FILE, child);
                    }
                } else if (recv.startsWith("*DEV#wifi#")) {
                    // Status 1 means the device opened wifi and status 0 that it closed it; other
                    // statuses are ignored.
                    if (values.length >= 3) {
                        int status = Integer.parseInt(values[2]);
                        if (status == 1) {
                            notifyChild(CMD_SWITCH_WIFI, child);
                            // Fields 3 to 8 carry the wifi connection details passed to
                            // handleWifiOpened in this order.
                            filesReceiver.handleWifiOpened(values[3], Integer.parseInt(values[4]), values[5],
                                    Integer.parseInt(values[6]), values[7], values[8]);
                        } else if (status == 0) {
                            // On close, the receiver's messages 1 and 3 are removed before STOPPED
                            // is reported.
                            notifyChild(CMD_SWITCH_WIFI, child);
                            filesReceiver.handler.removeMessages(1);
                            filesReceiver.handler.removeMessages(3);
                            if (filesReceiver.callback != null) {
                                filesReceiver.callback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.STOPPED);
                            }
                        }
                    }
                } else if (recv.startsWith("*DEV#battery#")) {
                    // Exactly five fields; the three integers reach onUpdateBattery in order.
                    if (values.length == 5) {
                        callback.onUpdateBattery(Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                                Integer.parseInt(values[4]));
                        notifyChild(CMD_BATTERY, child);
                    }
                } else if (recv.startsWith("*DEV#delfile#")) {
                    // A first field of 0 is reported as success, followed by the file sn and name.
                    if (values.length == 5) {
                        filesReceiver.notifyDeleteFile(Integer.parseInt(values[2]) == 0, Integer.parseInt(values[3]),
                                values[4]);
                        notifyChild(CMD_DELETE_FILE, child);
                    }
                } else if (recv.startsWith("*DEV#bound#")) {
                    if (values.length == 4) {
                        // result == 0 is reported as success and bonded == 1 as bound; bonded also
                        // sets STATE_BOUND.
                        int result = Integer.parseInt(values[2]);
                        int bonded = Integer.parseInt(values[3]);
                        {
                            PelbeDexBleDevice usedDevice = child ? device.getChildDevice() : device;
                            if (usedDevice != null) {
                                // A child frame updates the child device; it is skipped when no
                                // child device exists.
                                usedDevice.requestState(PelbeDexBleDevice.STATE_BOUND, bonded == 1);
                            }
                            callback.onBound(result == 0, bonded == 1);
                            notifyChild(CMD_BOUND, child);
                        }
                    }
                } else if (recv.startsWith("*DEV#unbound#")) {
                    if (values.length == 4) {
                        // Any unbound reply clears STATE_BOUND, whatever its result.
                        int result = Integer.parseInt(values[2]);
                        PelbeDexBleDevice usedDevice = child ? device.getChildDevice() : device;
                        if (usedDevice != null) {
                            usedDevice.requestState(PelbeDexBleDevice.STATE_BOUND, false);
                        }
                        callback.onUnbound(result == 0);
                        notifyChild(CMD_UNBOUND, child);
                    }
                } else if (recv.startsWith("*DEV#version#")) {
                    // Set and query share reply types, so the getter names also complete set
                    // commands.
                    if (values.length == 4) {
                        callback.onQueryVersion(values[2], values[3]);
                        notifyChild(CMD_GET_VERSION, child);
                    }
                } else if (recv.startsWith("*DEV#volume#")) {
                    // The same pattern covers play, anc, eq and button: exact field counts,
                    // forwarded values, then the task type completed.
                    if (values.length == 3) {
                        callback.onSetVolume(Integer.parseInt(values[2]));
                        notifyChild(CMD_GET_VOLUME, child);
                    }
                } else if (recv.startsWith("*DEV#play#")) {
                    if (values.length == 3) {
                        callback.onPlay(Integer.parseInt(values[2]));
                        notifyChild(CMD_GET_PLAY, child);
                    }
                } else if (recv.startsWith("*DEV#anc#")) {
                    if (values.length == 3) {
                        callback.onANC(Integer.parseInt(values[2]));
                        notifyChild(CMD_GET_NOISE_CANCELLATION, child);
                    }
                } else if (recv.startsWith("*DEV#eq#")) {
                    if (values.length == 3) {
                        callback.onEQ(Integer.parseInt(values[2]));
                        notifyChild(CMD_GET_EQ, child);
                    }
                } else if (recv.startsWith("*DEV#button#")) {
                    if (values.length == 4) {
                        callback.onButton(Integer.parseInt(values[2]), Integer.parseInt(values[3]));
                        notifyChild(CMD_GET_BUTTONS, child);
                    }
                } else if (recv.startsWith("*DEV#default#")) {
                    if (values.length == 3) {
                        callback.onFactory(Integer.parseInt(values[2]) == 0);
                        notifyChild(CMD_DEVICE_FACTORY, child);
                    }
                } else if (recv.startsWith("*DEV#devrec#")) {
                    // Sent by the device on its own, so no task is completed.
                    if (values.length == 5) {
                        callback.onDeviceRecord(Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                                Integer.parseInt(values[4]));
                    }
                } else if (recv.startsWith("*DEV#switch#")) {
                    if (values.length == 3) {
                        callback.onSwitch(Integer.parseInt(values[2]));
                        notifyChild(CMD_SWITCH, child);
                    }
                } else if (recv.startsWith("*DEV#record#")) {
                    // status is parsed before the field count is checked.
                    int status = Integer.parseInt(values[2]);
                    // From protocol 24 the record reply carries a format code converted by
                    // PelbeDexOpusFormat; replies of 7 or 9 fields are accepted.
                    if (getProtocolVersion() >= PelbeDexBleDevice.PROTOCOL_VERSION_24) {
                        if (values.length == 7) {
                            callback.onRecordExtended(status, Integer.parseInt(values[3]), PelbeDexOpusFormat.convert(Long.parseLong(values[4])),
                                    Integer.parseInt(values[5]), Integer.parseInt(values[6]), 0, null);
                            notifyChild(CMD_RECORD, child);
                        } else if (values.length == 9) {
                            callback.onRecordExtended(status, Integer.parseInt(values[3]), PelbeDexOpusFormat.convert(Long.parseLong(values[4])),
                                    Integer.parseInt(values[5]), Integer.parseInt(values[6]), Integer.parseInt(values[7]), values[8]);
                            notifyChild(CMD_RECORD, child);
                        } else {
                            BleLog.w("record response parameter error");
                            notifyChild(CMD_RECORD, child);
                        }
                    } else if (values.length == 7 && getProtocolVersion() < PelbeDexBleDevice.PROTOCOL_VERSION_20) {
                        // Before protocol 20 the reply has seven fields and the sixth callback
                        // value is fixed at 0.
                        callback.onRecord(status, Integer.parseInt(values[3]), Integer.parseInt(values[4]),
                                Integer.parseInt(values[5]), Integer.parseInt(values[6]), 0);
                        notifyChild(CMD_RECORD, child);
                    } else if (values.length == 8 && getProtocolVersion() >= PelbeDexBleDevice.PROTOCOL_VERSION_20) {
                        callback.onRecord(status, Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5]),
                                Integer.parseInt(values[6]), Integer.parseInt(values[7]));
                        notifyChild(CMD_RECORD, child);
                    } else if (values.length == 10) {
                        // The ten-field form with a trailing string is checked only below protocol
                        // 24, after the two version-specific forms.
                        callback.onRecordWithSN(status, Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5]),
                                Integer.parseInt(values[6]), Integer.parseInt(values[7]), Integer.parseInt(values[8]), values[9]);
                        notifyChild(CMD_RECORD, child);
                    } else {
                        BleLog.w("record response parameter error");
                        notifyChild(CMD_RECORD, child);
                    }

                    // Status 1 or 3 raises the connection priority; any other status returns it to
                    // balanced.
                    if (status == 1 || status == 3) {
                        setConnectionPriority(true);
                    } else {
                        setConnectionPriority(false);
                    }
                } else if (recv.startsWith("*DEV#flashnote#")) {
                    // The short form passes 0 and nulls; the six-field form adds a number, a
                    // string and a converted format.
                    if (values.length == 3) {
                        callback.onFlashNote(Integer.parseInt(values[2]), 0, null, null);
                        notifyChild(CMD_FLASH_NOTE, child);
                    } else if (values.length == 6) {
                        callback.onFlashNote(Integer.parseInt(values[2]), Integer.parseInt(values[3]), values[4],
                                PelbeDexOpusFormat.convert(Long.parseLong(values[5])));
                        notifyChild(CMD_FLASH_NOTE, child);
                    }
                } else if (recv.startsWith("*DEV#recmark#")) {
                    if (values.length == 3) {
                        // The short form passes defaults ending in -1 instead of a value.
                        callback.onRecordMark(Integer.parseInt(values[2]), 0, null, 0, 0, -1);
                        notifyChild(CMD_RECORD_MARK, child);
                    } else if (values.length == 8) {
                        callback.onRecordMark(Integer.parseInt(values[2]), Integer.parseInt(values[3]), values[4],
                                Integer.parseInt(values[5]), Integer.parseInt(values[6]), Integer.parseInt(values[7]));
                        notifyChild(CMD_RECORD_MARK, child);
                    }
                } else if (recv.startsWith("*DEV#incharge#")) {
                    if (values.length == 6) {
                        callback.onChargeStatus(Integer.parseInt(values[2]), Integer.parseInt(values[3]),
                                Integer.parseInt(values[4]), Integer.parseInt(values[5]));
                        notifyChild(CMD_GET_CHARGE_STATE, child);
                    }
                } else if (recv.startsWith("*DEV#epblestat#")) {
                    if (values.length == 5) {
                        callback.onEarPhoneBleStatus(Integer.parseInt(values[2]) == 0, Integer.parseInt(values[3]) == 1,
                                Integer.parseInt(values[4]) == 1);
                        notifyChild(CMD_EARPHONE_BLE_STATUS, child);
                    }
                } else if (recv.startsWith("*DEV#authsn#")) {
                    // The four-value form is accepted only from protocol 19, and the three-value
                    // form only below it.
                    if (values.length == 5 && getProtocolVersion() < PelbeDexBleDevice.PROTOCOL_VERSION_19) {
                        callback.onAuthSN(values[2], values[3], values[4], null);
                        notifyChild(CMD_GET_AUTH_SN, child);
                    } else if (values.length == 6 && getProtocolVersion() >= PelbeDexBleDevice.PROTOCOL_VERSION_19) {
                        callback.onAuthSN(values[2], values[3], values[4], values[5]);
                        notifyChild(CMD_GET_AUTH_SN, child);
                    }
                } else if (recv.startsWith("*DEV#devpair#")) {
                    if (values.length == 3) {
                        callback.onPair(Integer.parseInt(values[2]) == 0);
                        notifyChild(CMD_SET_PAIR_DEVICE, child);
                    }
                } else if (recv.startsWith("*DEV#devunpair#")) {
                    if (values.length == 3) {
                        callback.onUnpair(Integer.parseInt(values[2]) == 0);
                        notifyChild(CMD_UNPAIR_DEVICE, child);
                    }
                } else if (recv.startsWith("*DEV#ostype#")) {
                    // "*DEV#ostype#" splits into two values.
                    if (values.length == 2) {
                        notifyChild(CMD_OS_TYPE, child);
                    }
                } else if (recv.startsWith("*DEV#mem#")) {
                    // Four fields give one storage pair and six give inner and outer pairs.
                    if (values.length == 4) {
                        long total = Long.parseLong(values[2]);
                        long free = Long.parseLong(values[3]);
                        // A free value of 0 skips the callback; the task is still completed.
                        if (free != 0) {
                            callback.onDeviceStorage(total, free);
                        }
                        notifyChild(CMD_GET_MEMORY, child);
                    } else if (values.length == 6) {
                        long inner_total = Long.parseLong(values[2]);
                        long inner_free = Long.parseLong(values[3]);
                        long outer_total = Long.parseLong(values[4]);
                        long outer_free = Long.parseLong(values[5]);
                        if (inner_free != 0 || outer_free != 0) {
                            callback.onDeviceStorage(inner_total, inner_free, outer_total, outer_free);
                        }
                        notifyChild(CMD_GET_MEMORY, child);
                    }
                } else if (recv.startsWith("*DEV#format#")) {
                    if (values.length == 3) {
                        notifyChild(CMD_FORMAT_MEMORY, child);
                    }
                } else if (recv.startsWith("*DEV#fmtret#")) {
                    // Format results complete no task; the earlier "*DEV#format#" reply already
                    // completed it.
                    if (values.length == 5) {
                        callback.onFormatStorage(Integer.parseInt(values[2]) == 0, Long.parseLong(values[3]),
                                Long.parseLong(values[4]));
                    } else if (values.length == 8) {
                        callback.onFormatStorage(Integer.parseInt(values[2]) == 0, Long.parseLong(values[3]),
                                Long.parseLong(values[4]), Integer.parseInt(values[5]) == 0,
                                Long.parseLong(values[6]), Long.parseLong(values[7]));
                    }
                } else if (recv.startsWith("*DEV#filecmd#")) {
                    // The code is converted with ResponseCmd.fromCmd and passed to the static
                    // handleBleStop.
                    if (values.length == 3) {
                        // The completed type includes the code, for example "filecmd#2".
                        FilesReceiver.ResponseCmd cmd = FilesReceiver.ResponseCmd.fromCmd(Integer.parseInt(values[2]));
                        FilesReceiver.handleBleStop(cmd);
                        notifyChild("filecmd#" + values[2], child);
                    }
                } else if (recv.startsWith("*DEV#custom#")) {
                    // The custom task type is rebuilt from the key, matching the "custom#key" type
                    // used in custom.
                    if (values.length == 3) {
                        callback.onCustom(values[2], null);
                        notifyChild(CMD_CUSTOM + "#" + values[2], child);
                    } else if (values.length == 4) {
                        callback.onCustom(values[2], values[3]);
                        notifyChild(CMD_CUSTOM + "#" + values[2], child);
                    }
                } else if (recv.startsWith("*DEV#appkey#")) {
                    // A nonzero result disconnects and reports APP_KEY through the parent's
                    // callback, even for child frames.
                    if (values.length >= 3) {
                        if (Integer.parseInt(values[2]) == 0) {
                            BleLog.pi("App key is authorized");
                        } else {
                            bleManager.disconnect(device);
                            PelbeDexBleBluetooth.this.callback.onBleFailed(ErrorType.APP_KEY);
                            BleLog.pi("App key is not authorized");
                        }
                        notifyChild(CMD_GET_APP_KEY, child);
                    }
                } else if (recv.startsWith("*DEV#sdkkey#")) {
                    if (values.length >= 3) {
                        // The 16 bytes follow the 12-character prefix directly. A shorter frame
                        // throws in arraycopy and is caught below.
                        byte[] randomData = new byte[16];
                        System.arraycopy(data, "*DEV#sdkkey#".length(), randomData, 0, randomData.length);
                        // The sdkkey task is completed only when Auth.auth accepts the reply; a
                        // rejected reply leaves it pending.
                        if (Auth.auth(authKey, randomData)) {
                            notifyChild(CMD_GET_SDK_KEY, child);
                            BleLog.pi("SDK is loaded");
                        } else {
                            BleLog.pi("SDK is wrong");
                        }
                    }
                } else if (recv.startsWith("*DEV#algkey#")) {
                    if (values.length >= 3) {
                        // As with sdkkey, the 16 bytes are copied raw from right after the prefix,
                        // not split on '#'.
                        byte[] randomData = new byte[16];
                        System.arraycopy(data, "*DEV#algkey#".length(), randomData, 0, randomData.length);
                        // Storing the device's bytes here loads the noise-cancellation key.
                        NoiseCancellation.setCipherKey(randomData);
                        notifyChild(CMD_GET_NOISE_CANCELLATION_KEY, child);
                        BleLog.pi("Noise cancellation is loaded");
                    }
                } else if (recv.startsWith("*DEV#cofftime#")) {
                    // cofftime and offtime replies share a shape but complete different task
                    // types; micgain, blename and btname follow the same pattern.
                    if (values.length == 4) {
                        callback.onOffTime(Integer.parseInt(values[2]) == 0, Integer.parseInt(values[3]));
                        notifyChild(CMD_GET_OFF_TIME, child);
                    }
                } else if (recv.startsWith("*DEV#offtime#")) {
                    if (values.length == 4) {
                        callback.onOffTime(Integer.parseInt(values[2]) == 0, Integer.parseInt(values[3]));
                        notifyChild(CMD_SET_OFF_TIME, child);
                    }
                } else if (recv.startsWith("*DEV#cmicgain#")) {
                    if (values.length == 6) {
                        callback.onMicGain(Integer.parseInt(values[2]) == 0, Integer.parseInt(values[3]), Integer.parseInt(values[4]),
                                Integer.parseInt(values[5]));
                        notifyChild(CMD_GET_MIC_GAIN, child);
                    }
                } else if (recv.startsWith("*DEV#micgain#")) {
                    if (values.length == 6) {
                        callback.onMicGain(Integer.parseInt(values[2]) == 0, Integer.parseInt(values[3]), Integer.parseInt(values[4]),
                                Integer.parseInt(values[5]));
                        notifyChild(CMD_MIC_GAIN, child);
                    }
                } else if (recv.startsWith("*DEV#blename#")) {
                    if (values.length == 4) {
                        callback.onBleName(Integer.parseInt(values[2]) == 0, values[3]);
                        notifyChild(CMD_SET_BLE_NAME, child);
                    }
                } else if (recv.startsWith("*DEV#cblename#")) {
                    if (values.length == 4) {
                        callback.onBleName(Integer.parseInt(values[2]) == 0, values[3]);
                        notifyChild(CMD_GET_BLE_NAME, child);
                    }
                } else if (recv.startsWith("*DEV#btname#")) {
                    if (values.length == 4) {
                        callback.onBluetoothName(Integer.parseInt(values[2]) == 0, values[3]);
                        notifyChild(CMD_SET_BLUETOOTH_NAME, child);
                    }
                } else if (recv.startsWith("*DEV#cbtname#")) {
                    if (values.length == 4) {
                        callback.onBluetoothName(Integer.parseInt(values[2]) == 0, values[3]);
                        notifyChild(CMD_GET_BLUETOOTH_NAME, child);
                    }
                } else if (recv.startsWith("*DEV#edr#")) {
                    // EDR replies carry a number and two strings.
                    if (values.length == 5) {
                        callback.onEDR(Integer.parseInt(values[2]), values[3], values[4]);
                        notifyChild(CMD_EDR, child);
                    }
                } else if (recv.startsWith("*DEV#call#")) {
                    // The short form passes an empty string instead of null.
                    if (values.length == 4) {
                        callback.onCall(Integer.parseInt(values[2]), values[3]);
                        notifyChild(CMD_CALL, child);
                    } else if (values.length == 3) {
                        callback.onCall(Integer.parseInt(values[2]), "");
                        notifyChild(CMD_CALL, child);
                    }
                } else if (recv.startsWith("*DEV#rtc#")) {
                    // The rtc task is completed before the result is logged; the timestamp is only
                    // logged.
                    if (values.length == 4) {
                        int ret = Integer.parseInt(values[2]);
                        notifyChild(CMD_RTC, child);
                        BleLog.pi("RTC set " + (ret == 0 ? "success" : "fail") + ", time = " + Long.parseLong(values[3]));
                    }
                } else if (recv.startsWith("*DEV#netctrl#")) {
                    // Network replies use networkCallback chosen above, so a child frame reports
                    // to the child wrapper's callback.
                    if (values.length == 4) {
                        int status = Integer.parseInt(values[2]);
                        // A null network callback skips reporting, but the task is still
                        // completed.
                        if (networkCallback != null) {
                            networkCallback.onSwitchNetwork(status == 0, Integer.parseInt(values[3]) == 1);
                        }
                        notifyChild(PelbeDexBleBluetooth.CMD_SWITCH_NETWORK, child);
                    }
                } else if (recv.startsWith("*DEV#netstate#")) {
                    if (values.length == 6) {
                        int status = Integer.parseInt(values[2]);
                        if (networkCallback != null) {
                            networkCallback.onNetworkState(status == 0, Integer.parseInt(values[3]) == 1, Integer.parseInt(values[4]), Integer.parseInt(values[5]));
                        }
                        notifyChild(PelbeDexBleBluetooth.CMD_GET_NETWORK_STATE, child);
                    }
                } else if (recv.startsWith("*DEV#netinfo#")) {
                    if (values.length == 7) {
                        int status = Integer.parseInt(values[2]);
                        if (networkCallback != null) {
                            networkCallback.onNetworkInfo(status == 0, values[3], values[4], values[5], values[6]);
                        }
                        notifyChild(PelbeDexBleBluetooth.CMD_GET_NETWORK_INFO, child);
                    }
                } else if (recv.startsWith("*DEV#serenvsw#")) {
                    if (values.length == 5) {
                        int status = Integer.parseInt(values[2]);
                        if (networkCallback != null) {
                            networkCallback.onSwitchNetworkServer(status == 0, Integer.parseInt(values[3]), Integer.parseInt(values[4]));
                        }
                        notifyChild(PelbeDexBleBluetooth.CMD_SWITCH_NETWORK_SERVER, child);
                    }
                } else if (recv.startsWith("*DEV#serintvlset#")) {
                    if (values.length == 4) {
                        int status = Integer.parseInt(values[2]);
                        if (networkCallback != null) {
                            networkCallback.onNetworkServerInterval(status == 0, Integer.parseInt(values[3]));
                        }
                        notifyChild(PelbeDexBleBluetooth.CMD_SET_NETWORK_SERVER_INTERVAL, child);
                    }
                } else if (recv.startsWith("*DEV#serquery#")) {
                    if (values.length == 7) {
                        int status = Integer.parseInt(values[2]);
                        // The URL field is Base64, the same encoding used when setting it.
                        String url = new String(Base64.getDecoder().decode(values[6]));
                        if (networkCallback != null) {
                            networkCallback.onNetworkServerInfo(status == 0, Integer.parseInt(values[3]), Integer.parseInt(values[4]), Integer.parseInt(values[5]), url);
                        }
                        notifyChild(PelbeDexBleBluetooth.CMD_GET_NETWORK_SERVER_INFO, child);
                    }
                } else if (recv.startsWith("*DEV#serenvset#")) {
                    if (values.length == 6) {
                        int status = Integer.parseInt(values[2]);
                        String url = new String(Base64.getDecoder().decode(values[5]));
                        if (networkCallback != null) {
                            networkCallback.onNetworkServerURL(status == 0, Integer.parseInt(values[3]), Integer.parseInt(values[4]), url);
                        }
                        notifyChild(PelbeDexBleBluetooth.CMD_SET_NETWORK_SERVER_URL, child);
                    }
                } else if (!recv.startsWith("*DEV#") && streamBuffer != null) {
                    // continuation of a stream frame
                    if (receivedLength + data.length == frameLength) {
                        // Example: after a 40-byte header packet for a 100-byte frame, 40 more
                        // bytes make 80 and 20 more make exactly 100, which delivers the frame.
                        streamBuffer = Arrays.copyOf(streamBuffer, frameLength);
                        System.arraycopy(data, 0, streamBuffer, receivedLength, data.length);
                        callback.onStream(streamBuffer, streamIndex, frameLength);
                        receivedLength = 0;
                        streamBuffer = null;
                        BleLog.i("frame done = " + streamIndex + ", " + frameLength);
                    } else if (receivedLength + data.length > frameLength) {
                        // Overshooting the announced length discards the whole frame.
                        BleLog.w("frame data wrong!");
                        receivedLength = 0;
                        streamBuffer = null;
                    } else {
                        // The buffer grows to the received size, and receivedLength tracks it.
                        streamBuffer = Arrays.copyOf(streamBuffer, receivedLength + data.length);
                        System.arraycopy(data, 0, streamBuffer, receivedLength, data.length);
                        receivedLength += data.length;
                    }
                } else if (!recv.startsWith("*DEV#opusfile#") && opusBuffer != null) {
                    // continuation of an opus file packet
                    if (receivedLength + data.length == frameLength) {
                        // Same reassembly as streams, ending in onOpusPacket with the header
                        // fields saved earlier.
                        opusBuffer = Arrays.copyOf(opusBuffer, frameLength);
                        System.arraycopy(data, 0, opusBuffer, receivedLength, data.length);
                        filesReceiver.onOpusPacket(false, true, opusSn, opusTotal, opusPacket, frameLength, opusChecksum, opusBuffer);
                        receivedLength = 0;
                        opusBuffer = null;
                        BleLog.i("ble opus file done = " + frameLength);
                    } else if (receivedLength + data.length > frameLength) {
                        // An overrun drops the packet without calling the receiver.
                        BleLog.w("ble opus file data wrong!");
                        receivedLength = 0;
                        opusBuffer = null;
                    } else {
                        // The buffer is copied and grown on each partial notification.
                        opusBuffer = Arrays.copyOf(opusBuffer, receivedLength + data.length);
                        System.arraycopy(data, 0, opusBuffer, receivedLength, data.length);
                        receivedLength += data.length;
                    }
                }
            } catch (Exception e) {
                BleLog.e("ble data wrong!", e);
            }
        }
    };

    /**
     * Shared by every write from writeBytes; a success does nothing.
     */
    public final BleWriteCallback writeCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess() {
        }

        @Override
        public void onWriteFailure(BleException exception) {
            // Any write failure disconnects the device and reports WRITE.
            BleLog.w("writeCallback : " + exception);
            bleManager.disconnect(device);
            callback.onBleFailed(ErrorType.WRITE);
        }
    };

    /**
     * Does nothing without a GATT for the device. High requests CONNECTION_PRIORITY_HIGH; low
     * returns to CONNECTION_PRIORITY_BALANCED.
     */
    public final void setConnectionPriority(boolean high) {
        BluetoothGatt gatt = bleManager.getBluetoothGatt(device);
        if (gatt != null) {
            if (!high) {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            } else {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                // 2M PHY is requested only when the adapter supports it, and only when raising
                // priority.
                if (bleManager.getBluetoothAdapter().isLe2MPhySupported()) {
                    gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                }
            }
        }
    }

    /**
     * Queued task that negotiates the MTU and reports the result to the given callback.
     */
    private class SetMtuTask extends BleCommandTask {
        /**
         * Notified by the MTU request; both callbacks passed here call
         * onNotificationReceived("mtu") when the MTU changes.
         */
        private final PelbeDexBleMtuCallback mtuCallback;

        SetMtuTask(PelbeDexBleMtuCallback mtuCallback) {
            // Type "mtu" with third argument 1 and a 250 ms timeout, queued like any command.
            super("mtu", null, 1, 250);
            this.mtuCallback = mtuCallback;
        }

        /**
         * Requests Constant.DEFAULT_RECORD_MTU for this instance's device.
         */
        @Override
        public void executeCommand() {
            bleManager.setMtu(device, Constant.DEFAULT_RECORD_MTU, mtuCallback);
        }
    }

}
