/*
 * Turns a BLE advertisement into a device record. convertDevice walks the scan record's
 * length-type structures and reads the flags and the local name. It also reads a fixed-offset
 * manufacturer payload: device code, id mark, state byte, ability bits, protocol version and, from
 * version 0x15, SKU, an "NV" marker and colour. Any record that fails its checks gives null. A
 * second convertDevice reads the same payload without the type byte to build a child device that
 * shares the parent's id mark, and createChildDevice caches that child on the parent. abilities
 * and states are bit sets indexed by the ABILITY_ and STATE_ constants, and the object travels as
 * a Parcelable.
 */
package com.pelbedex.ble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pelbedex.ble.utils.BleLog;

import java.util.Arrays;

public class PelbeDexBleDevice extends BleDevice {
    /**
     * Compared numerically against the version byte from the payload. In both convertDevice
     * methods, a value of 0x15 or more turns on the SKU, NV and colour fields.
     */
    public static final int PROTOCOL_VERSION_16 = 0x10;
    public static final int PROTOCOL_VERSION_17 = 0x11;
    public static final int PROTOCOL_VERSION_18 = 0x12;
    public static final int PROTOCOL_VERSION_19 = 0x13;
    public static final int PROTOCOL_VERSION_20 = 0x14;
    public static final int PROTOCOL_VERSION_21 = 0x15;
    public static final int PROTOCOL_VERSION_22 = 0x16;
    public static final int PROTOCOL_VERSION_23 = 0x17;
    public static final int PROTOCOL_VERSION_24 = 0x18;
    /**
     * These are bit positions in the 32-bit abilities word, not masks. hasAbility tests 1 <<
     * value, so ABILITY_STORAGE (31) is the top bit, taken from the first of the four big-endian
     * ability bytes.
     */
    public static final byte ABILITY_RECORD_PAUSE_RESUME = 17; // Record pause/resume support.
    public static final byte ABILITY_RECORD_MARK = 18; // Record mark support.
    public static final byte ABILITY_FLASH_NOTE = 19; // Flash note support.
    public static final byte ABILITY_NETWORK = 20;   // Network support.
    public static final byte ABILITY_CHILD_PARENT = 21;   // Parent/child feature support.
    public static final byte ABILITY_BUDS_1V1 = 23; // 1v1 buds support.
    public static final byte ABILITY_WIFI_V2 = 22;   // Wifi support, version 2.
    public static final byte ABILITY_MEDIA_RECORD = 24; // Media record support.
    public static final byte ABILITY_RTC = 25; // RTC support.
    public static final byte ABILITY_BLUETOOTH = 26; // Bluetooth support.
    public static final byte ABILITY_MEETING_NC = 27; // Meeting: NC support.
    public static final byte ABILITY_CALL_RECORD = 28; // Call recording support.
    public static final byte ABILITY_MEETING_RECORD = 29; // Meeting: recording support.
    public static final byte ABILITY_WIFI = 30;   // Wifi support, version 1.
    public static final byte ABILITY_STORAGE = 31; // Storage support.

    /**
     * Bit positions in the states byte, read by hasState and changed by requestState.
     */
    public static final byte STATE_BOUND = 6;   // Bound state.
    public static final byte STATE_AI_MODE = 7;   // AI mode state.

    public static final int AI_BUDS = 0; // Buds
    public static final int AI_NOTES = 1; // Notes
    public static final int AI_CASE = 2; // Case
    public static final int AI_PIN = 3; // Pin
    public static final int AI_WATCH = 4; // Watch
    public static final int AI_NOTE_V2 = 5; // Notes version 2

    public static final Parcelable.Creator<PelbeDexBleDevice> CREATOR = new Parcelable.Creator<PelbeDexBleDevice>() {
        @Override
        public PelbeDexBleDevice createFromParcel(Parcel source) {
            return new PelbeDexBleDevice(source);
        }

        @Override
        public PelbeDexBleDevice[] newArray(int size) {
            return new PelbeDexBleDevice[size];
        }
    };

