/*
 * Performs a firmware update. parseHead reads the header and yields its fields and length. update
 * stores the session in public fields, loads the image and starts a chain of callbacks: MTU set,
 * then notify enabled, then the start command written. From then on, device replies arrive through
 * the notify callback into onReply. Those replies either write requested image slices or finish
 * the session. The running flag gates every step: fail, success and stopUpdate clear it, after
 * which later callbacks do nothing.
 */
package com.pelbedex.ble.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.pelbedex.ble.callback.BleNotifyCallback;
import com.pelbedex.ble.callback.BleWriteCallback;
import com.pelbedex.ble.callback.PelbeDexBleMtuCallback;
import com.pelbedex.ble.callback.PelbeDexBleOTACallback;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.exception.BleException;
import com.pelbedex.ble.exception.OTAException;
import com.pelbedex.ble.utils.BleLog;
import com.pelbedex.ble.utils.CheckAlgorithm;
import com.pelbedex.ble.utils.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * OTA update over the OTA service. An image file starts with the text header
 * "&lt;device code&gt;#&lt;id mark&gt;#&lt;SKU&gt;#&lt;firmware version&gt;#" within its first
 * HEAD_MAX_LENGTH bytes; the image to send follows it. An update runs on the main thread:
 * the MTU is set to DEFAULT_OTA_MTU and the OTA notify characteristic enabled;
 * "*APP#otactrl#1#&lt;operation&gt;#&lt;size&gt;#&lt;crc32&gt;#&lt;version&gt;#" announces the image and
 * the device answers "*DEV#otactrl#&lt;r&gt;#" (0: ready); it then asks for each piece with
 * "*DEV#otareq#&lt;offset&gt;#&lt;length&gt;#" and gets those image bytes as they are; with the whole
 * image it checks it and answers "*DEV#upgrade#&lt;r&gt;#" (0: updated). "*APP#otactrl#0#" stops.
 */
public class OTAUpdate {

    /**
     * The header and its four '#' terminators must end within this many leading bytes of the file.
     */
    public static final int HEAD_MAX_LENGTH = 64;

    /**
     * headLength counts the header through its last '#', which is also the offset where the image
     * bytes begin.
     */
    public static class OTAHead {
        public String deviceCode;
        public String idMark;
        public String sku;
        public String firmwareVersion;
        public int headLength;

        public String getDeviceCode() {
            return deviceCode;
        }

        public String getIdMark() {
            return idMark;
        }

        public String getSku() {
            return sku;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }
    }

    public final PelbeDexBleBluetooth bluetooth;
    public PelbeDexBleDevice device;
    public BluetoothGattService otaService;
    public BluetoothGattCharacteristic writeCharacteristic;
    public PelbeDexBleOTACallback callback;
    public byte[] image;
    /**
     * Set in update; cleared by fail, success or stopUpdate. Every callback checks it before
     * acting.
     */
    public volatile boolean running;

    public OTAUpdate(PelbeDexBleBluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    /**
     * Null when the file can't be read, or its first HEAD_MAX_LENGTH bytes hold no four
     * '#'-ended text fields.
     */
    public static OTAHead parseHead(File file) {
        // Keeps reading because read may return fewer bytes than asked for. A file shorter than 64
        // bytes is fine. Example: "AB#12#X1#1.0.2#..." yields four fields and headLength 15. Bytes
        // after the fourth '#' are not checked, and an empty file yields null.
        byte[] head = new byte[HEAD_MAX_LENGTH];
        int length = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            for (int n; length < head.length && (n = in.read(head, length, head.length - length)) > 0; ) {
                length += n;
            }
        } catch (IOException e) {
            return null;
        }
        String[] fields = new String[4];
        int start = 0;
        int count = 0;
        for (int i = 0; i < length && count < fields.length; i++) {
            if (head[i] == '#') {
                fields[count++] = new String(head, start, i - start);
                start = i + 1;
            } else if (head[i] < 0x20 || head[i] > 0x7e) {
                return null;
            }
        }
        if (count < fields.length) {
            return null;
        }
        OTAHead otaHead = new OTAHead();
        otaHead.deviceCode = fields[0];
        otaHead.idMark = fields[1];
        otaHead.sku = fields[2];
        otaHead.firmwareVersion = fields[3];
        otaHead.headLength = start;
        return otaHead;
    }

