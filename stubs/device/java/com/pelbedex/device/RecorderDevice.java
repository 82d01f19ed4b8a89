package com.pelbedex.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Stand-in for the recorder device that the device SDK (com.pelbedex.ble) talks to. It is a plain
 * device: it advertises through Robolectric's Bluetooth LE scanner shadow, offers the GATT
 * services the SDK checks, and answers the SDK's commands on the notify characteristic as the
 * device side of the protocol ("*APP#..." in, "*DEV#..." out). It holds recordings that can be
 * listed, downloaded and deleted over BLE, records (a silent stand-in: each streamed frame carries
 * its frame number) while asked to, and can relay a child device. Asked to open its Wi-Fi, it
 * serves the same files on this machine's loopback address (a TCP stream with ability 22, else
 * UDP stop-and-wait) until asked to close it. It takes an OTA image over the OTA service and
 * checks its size and CRC before taking its version. It cannot answer the licence check: an app
 * key is always refused.
 */
public class RecorderDevice {

    public static final UUID PRIMARY_SERVICE = UUID.fromString("06068d0c-6b97-11ef-b864-0240ac120002");
    public static final UUID WRITE_CHARACTERISTIC = UUID.fromString("06068d1c-6b97-11ef-b864-0241ac120002");
    public static final UUID NOTIFY_CHARACTERISTIC = UUID.fromString("06068d2c-6b97-11ef-b864-0242ac120002");
    public static final UUID READ_CHARACTERISTIC = UUID.fromString("06068d3c-6b97-11ef-b864-0243ac120002");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_SERVICE = UUID.fromString("00239a6f-c616-89bb-3374-f05af588a7b3");
    public static final UUID OTA_WRITE = UUID.fromString("00239a7f-c616-89bb-3374-f15af588a7b3");
    public static final UUID OTA_NOTIFY = UUID.fromString("00239a8f-c616-89bb-3374-f25af588a7b3");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Bytes of recorded audio per frame and frames per streamed "*DEV#stream#" notification. */
    public static final int FRAME_SIZE = 80;
    public static final int FRAMES_PER_STREAM = 4;
    public static final long STREAM_INTERVAL_MS = 80;
    /** Opus format word: 16 kHz, 1 channel, 20 ms frames, 32 kbps (see PelbeDexOpusFormat). */
    public static final long OPUS_FORMAT = (16L << 26) | (1L << 23) | (40L << 16) | (32L << 6);
    /** Payload bytes of one "*DEV#opusfile#" packet; it spans several notifications. */
    public static final int FILE_PACKET_SIZE = 1200;
    /** Image bytes the device asks for at a time in an OTA update. */
    public static final int OTA_PIECE_SIZE = 1024;

    public static class Recording {
        public final int sn;
        public final String name;
        public final int scene;
        public final long startTime;
        public final long endTime;
        public final byte[] data;

        public Recording(int sn, String name, int scene, long startTime, long endTime, byte[] data) {
            this.sn = sn;
            this.name = name;
            this.scene = scene;
            this.startTime = startTime;
            this.endTime = endTime;
            this.data = data;
        }
    }

    public final String address;
    public final String name;
    public final String deviceCode;
    public final String idMark;
    public final int abilities;
    public final int protocolVersion;
    public final String sku = "A1";
    public byte states;
    public final List<Recording> recordings = Collections.synchronizedList(new ArrayList<>());
    public RecorderDevice child;
    public boolean childConnected;