    /**
     * When the scan record is too short to parse, discoveryFlags and states keep the value -1,
     * which has every bit set.
     */
    public byte discoveryFlags;
    public byte states;
    public int abilities;
    public int protocolVersion;
    public String idMark;
    public String localName;
    public String deviceCode;
    public String sku;
    public byte deviceColor;
    /**
     * Set once by createChildDevice and written into the parcel, so a parent carries its child
     * with it.
     */
    public PelbeDexBleDevice childDevice;

    public PelbeDexBleDevice(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }

    public PelbeDexBleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        super(device, rssi, scanRecord, timestampNanos);
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public byte getDeviceColor() {
        return deviceColor;
    }

    /**
     * Returns -1 for any other code, including a null code.
     */
    public int getDeviceType() {
        if ("601".equals(getDeviceCode())) return AI_BUDS; // Buds
        if ("602".equals(getDeviceCode())) return AI_NOTES; // Notes
        if ("603".equals(getDeviceCode())) return AI_CASE; // Case
        if ("604".equals(getDeviceCode())) return AI_PIN; // Pin
        if ("605".equals(getDeviceCode())) return AI_WATCH; // Watch
        if ("606".equals(getDeviceCode())) return AI_NOTE_V2; // Notes v2
        return -1;
    }

    /**
     * When the scan record is null or shorter than 30 bytes, parsing is skipped entirely. The
     * result then has null code, id mark and name, flags and states of -1, and no abilities. Only
     * a record that is parsed and fails validation gives null.
     */
    public static PelbeDexBleDevice convertDevice(BleDevice device) {
        byte state = -1;
        byte flags = -1;
        int abilities = 0;
        String localName = null;
        String deviceCode = null;
        String idMark = null;
        String sku = null;
        String nv = null;
        int protocolVersion = 0;
        byte deviceColor = 0;
        byte[] scanRecord = device.getScanRecord();
        if (scanRecord != null && scanRecord.length >= 30) {
            // parsing stops at an empty or unrecognised AD structure
            parse:
            for (int i = 0; i < scanRecord.length; ) {
                // i now points at the type byte, so a structure's data runs from i + 1 to i + len
                // - 1, and i += len lands on the next length byte.
                int len = scanRecord[i++] & 0xff;
                // Stopping on a zero length or a structure that would run past the array keeps
                // every copy below in bounds.
                if (len == 0 || i + len > scanRecord.length) break;
                int type = scanRecord[i];// 01 flags, 09 local name, -1 MF
                switch (type) { // Type
                    case 1: {
                        if (len >= 2) {
                            flags = scanRecord[i + 1]; // flags
                        }
                        break;
                    }
                    case 9: {
                        localName = new String(Arrays.copyOfRange(scanRecord, i + 1, i + len));
                        break;
                    }
                    case -1: {
                        // At least 16 data bytes must follow the type: a 3-byte device code at i +
                        // 1 to i + 3, a 6-byte id mark at i + 10 to i + 15 and the state byte at i
                        // + 16. A shorter manufacturer block ends parsing.
                        if (len >= 17) {
                            deviceCode = new String(Arrays.copyOfRange(scanRecord, i + 1, i + 4));
                            idMark = new String(Arrays.copyOfRange(scanRecord, i + 10, i + 16));
                            state = scanRecord[i + 16];
                        } else {
                            break parse;
                        }
                        if (len >= 21) {
                            // Bytes i + 17 to i + 20 form the word big-endian. For example, 80 00
                            // 00 01 gives 0x80000001, which sets ability bits 31 and 0.
                            abilities |= ((scanRecord[i + 17] & 0xff) << 24) | ((scanRecord[i + 18] & 0xff) << 16) | ((scanRecord[i + 19] & 0xff) << 8) | (scanRecord[i + 20] & 0xff);
                        }
                        if (len >= 22) {
                            protocolVersion = scanRecord[i + 21] & 0xff;
                        }
                        if (protocolVersion >= PROTOCOL_VERSION_21) {
                            if (len >= 24) {
                                sku = new String(Arrays.copyOfRange(scanRecord, i + 22, i + 24));
                            }
                            if (len >= 26) {
                                nv = new String(Arrays.copyOfRange(scanRecord, i + 24, i + 26));
                            }
                            // From version 0x15 the marker must be present. If len is 22 to 25,
                            // the marker is never read, nv stays null and the whole record is
                            // rejected.
                            if (!"NV".equals(nv)) {
                                return null;
                            }
                            if (len >= 27) {
                                deviceColor = scanRecord[i + 26];
                            }
                        }
                        break;
                    }
                    default:
                        break parse;
                }

                i += len;
            }
            if (TextUtils.isEmpty(deviceCode) || TextUtils.isEmpty(deviceCode)) return null;
            for (int i = 0; i < deviceCode.length(); i++) {
                char c = deviceCode.charAt(i);
                // Each code character must be printable ASCII (0x20 to 0x7E), or the record is
                // rejected.
                if (!(c >= 0x20 && c <= 0x7e)) return null;
            }
            // An advertisement without an id mark or a local-name structure is dropped as well.
            if (TextUtils.isEmpty(idMark) || TextUtils.isEmpty(localName)) return null;
        }
        PelbeDexBleDevice converted = new PelbeDexBleDevice(device.getDevice(), device.getRssi(), device.getScanRecord(), device.getTimestampNanos());
        converted.discoveryFlags = flags;
        converted.states = state;
        converted.abilities = abilities;
        converted.protocolVersion = protocolVersion;
        converted.deviceCode = deviceCode;
        converted.idMark = idMark;
        converted.localName = localName;
        converted.sku = sku;
        converted.deviceColor = deviceColor;
        return converted;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getIdMark() {
        return idMark;
    }

    public String getLocalName() {
        return localName;
    }

    /**
     * Falls back to the advertised local name when the system name is null or empty.
     */
    @Override
    public String getName() {
        String name = super.getName();
        if (TextUtils.isEmpty(name)) {
            return getLocalName();
        } else {
            return name;
        }
    }

    public String getSKU() {
        return sku;
    }

    /**
     * Ability numbers 0 to 31 each map to one bit. A larger number wraps, because Java masks an
     * int shift count to five bits.
     */
    public boolean hasAbility(int ability) {
        return ((abilities & (1 << ability)) != 0);
    }

    /**
     * states is sign-extended when widened to int, so state 7 (0x80) tests correctly. An unparsed
     * value of -1 makes every state read as set.
     */
    public boolean hasState(int state) {
        return ((states & (1 << state)) != 0);
    }

    /**
     * Sets or clears one bit of the states field. The int mask is cast to byte, so state 7 gives
     * (byte) 0x80, and clearing it ANDs with (byte) ~0x80, which is 0x7F.
     */
    public void requestState(int state, boolean want) {
        int requests = 1 << state;
        if (want) {
            states |= (byte) requests;
        } else {
            states &= (byte) (~requests);
        }
    }

    /**
     * The order here must match the Parcel constructor exactly, after the superclass fields. A new
     * field has to be added at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte(discoveryFlags);
        dest.writeByte(states);
        dest.writeInt(abilities);
        dest.writeInt(protocolVersion);
        dest.writeString(idMark);
        dest.writeString(localName);
        dest.writeString(deviceCode);
        dest.writeString(sku);
        dest.writeByte(deviceColor);
        dest.writeParcelable(childDevice, flags);
    }

    public PelbeDexBleDevice(Parcel parcel) {
        super(parcel);
        this.discoveryFlags = parcel.readByte();
        this.states = parcel.readByte();
        this.abilities = parcel.readInt();
        this.protocolVersion = parcel.readInt();
        this.idMark = parcel.readString();
        this.localName = parcel.readString();
        this.deviceCode = parcel.readString();
        this.sku = parcel.readString();
        this.deviceColor = parcel.readByte();
        this.childDevice = parcel.readParcelable(PelbeDexBleDevice.class.getClassLoader());
    }

    /**
     * The payload here starts right after the type byte, so every offset is one lower than in the
     * other convertDevice: code at 0 to 2, id mark at 9 to 14, states at 15, abilities at 16 to
     * 19, version at 20, and SKU, NV and colour at 21 to 25. The result gets RSSI -1, the current
     * elapsed-realtime timestamp, discoveryFlags 6 and the caller's localName. It is null when the
     * payload is under 16 bytes or the NV marker is missing from version 0x15 on. It is also null
     * when the id mark differs from the expected one or the code is not printable.
     */
    public static PelbeDexBleDevice convertDevice(BluetoothDevice bluetoothDevice, String expectedIdMark, String localName, byte[] scanRecord) {
        BleDevice device = new BleDevice(bluetoothDevice, -1, scanRecord, SystemClock.elapsedRealtimeNanos());

        String deviceCode = null;
        String idMark = null;
        byte states = -1;
        int abilities = 0;
        int protocolVersion = 0;
        String sku = null;
        String nv = null;
        byte deviceColor = 0;
        if (scanRecord != null && scanRecord.length >= 16) {
            deviceCode = new String(Arrays.copyOfRange(scanRecord, 0, 3));
            idMark = new String(Arrays.copyOfRange(scanRecord, 9, 15));
            states = scanRecord[15];

            if (scanRecord.length >= 20) {
                abilities = ((scanRecord[16] & 0xff) << 24) | ((scanRecord[17] & 0xff) << 16) | ((scanRecord[18] & 0xff) << 8) | (scanRecord[19] & 0xff);
            }
            if (scanRecord.length >= 21) {
                protocolVersion = scanRecord[20] & 0xff;
            }
            if (protocolVersion >= PROTOCOL_VERSION_21) {
                if (scanRecord.length >= 23) {
                    sku = new String(Arrays.copyOfRange(scanRecord, 21, 23));
                }
                if (scanRecord.length >= 25) {
                    nv = new String(Arrays.copyOfRange(scanRecord, 23, 25));
                }
                if (!"NV".equals(nv)) {
                    return null;
                }
                if (scanRecord.length >= 26) {
                    deviceColor = scanRecord[25];
                }
            }
            // expectedIdMark must not be null, because equals is called on it.
            if (!expectedIdMark.equals(idMark)) {
                return null;
            }
            if (TextUtils.isEmpty(deviceCode)) return null;
            for (int i = 0; i < deviceCode.length(); i++) {
                char c = deviceCode.charAt(i);
                if (!(c >= 0x20 && c <= 0x7e)) return null;
            }
        } else {
            return null;
        }


        PelbeDexBleDevice converted = new PelbeDexBleDevice(device.getDevice(), device.getRssi(), device.getScanRecord(), device.getTimestampNanos());
        converted.discoveryFlags = 6;
        converted.states = states;
        converted.abilities = abilities;
        converted.protocolVersion = protocolVersion;
        converted.deviceCode = deviceCode;
        converted.idMark = idMark;
        converted.localName = localName;
        converted.sku = sku;
        converted.deviceColor = deviceColor;
        return converted;
    }

    /**
     * Needs ABILITY_CHILD_PARENT and protocol 0x17 or later. The first successful result is cached
     * and returned on later calls, whatever arguments they pass. A failed attempt leaves
     * childDevice null, so the next call tries again. The child is checked against the parent's id
     * mark and named with "<CHILD>" in front of the parent's local name.
     */
    public PelbeDexBleDevice createChildDevice(BluetoothDevice bluetoothDevice, byte[] scanRecord) {
        if (!hasAbility(ABILITY_CHILD_PARENT) || getProtocolVersion() < PROTOCOL_VERSION_23) {
            BleLog.w("createChildDevice only supported by child-parent devices!");
            return null;
        }
        if (childDevice == null) {
            childDevice = convertDevice(bluetoothDevice, getIdMark(), "<CHILD>" + getLocalName(), scanRecord);
        }
        if (childDevice == null) {
            BleLog.w("createChildDevice failed!");
        }
        return childDevice;
    }

    public PelbeDexBleDevice getChildDevice() {
        return childDevice;
    }

    /**
     * Combines local name and MAC. Child-parent devices also append the timestamp, so two
     * sightings of the same device with different timestamps get different keys. Without a
     * BluetoothDevice or a local name, the superclass key is used.
     */
    @Override
    public String getKey() {
        if (getDevice() != null && !TextUtils.isEmpty(getLocalName())) {
            if (hasAbility(ABILITY_CHILD_PARENT)) {
                return getLocalName() + getMac() + getTimestampNanos();
            } else {
                return getLocalName() + getMac();
            }
        } else {
            return super.getKey();
        }
    }
}