    /**
     * running is set before the checks so that fail can report. The whole file is read into
     * memory. The sequence then runs: setMtu, notify in onMtuChanged, and the start command in
     * onNotifySuccess. The start command has no written callback, so only the device's reply moves
     * things on.
     */
    public void update(PelbeDexBleDevice device, BluetoothGattService otaService, BluetoothGattCharacteristic writeCharacteristic,
                       BluetoothGattCharacteristic notifyCharacteristic, boolean forcible, File file, OTAHead otaHead,
                       int operation, PelbeDexBleOTACallback callback) {
        this.device = device;
        this.otaService = otaService;
        this.writeCharacteristic = writeCharacteristic;
        this.callback = callback;
        running = true;
        if (otaService == null || writeCharacteristic == null || notifyCharacteristic == null) {
            fail(OTAException.OTAExceptionType.DEVICE_LOST, "ota service lost!");
            return;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] all = new byte[(int) in.length()];
            in.readFully(all);
            // Math.min keeps the range valid even if the file is shorter than the recorded header
            // length.
            image = Arrays.copyOfRange(all, Math.min(otaHead.headLength, all.length), all.length);
        } catch (IOException e) {
            fail(OTAException.OTAExceptionType.FILE_LOST, "ota file is lost!");
            return;
        }
        String start = "*APP#otactrl#1#" + operation + "#" + image.length + "#" + CheckAlgorithm.checkData(true, image)
                + "#" + otaHead.getFirmwareVersion() + "#";
        BleNotifyCallback notifyCallback = new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                write(start.getBytes(), null);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                fail(OTAException.OTAExceptionType.DEVICE_LOST, exception.toString());
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                try {
                    // A malformed reply, such as a non-numeric field, is logged and dropped
                    // without ending the update.
                    onReply(new String(data));
                } catch (RuntimeException e) {
                    BleLog.e("ota reply is wrong", e);
                }
            }
        };
        bluetooth.bleManager.setMtu(device, Constant.DEFAULT_OTA_MTU, new PelbeDexBleMtuCallback() {
            @Override
            public void onMtuChanged(int mtu) {
                // A session stopped or failed while the MTU request was pending does not go on to
                // enable notifications.
                if (running) {
                    bluetooth.bleManager.notify(device, otaService.getUuid().toString(), notifyCharacteristic.getUuid().toString(), notifyCallback);
                }
            }

            @Override
            public void onFailure(BleException exception) {
                fail(OTAException.OTAExceptionType.DEVICE_LOST, exception.toString());
            }
        });
    }

    /**
     * split drops the trailing empty field, so "*DEV#otactrl#0#" gives three values with the
     * result in values[2]. A request needs a fourth value.
     */
    private void onReply(String reply) {
        String[] values = reply.split("#");
        if (!running || values.length < 3) {
            return;
        }
        if (reply.startsWith("*DEV#otactrl#")) {
            if (Integer.parseInt(values[2]) == 0) {
                callback.onPrepared();
            } else {
                fail(OTAException.OTAExceptionType.FILE_WRONG_FORMAT, "device refused the ota file!");
            }
        } else if (reply.startsWith("*DEV#otareq#") && values.length >= 4) {
            int offset = Integer.parseInt(values[2]);
            int length = Integer.parseInt(values[3]);
            // The comparison avoids the overflow that offset + length could hit. Example: image
            // 1000, offset 990, length 20: 990 > 980, so the request fails.
            if (offset < 0 || length < 0 || offset > image.length - length) {
                fail(OTAException.OTAExceptionType.FILE_WRONG_FORMAT, "ota request is out of the file!");
                return;
            }
            // Progress is reported only after the slice's write succeeds, as the end offset
            // against the image size.
            write(Arrays.copyOfRange(image, offset, offset + length), () -> callback.onProgress(offset + length, image.length));
        } else if (reply.startsWith("*DEV#upgrade#")) {
            if (Integer.parseInt(values[2]) == 0) {
                // Cleared first, so nothing after success can report onFail.
                running = false;
                callback.onSuccess();
            } else {
                fail(OTAException.OTAExceptionType.FILE_WRONG_FORMAT, "device rejected the ota file!");
            }
        }
    }

    private void write(byte[] data, Runnable written) {
        bluetooth.bleManager.write(device, otaService.getUuid().toString(), writeCharacteristic.getUuid().toString(), data, new BleWriteCallback() {
            @Override
            public void onWriteSuccess() {
                if (running && written != null) {
                    written.run();
                }
            }

            @Override
            public void onWriteFailure(BleException exception) {
                fail(OTAException.OTAExceptionType.DEVICE_LOST, exception.toString());
            }
        });
    }

    /**
     * Only a running update reports, once.
     */
    private void fail(OTAException.OTAExceptionType type, String message) {
        if (running) {
            running = false;
            BleLog.e(message);
            callback.onFail(new OTAException(type, message));
        }
    }

    /**
     * Tells the device to drop what it has; no callback follows.
     */
    public void stopUpdate() {
        if (running) {
            running = false;
            // running is cleared before writing, so a failure of this write reaches no callback.
            write("*APP#otactrl#0#".getBytes(), null);
        }
    }
}