    public int batteryLeft = 80;
    public int batteryRight = 75;
    public int batteryBox = 60;
    public String hardwareVersion = "1.0.0";
    public String firmwareVersion = "2.3.1";
    public int switchMode = 1;
    public int callState = 0;
    public String callAddress = "";
    public String edrAddress = "A0B1C2D3E4F5";
    public long storageTotal = 64L * 1024 * 1024;
    /** The device info the read characteristic holds, seven comma-separated fields. */
    public String deviceInfo = "main,A0B1C2D3E4F1,A0B1C2D3E4F2,A0B1C2D3E4F3,AUTHSN000000000000000001,LABEL00000000001,A0B1C2D3E4F6";
    public String wifiSsid = "WOW-NOTE-AP";
    public String wifiPassword = "pelbedex-ap";
    /** Set to drop the next file reply over UDP, as a lost datagram. */
    public volatile boolean loseReply;
    /** Every command the device received, as text, in order (OTA image bytes aside). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattService[] services;
    private BluetoothGattCharacteristic otaNotify;
    private boolean notifying;
    private boolean otaNotifying;
    private ByteArrayOutputStream otaImage;
    private int otaSize;
    private int otaAsked;
    private long otaCrc;
    private String otaVersion;
    private ServerSocket tcpServer;
    private volatile Socket tcpSocket;
    private DatagramSocket udpSocket;
    private int mtu = 23;
    private int nextSn = 1;
    private byte[] listData;
    private int listPacketSize;
    // recording state: scene 1 or 3 while recording, 0 otherwise
    private int recordScene;
    private boolean recordPaused;
    private int recordSn;
    private long recordStart;
    private int frameIndex;
    private final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
    private final Runnable streamer = this::streamFrames;

    public RecorderDevice(String address, String name, String deviceCode, String idMark, int abilities, int protocolVersion) {
        this.address = address;
        this.name = name;
        this.deviceCode = deviceCode;
        this.idMark = idMark;
        this.abilities = abilities;
        this.protocolVersion = protocolVersion;
    }

    public RecorderDevice addRecording(String fileName, int scene, byte[] data) {
        long now = System.currentTimeMillis() / 1000;
        recordings.add(new Recording(nextSn++, fileName, scene, now - 60, now, data));
        return this;
    }

    private static BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    /**
     * The manufacturer block of the advertising record, without its length and type bytes:
     * code, MAC, id mark, states, abilities, protocol, SKU, "NV", colour.
     */
    public byte[] manufacturerData() {
        ByteBuffer buffer = ByteBuffer.allocate(26);
        buffer.put(deviceCode.getBytes(StandardCharsets.US_ASCII));
        for (String part : address.split(":")) {
            buffer.put((byte) Integer.parseInt(part, 16));
        }
        buffer.put(idMark.getBytes(StandardCharsets.US_ASCII)).put(states).putInt(abilities).put((byte) protocolVersion);
        buffer.put(sku.getBytes(StandardCharsets.US_ASCII)).put("NV".getBytes(StandardCharsets.US_ASCII)).put((byte) 1);
        return buffer.array();
    }

