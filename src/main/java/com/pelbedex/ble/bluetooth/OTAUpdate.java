package com.pelbedex.ble.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.pelbedex.ble.callback.PelbeDexBleOTACallback;
import com.pelbedex.ble.data.PelbeDexBleDevice;

import java.io.File;

/**
 * OTA update over the OTA service. Only its declaration is here so far: no image header is read
 * and no update runs yet.
 */
public class OTAUpdate {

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

    public OTAUpdate(PelbeDexBleBluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    public static OTAHead parseHead(File file) {
        return null;
    }

    public void update(PelbeDexBleDevice device, BluetoothGattService otaService, BluetoothGattCharacteristic writeCharacteristic,
                       BluetoothGattCharacteristic notifyCharacteristic, boolean forcible, File file, OTAHead otaHead,
                       int operation, PelbeDexBleOTACallback callback) {
    }

    public void stopUpdate() {
    }
}
