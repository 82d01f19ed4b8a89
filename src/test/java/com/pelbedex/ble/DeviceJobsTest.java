/*
 * Robolectric tests that drive the SDK manager against a RecorderDevice that setUp builds and
 * powers on. Each test starts from scan or from a session opened with PreparedSession, then makes
 * manager calls. It advances the main looper with idle so that queued commands, timeouts and
 * delayed replies run. The Wi-Fi tests use await so socket threads and the looper run side by
 * side. Callbacks append strings to one shared events list, and tests compare that list whole, so
 * an extra or reordered callback fails the test.
 */
package com.pelbedex.ble;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;

import com.pelbedex.ble.callback.PelbeDexBleCallback;
import com.pelbedex.ble.callback.PelbeDexBleChildCallback;
import com.pelbedex.ble.callback.PelbeDexBleConnectCallback;
import com.pelbedex.ble.callback.PelbeDexBleFilesCallback;
import com.pelbedex.ble.callback.PelbeDexBleOTACallback;
import com.pelbedex.ble.callback.PelbeDexBleScanCallback;
import com.pelbedex.ble.data.BleDevice;
import com.pelbedex.ble.data.ErrorType;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.data.PelbeDexDownloadFile;
import com.pelbedex.ble.data.PelbeDexFile;
import com.pelbedex.ble.data.PelbeDexOpusFormat;
import com.pelbedex.ble.exception.BleException;
import com.pelbedex.ble.exception.FilesReceiverException;
import com.pelbedex.ble.exception.OTAException;
import com.pelbedex.device.RecorderDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's jobs against the stand-in device: scan, connect up to the licence check, and behind
 * the check (PreparedSession) the commands, files and a child device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    // storage, Wi-Fi v2, child-parent, flash note, mark, pause/resume, Bluetooth
    static final int ABILITIES = (1 << 31) | (1 << 22) | (1 << 21) | (1 << 19) | (1 << 18) | (1 << 17) | (1 << 26);

    /**
     * The same singleton serves every test, and setUp calls init on it each time with the fresh
     * application.
     */
    final PelbeDexBleManager manager = PelbeDexBleManager.getInstance();
    /**
     * Events, Child, Files and Ota all append to this one list, so it keeps the order across every
     * kind of callback.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Built anew in setUp; tests read its recordings, received command texts and firmwareVersion
     * to check the device side of each job.
     */
    RecorderDevice device;
    /**
     * 3000 bytes of (byte)(i*7), so a shifted or reordered copy fails assertArrayEquals.
     */
    byte[] first;
    /**
     * 500 bytes all set to 5; partial downloads from offset 100 expect its last 400 bytes.
     */
    byte[] second;

    /** Logs every reply the jobs below look for. */
    class Events extends PelbeDexBleCallback {
        /**
         * Prefix on each entry: empty for the parent and "child " for a child, so the shared list
         * tells the two sources apart.
         */
        final String who;

        Events(String who) {
            this.who = who;
        }

        @Override
        public void onStream(byte[] data, int index, int length) {
            // The first byte is logged so packets differ by content as well as by index and
            // length.
            events.add(who + "stream " + index + " " + length + " " + data[0]);
        }

        @Override
        public void onCommandFailed(String cmd) {
            events.add(who + "failed " + cmd);
        }

        @Override
        public void onBlePrepared() {
            events.add(who + "prepared");
        }

        @Override
        public void onBleFailed(ErrorType error) {
            events.add(who + "bleFailed " + error);
        }

        @Override
        public void onUpdateBattery(int left, int right, int box) {
            events.add(who + "battery " + left + " " + right + " " + box);
        }

        @Override
        public void onQueryVersion(String hardwareVersion, String firmwareVersion) {
            events.add(who + "version " + hardwareVersion + " " + firmwareVersion);
        }

        @Override
        public void onSwitch(int mode) {
            events.add(who + "switch " + mode);
        }

        @Override
        public void onCall(int state, String address) {
            events.add(who + "call " + state + " " + address);
        }

        @Override
        public void onEDR(int visible, String address, String name) {
            events.add(who + "edr " + visible + " " + address + " " + name);
        }

        @Override
        public void onDeviceStorage(long capacity, long space) {
            events.add(who + "storage " + capacity + " " + space);
        }

        @Override
        public void onReadDeviceInfo(String a, String b, String c, String d, String authSN, String f, String g) {
            // Only authSN is logged; the other six strings go unchecked.
            events.add(who + "info " + authSN);
        }

        @Override
        public void onRecordExtended(int status, int mode, PelbeDexOpusFormat format, int recordMode, int time, int sn, String name) {
            // Only status, sn and name are logged, so record assertions ignore mode, format,
            // recordMode and time.
            events.add(who + "record " + status + " " + sn + " " + name);
        }

        @Override
        public void onRecordMark(int status, int sn, String path, int index, int offset, int source) {
            events.add(who + "mark " + status + " " + sn + " " + path);
        }

        @Override
        public void onFlashNote(int status, int sn, String path, PelbeDexOpusFormat format) {
            events.add(who + "flashnote " + status + " " + path);
        }
    }

    /**
     * Battery and version go to an Events with the "child " prefix; connection status is written
     * straight to the outer list.
     */
    class Child extends PelbeDexBleChildCallback {
        final Events events = new Events("child ");

        @Override
        public void onConnectedStatus(boolean connected, boolean authed, String category) {
            // DeviceJobsTest.this is needed because the field events in this class names the
            // Events object, not the list.
            DeviceJobsTest.this.events.add("child connected " + connected + " " + category);
        }

        @Override
        public void onUpdateBattery(int left, int right, int box) {
            events.onUpdateBattery(left, right, box);
        }

        @Override
        public void onQueryVersion(String hardwareVersion, String firmwareVersion) {
            events.onQueryVersion(hardwareVersion, firmwareVersion);
        }
    }

    /**
     * Collects listed files and downloaded bytes, and logs Wi-Fi status, finish and delete results
     * to the shared list.
     */
    class Files implements PelbeDexBleFilesCallback {
        final List<PelbeDexFile> list = new ArrayList<>();
        final List<ByteArrayOutputStream> data = new ArrayList<>();

        @Override
        public void onFilesList(List<PelbeDexFile> filesList) {
            list.addAll(filesList);
        }

        @Override
        public void onFileStream(boolean isBle, int sn, int total, int index, byte[] packet) {
            // Index 1 starts a new stream and later packets append to the newest one. This works
            // only while files arrive one after another, not interleaved.
            if (index == 1) {
                data.add(new ByteArrayOutputStream());
            }
            data.get(data.size() - 1).write(packet, 0, packet.length);
        }

        @Override
        public void onWifiStatus(WifiStatus status) {
            events.add("wifi " + status);
        }

        /**
         * Left empty, so opening details do not appear in events and the Wi-Fi assertions see only
         * status entries.
         */
        @Override
        public void onWifiOpened(String serverIp, int serverPort, String clientIp, int clientPort, String ssid, String password) {
        }

        @Override
        public void onFinished(List<PelbeDexFile> filesList) {
            // Only the count is logged, e.g. "finished 2" after downloading two files.
            events.add("finished " + filesList.size());
        }

        @Override
        public void onDeleteFile(boolean success, int sn, String name) {
            events.add("deleted " + success + " " + sn + " " + name);
        }

        @Override
        public void onException(FilesReceiverException exception) {
            events.add("files " + exception.getType());
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth permissions and an enabled adapter are in place before manager.init runs.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        manager.init(app);
        first = new byte[3000];
        second = new byte[500];
        for (int i = 0; i < first.length; i++) {
            first[i] = (byte) (i * 7);
        }
        // A constant fill, so a partial download is checked by length and offset rather than by
        // pattern.
        Arrays.fill(second, (byte) 5);
        // The listed files come out as sn 1 for A.opus and sn 2 for B.opus; those are the sns the
        // download and delete tests ask for.
        device = new RecorderDevice("11:22:33:44:55:66", "WOW-NOTE", "606", "PDX001", ABILITIES, PelbeDexBleDevice.PROTOCOL_VERSION_24)
                .addRecording("A.opus", 1, first).addRecording("B.opus", 3, second);
        // Battery 33 and firmware 9.9.9 let aChildAnswersThroughItsParent tell the child's answers
        // from the parent's. The expected "33 75 60" keeps the parent's other two battery values
        // from "80 75 60".
        device.child = new RecorderDevice("11:22:33:44:55:77", "", "601", "PDX001", 0, PelbeDexBleDevice.PROTOCOL_VERSION_24);
        device.child.batteryLeft = 33;
        device.child.firmwareVersion = "9.9.9";
        device.powerOn();
    }

    /**
     * Moves the Robolectric main looper clock forward by ms and runs every message due by then,
     * with no real waiting.
     */
    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Scans for 100 ms of looper time, then cancels. scanFindsTheDeviceAndCancelEndsIt expects
     * "finished 1" only after the cancel.
     */
    PelbeDexBleDevice scan(List<String> log) {
        List<PelbeDexBleDevice> found = new ArrayList<>();
        manager.scan(new PelbeDexBleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                log.add("started " + success);
            }

            @Override
            public void onScanning(PelbeDexBleDevice bleDevice) {
                found.add(bleDevice);
            }

            @Override
            public void onScanFinished(List<PelbeDexBleDevice> scanResultList) {
                log.add("finished " + scanResultList.size());
            }
        });
        idle(100);
        manager.cancelScan();
        // Throws if nothing was seen, which fails the test at this point.
        return found.get(0);
    }

    /**
     * Opens a prepared session whose Events has no prefix, and stops the test early if the link is
     * not up.
     */
    PelbeDexBleDevice session() {
        PelbeDexBleDevice found = scan(new ArrayList<>());
        PreparedSession.open(found, new Events(""));
        assertTrue(manager.isConnected(found));
        return found;
    }

    /** A second device, seen by its advertising record, for a session of its own. */
    PelbeDexBleDevice session(RecorderDevice stand) {
        stand.powerOn();
        // The scan result is built from this device's own advertising record at rssi -40, so the
        // chosen device is used instead of scan's first hit.
        BleDevice seen = new BleDevice(BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(stand.address), -40, stand.advertisingRecord(), 1);
        PelbeDexBleDevice found = PelbeDexBleDevice.convertDevice(seen);
        // Unlike session(), it does not assert that the link is connected.
        PreparedSession.open(found, new Events(""));
        return found;
    }

    /** A device with Wi-Fi v1 only: files over UDP. */
    RecorderDevice udpDevice() {
        // & binds tighter than |, so this takes ABILITIES without the Wi-Fi v2 bit and then adds
        // the Wi-Fi v1 bit.
        return new RecorderDevice("11:22:33:44:55:88", "WOW-NOTE", "606", "PDX001", ABILITIES & ~(1 << PelbeDexBleDevice.ABILITY_WIFI_V2) | (1 << PelbeDexBleDevice.ABILITY_WIFI), PelbeDexBleDevice.PROTOCOL_VERSION_24)
                .addRecording("A.opus", 1, first).addRecording("B.opus", 3, second);
    }

    /** Lets real threads (sockets) and the main looper run together until done or 5 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms of sleep plus 10 ms of looper time. It returns quietly on
        // timeout, so the assertions that follow report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
    }

    ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Lists the files over BLE, then opens the device's Wi-Fi; the host joins it as Android would. */
    Files wifi(PelbeDexBleDevice found) throws InterruptedException {
        Files files = new Files();
        manager.setFilesCallback(found, files);
        // Lists the files first; files.list holds them before Wi-Fi opens.
        manager.getFilesList(found);
        idle(1000);
        manager.switchWifi(found, true, true);
        idle(1000);
        // Iterates over a copy, since onAvailable can lead to callbacks being registered or
        // released during the loop. Each callback gets network 1, as the system would hand over on
        // joining.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity()).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Completes only when the status callback reports CONNECTED, which can come from a thread
        // other than the looper's.
        await(() -> events.contains("wifi CONNECTED"));
        return files;
    }

    @Test
    public void scanFindsTheDeviceAndCancelEndsIt() {
        List<String> log = new ArrayList<>();
        PelbeDexBleDevice found = scan(log);
        // "finished 1" counts the single device seen before cancelScan.
        assertEquals(Arrays.asList("started true", "finished 1"), log);
        assertEquals("WOW-NOTE", found.getLocalName());
        assertEquals("606", found.getDeviceCode());
        assertEquals(PelbeDexBleDevice.AI_NOTE_V2, found.getDeviceType());
        assertEquals("PDX001", found.getIdMark());
        assertEquals("A1", found.getSKU());
        assertEquals(PelbeDexBleDevice.PROTOCOL_VERSION_24, found.getProtocolVersion());
        assertTrue(found.hasAbility(PelbeDexBleDevice.ABILITY_STORAGE) && found.hasAbility(PelbeDexBleDevice.ABILITY_CHILD_PARENT));
        assertFalse(found.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK));
        assertEquals("11:22:33:44:55:66", found.getDeviceId());
    }

    @Test
    public void connectPreparesTheLinkAndTheAppKeyIsRefused() {
        PelbeDexBleDevice found = scan(new ArrayList<>());
        manager.connect(found, "0123456789abcdef", new Events(""), new PelbeDexBleConnectCallback() {
            @Override
            public void onStartConnect(PelbeDexBleDevice bleDevice) {
                events.add("start");
            }

            @Override
            public void onConnectFail(PelbeDexBleDevice bleDevice, BleException exception) {
                events.add("fail");
            }

            @Override
            public void onConnectSuccess(PelbeDexBleDevice bleDevice, BluetoothGatt gatt, int status) {
                events.add("connected " + gatt.getServices().size());
            }

            @Override
            public void onDisConnected(boolean isActive, PelbeDexBleDevice d, BluetoothGatt gatt, int status) {
                events.add("disconnected " + isActive);
            }
        });
        idle(1000);
        // The link reaches prepared, then the key check fails with APP_KEY and the SDK drops the
        // link itself, hence isActive true. 3 is the number of GATT services found.
        assertEquals(Arrays.asList("start", "connected 3", "prepared", "bleFailed APP_KEY", "disconnected true"), events);
        assertFalse(manager.isConnected(found));
    }

    @Test
    public void queriesAreAnsweredAndDisconnectEndsTheSession() {
        PelbeDexBleDevice found = session();
        // Seven queries are queued together; the expected list follows the call order, as queued
        // commands run one at a time.
        manager.queryBattery(found);
        manager.queryVersion(found);
        manager.querySwitch(found);
        manager.queryCall(found);
        manager.queryEdr(found);
        manager.queryDeviceStorage(found);
        manager.readDeviceInfo(found);
        idle(2000);
        // "call 0 " ends in a space because the address is empty. Free space is 3500 below the
        // capacity, which matches the two recordings of 3000 and 500 bytes.
        assertEquals(Arrays.asList("battery 80 75 60", "version 1.0.0 2.3.1", "switch 1", "call 0 ", "edr 1 A0B1C2D3E4F5 WOW-NOTE",
                "storage 67108864 67105364", "info AUTHSN000000000000000001"), events);
        manager.disconnect(found);
        // The disconnect needs looper time before isConnected turns false.
        idle(100);
        assertFalse(manager.isConnected(found));
    }

    @Test
    public void recordStreamsMarksAndLeavesAFile() {
        PelbeDexBleDevice found = session();
        manager.record(found, 1, 0, 0);
        // Twice the stream interval plus 10 ms lets two stream packets arrive before the mark,
        // matching the two stream entries expected.
        idle(RecorderDevice.STREAM_INTERVAL_MS * 2 + 10);
        manager.recordMark(found);
        manager.flashNote(found, 1);
        idle(10);
        manager.record(found, 0, 0, 0);
        idle(1000);
        // The new recording takes sn 3 and REC3.opus after the two stored ones. The flash note
        // takes NOTE4.opus, and each stream packet is 320 bytes.
        assertEquals(Arrays.asList("record 1 3 REC3.opus", "stream 1 320 0", "stream 2 320 4", "mark 0 3 REC3.opus",
                "flashnote 1 NOTE4.opus", "record 0 3 REC3.opus"), events);
        // The third recording holds 640 = 2 × 320 bytes, so only the two streamed packets were
        // stored.
        assertEquals(640, device.recordings.get(2).data.length);
    }

    @Test
    public void filesAreListedAndDownloadedOverBle() {
        PelbeDexBleDevice found = session();
        Files files = new Files();
        manager.setFilesCallback(found, files);
        manager.getFilesList(found);
        idle(1000);
        assertEquals(2, files.list.size());
        assertEquals("A.opus", files.list.get(0).getName());
        CRC32 crc = new CRC32();
        crc.update(first);
        // The listed CRC must equal java.util.zip.CRC32 over the whole of first.
        assertEquals(crc.getValue(), files.list.get(0).getCrc());

        // sn 1 from offset 0 and sn 2 from offset 100; the last argument is false here and true in
        // the Wi-Fi tests.
        manager.downloadRecordFiles(found, Arrays.asList(new PelbeDexDownloadFile(1, 0), new PelbeDexDownloadFile(2, 100)), true, false);
        idle(3000);
        assertArrayEquals(first, files.data.get(0).toByteArray());
        assertArrayEquals(Arrays.copyOfRange(second, 100, 500), files.data.get(1).toByteArray());
        assertEquals(Arrays.asList("finished 2"), events);
        // The device holds no recordings afterwards, so both downloaded files were removed.
        assertTrue(device.recordings.isEmpty());
    }

    @Test
    public void aFileIsDeleted() {
        PelbeDexBleDevice found = session();
        manager.setFilesCallback(found, new Files());
        manager.deleteRecordFile(found, 2, "B.opus");
        idle(500);
        assertEquals(Arrays.asList("deleted true 2 B.opus"), events);
        // One of the two recordings from setUp remains.
        assertEquals(1, device.recordings.size());
    }

    @Test
    public void aChildAnswersThroughItsParent() {
        PelbeDexBleDevice found = session();
        manager.setChildCallback(found, new Child());
        // Once the device reports its child as connected, the parent exposes it through
        // getChildDevice.
        device.setChildConnected(true);
        idle(100);
        PelbeDexBleDevice child = found.getChildDevice();
        // The child's name is empty in setUp; the expected name is the parent's name with a
        // <CHILD> prefix.
        assertEquals("<CHILD>WOW-NOTE", child.getLocalName());
        manager.queryBattery(child);
        manager.queryVersion(child);
        idle(1000);
        assertEquals(Arrays.asList("child connected true child", "child battery 33 75 60", "child version 1.0.0 9.9.9"), events);
        // The child's query travels over the parent's link, with the ordinary battery command
        // wrapped inside a child command.
        assertTrue(device.received.contains("*APP#child#<*APP#battery#>#"));
    }

    @Test
    public void wifiOpensThePhoneJoinsItAndItCloses() throws Exception {
        PelbeDexBleDevice found = session();
        wifi(found);
        manager.switchWifi(found, false, true);
        // Seven entries: four from opening, then STOPPING and two STOPPED.
        await(() -> events.size() == 7);
        idle(2000);
        assertEquals(Arrays.asList("wifi OPENING", "wifi OPENED", "wifi CONNECTING", "wifi CONNECTED", "wifi STOPPING", "wifi STOPPED", "wifi STOPPED"), events);
        // No network request stays registered after closing, so the host has left the access
        // point.
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
        assertTrue(device.received.contains("*APP#wifi#0#"));
    }

    @Test
    public void filesAreDownloadedOverWifiByTcp() throws Exception {
        PelbeDexBleDevice found = session();
        Files files = wifi(found);
        manager.downloadRecordFiles(found, Arrays.asList(new PelbeDexDownloadFile(1, 0), new PelbeDexDownloadFile(2, 100)), true, true);
        await(() -> events.contains("finished 2"));
        assertArrayEquals(first, files.data.get(0).toByteArray());
        assertArrayEquals(Arrays.copyOfRange(second, 100, 500), files.data.get(1).toByteArray());
        // One filect command covers both files; the exact text the device received is checked.
        assertTrue(device.received.contains("*APP#filect#0#2#1#1#100#"));
        assertTrue(device.recordings.isEmpty());
    }

    @Test
    public void filesAreDownloadedOverWifiByUdp() throws Exception {
        RecorderDevice udp = udpDevice();
        PelbeDexBleDevice found = session(udp);
        Files files = wifi(found);
        manager.downloadRecordFiles(found, Arrays.asList(new PelbeDexDownloadFile(1, 0), new PelbeDexDownloadFile(2, 100)), true, true);
        // Also waits for the device to empty, since the finish event alone does not show the files
        // were removed there.
        await(() -> events.contains("finished 2") && udp.recordings.isEmpty());
        assertArrayEquals(first, files.data.get(0).toByteArray());
        assertArrayEquals(Arrays.copyOfRange(second, 100, 500), files.data.get(1).toByteArray());
        assertTrue(udp.recordings.isEmpty());
    }

    @Test
    public void aLostUdpReplyIsAskedForAgain() throws Exception {
        RecorderDevice udp = udpDevice();
        PelbeDexBleDevice found = session(udp);
        Files files = wifi(found);
        // The device drops a reply, so the download completes only if the SDK asks again; all of
        // second must still arrive.
        udp.loseReply = true;
        manager.downloadRecordFiles(found, Arrays.asList(new PelbeDexDownloadFile(2, 0)), false, true);
        await(() -> events.contains("finished 1"));
        assertArrayEquals(second, files.data.get(0).toByteArray());
        // The exact request text the device received for sn 2 is checked.
        assertTrue(udp.received.contains("*APP#opusfile#2#2#1#0#0#"));
    }

    @Test
    public void aFileWithANonAsciiNameIsDeletedOverWifi() throws Exception {
        // A third recording, sn 3, whose name has a space and non-ASCII characters, deleted over
        // the UDP device's Wi-Fi link.
        RecorderDevice udp = udpDevice().addRecording("会议 记录.opus", 1, second);
        PelbeDexBleDevice found = session(udp);
        wifi(found);
        manager.deleteRecordFile(found, 3, "会议 记录.opus");
        await(() -> events.contains("deleted true 3 会议 记录.opus"));
        // Two of the three recordings remain.
        assertEquals(2, udp.recordings.size());
    }

    /**
     * Logs each update step; onFail logs only the exception type.
     */
    class Ota implements PelbeDexBleOTACallback {
        @Override
        public void onPrepared() {
            events.add("ota prepared");
        }

        @Override
        public void onProgress(int current, int total) {
            events.add("ota " + current + "/" + total);
        }

        @Override
        public void onSuccess() {
            events.add("ota success");
        }

        @Override
        public void onFail(OTAException exception) {
            events.add("ota " + exception.type);
        }
    }

    /**
     * Writes ota.bin in the cache dir as the ASCII header followed by size bytes of (byte)(i*13),
     * with i counted from the header's end. Each call overwrites the same file.
     */
    static File image(String head, int size) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ota.bin");
        // copyOf pads with zeros to header length plus size; the loop then fills only the part
        // after the header.
        byte[] image = Arrays.copyOf(head.getBytes(StandardCharsets.US_ASCII), head.length() + size);
        for (int i = head.length(); i < image.length; i++) {
            image[i] = (byte) (i * 13);
        }
        java.nio.file.Files.write(file.toPath(), image);
        return file;
    }

    @Test
    public void otaUpdatesTheDeviceWithProgress() throws IOException {
        PelbeDexBleDevice found = session();
        manager.otaUpdate(found, image("606#PDX001#A1#2.4.0#", 2500), false, 0, new Ota());
        idle(1000);
        // The header "606#PDX001#A1#2.4.0#" is 20 bytes of a 2520-byte file, yet total is 2500, so
        // progress counts only the data after the header. The steps are 1024, 2048, then 2500 for
        // the last 452 bytes.
        assertEquals(Arrays.asList("ota prepared", "ota 1024/2500", "ota 2048/2500", "ota 2500/2500", "ota success"), events);
        // The device takes the version written in the header.
        assertEquals("2.4.0", device.firmwareVersion);
    }

    @Test
    public void otaFailsOnAWrongDeviceCodeSkuOrVersion() throws IOException {
        PelbeDexBleDevice found = session();
        // 601 is the child's device code, not the parent's 606.
        manager.otaUpdate(found, image("601#PDX001#A1#2.4.0#", 10), false, 0, new Ota());
        manager.otaUpdate(found, image("606#PDX001#B2#2.4.0#", 10), false, 0, new Ota());
        // All three images share ota.bin and are written before idle, so each call must take its
        // header before the next write for three different failures to appear.
        manager.otaUpdate(found, image("606#PDX001#A1#2.10.0#", 10), false, 0, new Ota());
        idle(1000);
        assertEquals(Arrays.asList("ota DEVICE_CODE_NOT_MATCH", "ota SKU_NOT_MATCH", "ota VERSION_WRONG_FORMAT"), events);
    }

    @Test
    public void otaStopCancelsTheUpdate() throws IOException {
        PelbeDexBleDevice found = session();
        manager.otaUpdate(found, image("606#PDX001#A1#2.4.0#", 2500), false, 0, new Ota() {
            @Override
            public void onProgress(int current, int total) {
                super.onProgress(current, total);
                // Stopping in the first progress callback leaves one progress entry and no
                // success, keeps firmware at 2.3.1 and sends otactrl 0 to the device.
                manager.stopOtaUpdate(found);
            }
        });
        idle(1000);
        assertEquals(Arrays.asList("ota prepared", "ota 1024/2500"), events);
        assertEquals("2.3.1", device.firmwareVersion);
        assertTrue(device.received.contains("*APP#otactrl#0#"));
    }
}