    public byte[] advertisingRecord() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] manufacturer = manufacturerData();
        ByteBuffer buffer = ByteBuffer.allocate(3 + 2 + nameBytes.length + 2 + manufacturer.length);
        buffer.put(new byte[]{2, 1, 6});
        buffer.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        buffer.put((byte) (manufacturer.length + 1)).put((byte) 0xFF).put(manufacturer);
        return buffer.array();
    }

    /**
     * Starts advertising (the phone's Bluetooth must be on) and accepts connections.
     */
    public BluetoothDevice powerOn() {
        BluetoothAdapter adapter = adapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertisingRecord()), -50, SystemClock.elapsedRealtimeNanos()));
        return device;
    }

    private BluetoothGattService[] buildServices() {
        BluetoothGattService primary = new BluetoothGattService(PRIMARY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        primary.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic = notifying(NOTIFY_CHARACTERISTIC, 0);
        primary.addCharacteristic(notifyCharacteristic);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        read.setValue(deviceInfo.getBytes(StandardCharsets.UTF_8));
        primary.addCharacteristic(read);
        BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = notifying(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ);
        level.setValue(new byte[]{(byte) batteryLeft});
        battery.addCharacteristic(level);
        BluetoothGattService ota = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ota.addCharacteristic(new BluetoothGattCharacteristic(OTA_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        otaNotify = notifying(OTA_NOTIFY, 0);
        ota.addCharacteristic(otaNotify);
        return new BluetoothGattService[]{primary, battery, ota};
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                properties | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /**
     * A phone opened a GATT link: the device offers its services, sees every callback the link
     * gives the phone, and comes into range at once.
     */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        services = buildServices();
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadowGatt.allowCharacteristicNotification(characteristic);
                }
            }
        }
        gatt = newGatt;
        appCallback = shadowGatt.getGattCallback();
        notifying = false;
        otaNotifying = false;
        mtu = 23;
        shadowGatt.setGattCallback(new Link(appCallback));
        handler.post(() -> shadowGatt.notifyConnection(address));
    }

    /**
     * Sits between the link and the phone's callback: what the phone writes reaches the device.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        Link(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                notifying = false;
                stopRecording();
            }
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = newMtu;
            phone.onMtuChanged(g, newMtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getCharacteristic().getUuid().equals(NOTIFY_CHARACTERISTIC)) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else if (descriptor.getCharacteristic().getUuid().equals(OTA_NOTIFY)) {
                otaNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            phone.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            phone.onCharacteristicRead(g, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] data = characteristic.getValue().clone();
            phone.onCharacteristicWrite(g, characteristic, status);
            if (characteristic.getUuid().equals(WRITE_CHARACTERISTIC)) {
                handler.post(() -> receive(data));
            } else if (characteristic.getUuid().equals(OTA_WRITE)) {
                handler.post(() -> receiveOta(data));
            }
        }
    }

    /**
     * Sends one frame as notifications of at most MTU - 3 bytes; the pieces after the first carry
     * no header, as the SDK expects of stream and file data.
     */
    private void send(byte[] frame) {
        int size = mtu - 3;
        for (int offset = 0; offset < frame.length; offset += size) {
            byte[] piece = Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + size));
            handler.post(() -> {
                if (notifying && gatt != null) {
                    notifyCharacteristic.setValue(piece);
                    appCallback.onCharacteristicChanged(gatt, notifyCharacteristic, piece);
                }
            });
        }
    }

    private void send(String frame) {
        send(frame.getBytes(StandardCharsets.UTF_8));
    }

    private void receive(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        received.add(text);
        if (text.startsWith("*APP#child#<") && text.endsWith(">#")) {
            if (child != null && childConnected) {
                byte[] inner = Arrays.copyOfRange(data, 12, data.length - 2);
                for (byte[] reply : child.answer(new String(inner, StandardCharsets.UTF_8))) {
                    send(concat("*DEV#child#<".getBytes(StandardCharsets.US_ASCII), reply, ">#".getBytes(StandardCharsets.US_ASCII)));
                }
            }
            return;
        }
        for (byte[] reply : answer(text)) {
            send(reply);
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private long checksum(byte[] data) {
        if (protocolVersion >= 18) {
            CRC32 crc32 = new CRC32();
            crc32.update(data);
            return crc32.getValue();
        }
        int sum = 0;
        for (byte b : data) {
            sum = (sum + b) & 255;
        }
        return sum;
    }

    private Recording find(int sn) {
        for (Recording recording : recordings) {
            if (recording.sn == sn) {
                return recording;
            }
        }
        return null;
    }

    /**
     * The replies to one command, in order; a command the device does not know gets none.
     */
    private List<byte[]> answer(String command) {
        List<byte[]> replies = new ArrayList<>();
        String[] v = command.split("#");
        if (v.length < 2 || !"*APP".equals(v[0])) {
            return replies;
        }
        String reply = null;
        switch (v[1]) {
            case "appkey":
                // no key to check the app's with: always refused
                reply = "*DEV#appkey#1#";
                break;
            case "rtc":
                reply = "*DEV#rtc#0#" + v[2] + "#";
                break;
            case "ostype":
                reply = "*DEV#ostype#";
                break;
            case "battery":
                reply = "*DEV#battery#" + batteryLeft + "#" + batteryRight + "#" + batteryBox + "#";
                break;
            case "version":
                reply = "*DEV#version#" + hardwareVersion + "#" + firmwareVersion + "#";
                break;
            case "switch":
                reply = "*DEV#switch#" + switchMode + "#";
                break;
            case "call":
                reply = "*DEV#call#" + callState + "#" + (callAddress.isEmpty() ? "" : callAddress + "#");
                break;
            case "edr":
                reply = "*DEV#edr#1#" + edrAddress + "#" + name + "#";
                break;
            case "incharge":
                reply = "*DEV#incharge#0#1#0#1#";
                break;
            case "epblestat":
                reply = "*DEV#epblestat#0#1#1#";
                break;
            case "mem":
                reply = "*DEV#mem#" + storageTotal + "#" + storageFree() + "#";
                break;
            case "format":
                recordings.clear();
                replies.add("*DEV#format#0#".getBytes(StandardCharsets.UTF_8));
                reply = "*DEV#fmtret#0#" + storageTotal + "#" + storageFree() + "#";
                break;
            case "bound":
                states = (byte) ("1".equals(v[2]) ? states | 0x40 : states & ~0x40);
                reply = "*DEV#bound#0#" + v[2] + "#";
                break;
            case "unbound":
                states = (byte) (states & ~0x40);
                reply = "*DEV#unbound#0#0#";
                break;
            case "record":
                reply = record(Integer.parseInt(v[2]), Integer.parseInt(v[4]));
                break;
            case "flashnote":
                reply = "1".equals(v[2]) ? "*DEV#flashnote#1#" + nextSn + "#NOTE" + nextSn + ".opus#" + OPUS_FORMAT + "#" : "*DEV#flashnote#0#";
                break;
            case "recmark":
                reply = recordScene == 0 ? "*DEV#recmark#1#"
                        : "*DEV#recmark#0#" + recordSn + "#" + recordName() + "#" + frameIndex + "#" + (frameIndex * 20 / 1000) + "#1#";
                break;
            case "getlist":
                replies.add("*DEV#getlist#0#".getBytes(StandardCharsets.UTF_8));
                listData = filesJson().getBytes(StandardCharsets.UTF_8);
                // each packet and its header fit in one notification
                listPacketSize = mtu - 3 - 40;
                reply = "*DEV#flist#" + listData.length + "#" + ((listData.length + listPacketSize - 1) / listPacketSize) + "#";
                break;
            case "listreq": {
                int index = Integer.parseInt(v[3]);
                if (index > 0 && listData != null) {
                    int start = (index - 1) * listPacketSize;
                    byte[] chunk = Arrays.copyOfRange(listData, Math.min(start, listData.length), Math.min(listData.length, start + listPacketSize));
                    replies.add(concat(("*DEV#listreq#" + index + "#" + chunk.length + "#" + checksum(chunk) + "#").getBytes(StandardCharsets.UTF_8), chunk));
                }
                break;
            }
            case "opusfile":
                replies.addAll(filePacket("opusfile", Integer.parseInt(v[3]), Integer.parseInt(v[4]), "1".equals(v[5]), Integer.parseInt(v[6])));
                break;
            case "wifi":
                reply = "1".equals(v[2]) ? openWifi() : closeWifi();
                break;
            case "delfile": {
                Recording recording = find(Integer.parseInt(v[2]));
                boolean deleted = recording != null && recording.name.equals(v[3]) && recordings.remove(recording);
                reply = "*DEV#delfile#" + (deleted ? 0 : 1) + "#" + v[2] + "#" + v[3] + "#";
                break;
            }
            case "filecmd":
                reply = "*DEV#filecmd#" + v[2] + "#";
                break;
            default:
                break;
        }
        if (reply != null) {
            replies.add(reply.getBytes(StandardCharsets.UTF_8));
        }
        return replies;
    }

    /**
     * Opens the Wi-Fi side on the loopback address, on free ports, and tells the phone where.
     */
    private synchronized String openWifi() {
        closeWifi();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // a port free for the phone's end of UDP
        try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
            int port;
            if ((abilities & (1 << 22)) != 0) {
                ServerSocket server = tcpServer = new ServerSocket(0, 1, loopback);
                port = server.getLocalPort();
                new Thread(() -> serveTcp(server)).start();
            } else {
                DatagramSocket socket = udpSocket = new DatagramSocket(0, loopback);
                port = socket.getLocalPort();
                new Thread(() -> serveUdp(socket)).start();
            }
            String ip = loopback.getHostAddress();
            return "*DEV#wifi#1#" + ip + "#" + port + "#" + ip + "#" + probe.getLocalPort() + "#" + wifiSsid + "#" + wifiPassword + "#";
        } catch (IOException e) {
            return closeWifi();
        }
    }

    private synchronized String closeWifi() {
        for (java.io.Closeable closeable : new java.io.Closeable[]{tcpSocket, tcpServer, udpSocket}) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException ignored) {
            }
        }
        tcpSocket = null;
        tcpServer = null;
        udpSocket = null;
        return "*DEV#wifi#0#";
    }

    /**
     * One phone at a time: ready at once, then its commands, whole ones in each read.
     */
    private void serveTcp(ServerSocket server) {
        try (Socket socket = server.accept()) {
            tcpSocket = socket;
            OutputStream out = socket.getOutputStream();
            out.write("*DEV#filecmd#1#".getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                for (String command : new String(buffer, 0, n, StandardCharsets.UTF_8).split("(?=\\*APP#)")) {
                    for (byte[] reply : answerWifi(command)) {
                        out.write(reply);
                    }
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serveUdp(DatagramSocket socket) {
        byte[] buffer = new byte[2048];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                for (byte[] reply : answerWifi(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8))) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    /**
     * "*APP#filect#status#sn#packet#delete#offset#" streams the file from that packet to its end
     * (then deletes it when asked); "*APP#wifi#0#" closes the Wi-Fi side and says so over BLE;
     * the rest is answered as over BLE.
     */
    private List<byte[]> answerWifi(String command) {
        received.add(command);
        String[] v = command.split("#");
        List<byte[]> replies = new ArrayList<>();
        if (command.startsWith("*APP#filect#") && v.length == 7) {
            int sn = Integer.parseInt(v[3]);
            int offset = Integer.parseInt(v[6]);
            for (int packet = Integer.parseInt(v[4]); ; packet++) {
                List<byte[]> data = filePacket("filect", sn, packet, false, offset);
                if (data.isEmpty()) {
                    break;
                }
                replies.addAll(data);
            }
            filePacket("filect", sn, 0, "1".equals(v[5]), offset);
        } else if (command.startsWith("*APP#wifi#0#")) {
            send(closeWifi());
        } else if (loseReply && command.startsWith("*APP#opusfile#")) {
            loseReply = false;
        } else {
            replies.addAll(answer(command));
        }
        return replies;
    }

    /**
     * OTA: "*APP#otactrl#1#operation#size#crc#version#" starts taking an image, asked for piece
     * by piece, and "*APP#otactrl#0#" drops it; other writes are the image bytes asked for.
     */
    private void receiveOta(byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        if (text.startsWith("*APP#otactrl#")) {
            received.add(text);
            String[] v = text.split("#");
            otaImage = null;
            if ("1".equals(v[2])) {
                otaSize = Integer.parseInt(v[4]);
                otaCrc = Long.parseLong(v[5]);
                otaVersion = v[6];
                otaImage = new ByteArrayOutputStream();
                sendOta("*DEV#otactrl#0#");
                askOta();
            }
        } else if (otaImage != null) {
            otaImage.write(data, 0, data.length);
            if (otaImage.size() >= otaSize) {
                CRC32 crc = new CRC32();
                crc.update(otaImage.toByteArray());
                boolean whole = otaImage.size() == otaSize && crc.getValue() == otaCrc;
                if (whole) {
                    firmwareVersion = otaVersion;
                }
                otaImage = null;
                sendOta("*DEV#upgrade#" + (whole ? 0 : 1) + "#");
            } else if (otaImage.size() == otaAsked) {
                askOta();
            }
        }
    }

    private void askOta() {
        int offset = otaImage.size();
        otaAsked = Math.min(otaSize, offset + OTA_PIECE_SIZE);
        sendOta("*DEV#otareq#" + offset + "#" + (otaAsked - offset) + "#");
    }

    private void sendOta(String frame) {
        byte[] value = frame.getBytes(StandardCharsets.UTF_8);
        handler.post(() -> {
            if (otaNotifying && gatt != null) {
                otaNotify.setValue(value);
                appCallback.onCharacteristicChanged(gatt, otaNotify, value);
            }
        });
    }

    private long storageFree() {
        long used = 0;
        for (Recording recording : recordings) {
            used += recording.data.length;
        }
        return storageTotal - used;
    }

    private String filesJson() {
        JSONArray array = new JSONArray();
        try {
            for (Recording recording : recordings) {
                array.put(new JSONObject().put("sn", recording.sn).put("name", recording.name).put("size", recording.data.length)
                        .put("scene", recording.scene).put("start_time", recording.startTime).put("end_time", recording.endTime)
                        .put("crc", checksum(recording.data)).put("frame_size", FRAME_SIZE).put("opus", OPUS_FORMAT));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array.toString();
    }

    /**
     * Packet p (from 1) of a file from its byte offset; packet 0 ends the file's transfer, and
     * deletes it when asked to.
     */
    private List<byte[]> filePacket(String word, int sn, int packet, boolean delete, int offset) {
        List<byte[]> replies = new ArrayList<>();
        Recording recording = find(sn);
        if (recording == null) {
            return replies;
        }
        if (packet == 0) {
            if (delete) {
                recordings.remove(recording);
            }
            return replies;
        }
        byte[] rest = Arrays.copyOfRange(recording.data, Math.min(offset, recording.data.length), recording.data.length);
        int total = Math.max(1, (rest.length + FILE_PACKET_SIZE - 1) / FILE_PACKET_SIZE);
        if (packet <= total) {
            byte[] data = Arrays.copyOfRange(rest, (packet - 1) * FILE_PACKET_SIZE, Math.min(rest.length, packet * FILE_PACKET_SIZE));
            replies.add(concat(("*DEV#" + word + "#" + sn + "#" + total + "#" + packet + "#" + data.length + "#" + checksum(data) + "#")
                    .getBytes(StandardCharsets.UTF_8), data));
        }
        return replies;
    }

    private String recordName() {
        return "REC" + recordSn + ".opus";
    }

    /**
     * Scenes 1 and 3 start recording, 0 and 2 stop it; record mode 1 pauses and 2 resumes.
     */
    private String record(int scene, int recordMode) {
        if (scene == 1 || scene == 3) {
            if (recordScene == 0) {
                recordScene = scene;
                recordSn = nextSn++;
                recordStart = System.currentTimeMillis() / 1000;
                frameIndex = 0;
                recorded.reset();
                handler.postDelayed(streamer, STREAM_INTERVAL_MS);
            }
            recordPaused = recordMode == 1;
        } else {
            stopRecording();
        }
        int time = frameIndex * 20 / 1000;
        String head = "*DEV#record#" + recordScene + "#" + scene + "#" + OPUS_FORMAT + "#" + recordMode + "#" + time + "#";
        return recordSn == 0 ? head : head + recordSn + "#" + recordName() + "#";
    }

    /**
     * A stopped recording becomes a file on the device.
     */
    private void stopRecording() {
        handler.removeCallbacks(streamer);
        if (recordScene != 0) {
            recordings.add(new Recording(recordSn, recordName(), recordScene, recordStart, System.currentTimeMillis() / 1000, recorded.toByteArray()));
            recordScene = 0;
        }
    }

    private void streamFrames() {
        if (recordScene == 0) {
            return;
        }
        if (!recordPaused) {
            byte[] frames = new byte[FRAME_SIZE * FRAMES_PER_STREAM];
            for (int i = 0; i < FRAMES_PER_STREAM; i++) {
                Arrays.fill(frames, i * FRAME_SIZE, (i + 1) * FRAME_SIZE, (byte) frameIndex++);
            }
            recorded.write(frames, 0, frames.length);
            send(concat(("*DEV#stream#" + frames.length + "#" + (frameIndex / FRAMES_PER_STREAM) + "#").getBytes(StandardCharsets.UTF_8), frames));
        }
        handler.postDelayed(streamer, STREAM_INTERVAL_MS);
    }

    /**
     * The child reports its link to this device, with its advertising block.
     */
    public void setChildConnected(boolean connected) {
        childConnected = connected;
        String block = Base64.getEncoder().encodeToString(child.manufacturerData());
        send("*DEV#child#<*DEV#connstate#" + (connected ? 1 : 0) + "#1#child#" + block.length() + "#" + block + "#>#");
    }
}
