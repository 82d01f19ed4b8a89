package com.pelbedex.ble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.pelbedex.ble.bluetooth.FilesReceiver;
import com.pelbedex.ble.bluetooth.OTAUpdate;
import com.pelbedex.ble.bluetooth.PelbeDexBleBluetooth;
import com.pelbedex.ble.callback.PelbeDexBleCallback;
import com.pelbedex.ble.callback.PelbeDexBleChildCallback;
import com.pelbedex.ble.data.BleDevice;
import com.pelbedex.ble.data.ErrorType;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.data.PelbeDexDownloadFile;
import com.pelbedex.ble.data.PelbeDexFile;
import com.pelbedex.ble.data.PelbeDexOpusFormat;
import com.pelbedex.ble.task.BleCommandTask;
import com.pelbedex.ble.task.BleCommandTaskManager;
import com.pelbedex.device.RecorderDevice;
import com.pelbedex.wifi.WifiMessenger;
import com.pelbedex.wifi.WifiMessengerContinueTCP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.CRC32;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the device jobs rest on: the command queue, the reply framing, the list and file
 * packet checks, write splitting and the advertising record.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    final List<String> log = new ArrayList<>();
    BluetoothAdapter adapter;

    class Log extends PelbeDexBleCallback {
        @Override
        public void onStream(byte[] data, int index, int length) {
            log.add("stream " + index + " " + data.length + " " + data[data.length - 1]);
        }

        @Override
        public void onCommandFailed(String cmd) {
            log.add("failed " + cmd);
        }

        @Override
        public void onBlePrepared() {
        }

        @Override
        public void onBleFailed(ErrorType error) {
            log.add("bleFailed " + error);
        }

        @Override
        public void onUpdateBattery(int left, int right, int box) {
            log.add("battery " + left);
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        PelbeDexBleManager.getInstance().init(app);
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static byte[] concat(String head, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.getBytes(StandardCharsets.UTF_8), 0, head.length());
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    static long crc(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        return crc32.getValue();
    }

    /** A device as a scan sees it, from its manufacturer block (layout of RecorderDevice). */
    PelbeDexBleDevice scanned(int abilities, int protocol) {
        RecorderDevice stand = new RecorderDevice("11:22:33:44:55:66", "WOW", "606", "PDX001", abilities, protocol);
        return PelbeDexBleDevice.convertDevice(new BleDevice(adapter.getRemoteDevice(stand.address), -40, stand.advertisingRecord(), 1));
    }

    BleCommandTask task(String type, int retries) {
        return new BleCommandTask(type, null, retries, 100) {
            @Override
            public void executeCommand() {
                log.add(type);
            }
        };
    }

    @Test
    public void commandsWaitForTheirReplyAndFailAfterTheirRetries() {
        BleCommandTaskManager manager = new BleCommandTaskManager(new Handler(getMainLooper()), type -> log.add("failed " + type));
        manager.addTask(task("a", 2));
        manager.addTask(task("b", 0));
        manager.addTask(task("c", 3));
        manager.addTask(task("d", 1));
        assertEquals(Arrays.asList("a"), log);
        idle(300);
        assertEquals(Arrays.asList("a", "a", "a", "failed a", "b", "c"), log);
        manager.onNotificationReceived("d");
        manager.onNotificationReceived("c");
        idle(50);
        manager.clearTasks();
        idle(1000);
        assertEquals(Arrays.asList("a", "a", "a", "failed a", "b", "c", "d"), log);
    }

    @Test
    public void streamFramesAreJoinedAcrossNotifications() {
        PelbeDexBleBluetooth bluetooth = new PelbeDexBleBluetooth(scanned(0, PelbeDexBleDevice.PROTOCOL_VERSION_24), null, new Log());
        byte[] frame = new byte[150];
        Arrays.fill(frame, (byte) 9);
        // 82 bytes with the header, the other 68 in the next notification
        bluetooth.notifyCallback.onCharacteristicChanged(concat("*DEV#stream#150#7#", Arrays.copyOf(frame, 82)));
        bluetooth.notifyCallback.onCharacteristicChanged(Arrays.copyOfRange(frame, 82, 150));
        // more bytes than declared drop the frame
        bluetooth.notifyCallback.onCharacteristicChanged(concat("*DEV#stream#150#8#", Arrays.copyOf(frame, 82)));
        bluetooth.notifyCallback.onCharacteristicChanged(new byte[100]);
        bluetooth.notifyCallback.onCharacteristicChanged(new byte[68]);
        bluetooth.notifyCallback.onCharacteristicChanged(concat("*DEV#stream#3#9#", new byte[]{1, 2, 3}));
        assertEquals(Arrays.asList("stream 7 150 9", "stream 9 3 3"), log);
    }

    @Test
    public void childFramesNeedTheirWrapperAndAConnectedChild() {
        PelbeDexBleBluetooth bluetooth = new PelbeDexBleBluetooth(scanned(1 << PelbeDexBleDevice.ABILITY_CHILD_PARENT, PelbeDexBleDevice.PROTOCOL_VERSION_24), null, new Log());
        bluetooth.setChildCallback(new PelbeDexBleChildCallback() {
            @Override
            public void onConnectedStatus(boolean connected, boolean authed, String category) {
                log.add("child " + connected);
            }

            @Override
            public void onUpdateBattery(int left, int right, int box) {
                log.add("child battery " + left);
            }
        });
        byte[] battery = "*DEV#child#<*DEV#battery#40#0#0#>#".getBytes(StandardCharsets.UTF_8);
        bluetooth.notifyCallback.onCharacteristicChanged(battery);
        String block = Base64.getEncoder().encodeToString(new RecorderDevice("11:22:33:44:55:77", "", "601", "PDX001", 0, PelbeDexBleDevice.PROTOCOL_VERSION_24).manufacturerData());
        bluetooth.notifyCallback.onCharacteristicChanged(("*DEV#child#<*DEV#connstate#1#1#L#" + block.length() + "#" + block + "#>#").getBytes(StandardCharsets.UTF_8));
        bluetooth.notifyCallback.onCharacteristicChanged("*DEV#child#*DEV#battery#41#0#0#>#".getBytes(StandardCharsets.UTF_8));
        bluetooth.notifyCallback.onCharacteristicChanged(battery);
        bluetooth.notifyCallback.onCharacteristicChanged("*DEV#battery#50#0#0#".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("child true", "child battery 40", "battery 50"), log);
        assertEquals("11:22:33:44:55:77", bluetooth.device.getChildDevice().getMac());
    }

    PelbeDexBleBluetooth session(RecorderDevice device) {
        device.powerOn();
        PelbeDexBleDevice found = PelbeDexBleDevice.convertDevice(new BleDevice(adapter.getRemoteDevice(device.address), -40, device.advertisingRecord(), 1));
        return PreparedSession.open(found, new Log());
    }

    void notify(PelbeDexBleBluetooth bluetooth, String head, byte[] data) {
        bluetooth.notifyCallback.onCharacteristicChanged(concat(head, data));
        idle(0);
    }

    @Test
    public void listPacketsAreCheckedAndAskedForAgain() {
        RecorderDevice device = new RecorderDevice("11:22:33:44:55:66", "WOW", "606", "PDX001", 0, PelbeDexBleDevice.PROTOCOL_VERSION_24);
        PelbeDexBleBluetooth bluetooth = session(device);
        FilesReceiver files = bluetooth.getFilesReceiver();
        byte[] list = "[        ]".getBytes(StandardCharsets.UTF_8);
        byte[] one = Arrays.copyOf(list, 5);
        byte[] two = Arrays.copyOfRange(list, 5, 10);
        files.startListRequest(10, 2);
        idle(0);
        notify(bluetooth, "*DEV#listreq#1#5#" + (crc(one) + 1) + "#", one);
        notify(bluetooth, "*DEV#listreq#2#5#" + crc(two) + "#", two);
        notify(bluetooth, "*DEV#listreq#1#5#" + crc(one) + "#", one);
        notify(bluetooth, "*DEV#listreq#1#5#" + crc(one) + "#", one);
        notify(bluetooth, "*DEV#listreq#2#5#" + crc(two) + "#", two);
        assertEquals(Arrays.asList("*APP#listreq#0#1#", "*APP#listreq#1#1#", "*APP#listreq#2#1#", "*APP#listreq#0#2#", "*APP#listreq#0#0#"),
                device.received);
        assertEquals(0, files.fileList.size());
    }

    @Test
    public void filePacketsAreCheckedAndTheNextOneAskedFor() {
        RecorderDevice device = new RecorderDevice("11:22:33:44:55:66", "WOW", "606", "PDX001", 0, PelbeDexBleDevice.PROTOCOL_VERSION_24);
        PelbeDexBleBluetooth bluetooth = session(device);
        PelbeDexFile file = new PelbeDexFile();
        file.setSn(9);
        bluetooth.getFilesReceiver().fileList.add(file);
        bluetooth.downloadRecordFiles(Arrays.asList(new PelbeDexDownloadFile(9, 40)), false, false);
        idle(0);
        byte[] data = {1, 2, 3, 4};
        notify(bluetooth, "*DEV#opusfile#9#2#1#4#" + (crc(data) + 1) + "#", data);
        notify(bluetooth, "*DEV#opusfile#8#2#1#4#" + crc(data) + "#", data);
        notify(bluetooth, "*DEV#opusfile#9#2#1#4#" + crc(data) + "#", data);
        notify(bluetooth, "*DEV#opusfile#9#2#1#4#" + crc(data) + "#", data);
        // the repeat keeps the request timeout, which asks for packet 2 again
        idle(5000);
        notify(bluetooth, "*DEV#opusfile#9#2#2#4#" + crc(data) + "#", data);
        assertEquals(Arrays.asList("*APP#opusfile#0#9#1#0#40#", "*APP#opusfile#1#9#1#0#40#", "*APP#opusfile#2#9#1#0#40#",
                "*APP#opusfile#0#9#2#0#40#", "*APP#opusfile#2#9#2#0#40#", "*APP#opusfile#0#9#0#0#40#"), device.received);
    }

    @Test
    public void longWritesAreSplitIntoPackets() {
        RecorderDevice device = new RecorderDevice("11:22:33:44:55:66", "WOW", "606", "PDX001", 0, PelbeDexBleDevice.PROTOCOL_VERSION_24);
        PelbeDexBleBluetooth bluetooth = session(device);
        byte[] opus = new byte[960];
        Arrays.fill(opus, (byte) 'x');
        bluetooth.playOpus(opus, 80, 960);
        idle(0);
        assertEquals(2, device.received.size());
        assertEquals(509, device.received.get(0).length());
        assertEquals("*APP#stream#960#80#" + new String(opus, StandardCharsets.UTF_8), device.received.get(0) + device.received.get(1));
        assertEquals(Arrays.asList(), log);
    }

    byte[] record(int nameType, byte[] manufacturer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 1, 6, 4, (byte) nameType, 'W', 'O', 'W', (byte) (manufacturer.length + 1), (byte) 0xFF}, 0, 10);
        out.write(manufacturer, 0, manufacturer.length);
        return out.toByteArray();
    }

    PelbeDexBleDevice convert(byte[] record) {
        return PelbeDexBleDevice.convertDevice(new BleDevice(adapter.getRemoteDevice("11:22:33:44:55:66"), -40, record, 1));
    }

    @Test
    public void advertisingRecordsAreParsedAndRejected() {
        byte[] block = new RecorderDevice("11:22:33:44:55:66", "WOW", "606", "PDX001", 0x000A0000, 0x15).manufacturerData();
        PelbeDexBleDevice device = convert(record(9, block));
        assertEquals("WOW", device.getLocalName());
        assertEquals(true, device.hasAbility(17) && device.hasAbility(19) && !device.hasAbility(18));
        // from protocol 0x15 on the "NV" marker is required
        block[23] = 'X';
        assertNull(convert(record(9, block)));
        // before 0x15 it is not read, nor the SKU
        block[20] = 0x14;
        assertNull(convert(record(9, block)).getSKU());
        // the name must come before any structure of another type
        assertNull(convert(record(8, block)));
        block[1] = 7;
        assertNull(convert(record(9, block)));
        // under 30 bytes the record is not parsed at all
        assertNull(convert(Arrays.copyOf(record(9, block), 29)).getDeviceCode());
    }

    final WifiMessenger.Listener wifi = new WifiMessenger.Listener() {
        @Override
        public void onStop() {
            log.add("stop");
        }

        @Override
        public void receiveData(byte[] data) {
        }

        @Override
        public void receiveDataV2(byte[] head, byte[] data) {
            log.add(new String(head, StandardCharsets.UTF_8) + "|" + new String(data, StandardCharsets.UTF_8));
        }

        @Override
        public void receiveTimeout(int timeout) {
        }

        @Override
        public void receiveTimeoutV2(String data, int timeout) {
        }
    };

    @Test
    public void tcpMessagesAreCutFromTheStreamHoweverItSplits() throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            WifiMessengerContinueTCP tcp = new WifiMessengerContinueTCP(ShadowNetwork.newInstance(1), server.getInetAddress().getHostAddress(),
                    server.getLocalPort(), wifi);
            // an unknown word and a length that is no number are skipped
            byte[] stream = concat("*DEV#filect#3#2#1#4#99#abcd*DEV#delfile#0#3#", "会议.opus#*DEV#what#1#*DEV#filect#3#2#1#x#99#*DEV#filecmd#1#".getBytes(StandardCharsets.UTF_8));
            // the header split, the body split, the delete reply cut before its fifth '#', then the rest joined
            int[] cuts = {0, 10, 25, 44, stream.length};
            for (int i = 1; i < cuts.length; i++) {
                tcp.handleReceived(Arrays.copyOfRange(stream, cuts[i - 1], cuts[i]), cuts[i] - cuts[i - 1]);
            }
            tcp.stop();
        }
        assertEquals(Arrays.asList("*DEV#filect#3#2#1#4#99#|abcd", "*DEV#delfile#0#3#会议.opus#|0#3#会议.opus", "*DEV#filecmd#1#|1"), log);
    }

    @Test
    public void aTcpLinkResetByThePeerStopsAndIsReported() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            WifiMessengerContinueTCP tcp = new WifiMessengerContinueTCP(ShadowNetwork.newInstance(1), server.getInetAddress().getHostAddress(),
                    server.getLocalPort(), wifi);
            Socket peer = server.accept();
            tcp.start();
            Thread reader = tcp.receiveThread;
            peer.setSoLinger(true, 0);
            peer.close();
            reader.join(5000);
            tcp.stop();
        }
        assertEquals(Arrays.asList("stop"), log);
    }

    @Test
    public void opusPacketSizesFollowTheBitrate() {
        // 16 kHz, one channel, 20 ms frames at 20 kbps
        assertEquals(50, PelbeDexOpusFormat.convert((16L << 26) | (1L << 23) | (40L << 16) | (20L << 6)).getPacketSize());
    }

    @Test
    public void otaHeadsAreReadByTheirRules() throws IOException {
        File file = File.createTempFile("ota", ".bin");
        Files.write(file.toPath(), concat("606#PDX001#A1#2.4.0#", new byte[]{0, -1, '#'}));
        OTAUpdate.OTAHead head = OTAUpdate.parseHead(file);
        assertEquals(Arrays.asList("606", "PDX001", "A1", "2.4.0", 20),
                Arrays.asList(head.getDeviceCode(), head.getIdMark(), head.getSku(), head.getFirmwareVersion(), head.headLength));
        // four text fields, ended within the first 64 bytes
        Files.write(file.toPath(), ("606#PDX001#A1#" + "1".repeat(50) + "#").getBytes(StandardCharsets.US_ASCII));
        assertNull(OTAUpdate.parseHead(file));
        Files.write(file.toPath(), "606#PDX\u0001001#A1#2.4.0#".getBytes(StandardCharsets.US_ASCII));
        assertNull(OTAUpdate.parseHead(file));
        assertNull(OTAUpdate.parseHead(new File(file.getPath() + ".none")));
    }
}
