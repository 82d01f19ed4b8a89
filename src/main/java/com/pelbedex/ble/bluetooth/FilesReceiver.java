/*
 * Drives the app side of fetching a device's recording list and downloading its files, over BLE
 * through PelbeDexBleBluetooth or over Wi-Fi through a WifiClient. The list arrives in numbered,
 * checksummed packets. They are copied into one buffer, parsed as a JSON array into fileList, and
 * each packet is answered with a listreq reply. Downloads then walk downloadFiles in order:
 * onOpusPacket accepts one expected packet at a time and acknowledges or re-requests it with
 * opusfile, or filect on Wi-Fi V2 devices. A delayed handler message moves the download to the
 * next file. A main-looper Handler carries every timeout and the next-file step, and the Wi-Fi
 * listener posts its events to it; download state is guarded by lock and the lists by their own
 * monitors.
 */
package com.pelbedex.ble.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelbedex.ble.BleManager;
import com.pelbedex.ble.callback.PelbeDexBleFilesCallback;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.data.PelbeDexDownloadFile;
import com.pelbedex.ble.data.PelbeDexFile;
import com.pelbedex.ble.data.PelbeDexOpusFormat;
import com.pelbedex.ble.exception.FilesReceiverException;
import com.pelbedex.ble.utils.BleLog;
import com.pelbedex.ble.utils.CheckAlgorithm;
import com.pelbedex.wifi.WifiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesReceiver {

    /**
     * Codes carried in filecmd messages; STOP_DOWNLOAD's code is the one stopDownload sends, and
     * the Wi-Fi listener receives these as responses.
     */
    public enum ResponseCmd {
        STOP_DOWNLOAD(0),
        READY(1),
        ;
        public final int cmd;
        private ResponseCmd(int cmd) {
            this.cmd = cmd;
        }
        public int cmd() {
            return this.cmd;
        }

        /**
         * Linear search over the constants; any code other than 0 or 1 throws
         * IllegalArgumentException rather than returning null, so a caller parsing device input
         * has to handle that.
         */
        public static ResponseCmd fromCmd(int cmd) {
            for (ResponseCmd e : ResponseCmd.values()) {
                if (e.cmd() == cmd) {
                    return e;
                }
            }
            throw new IllegalArgumentException("No constant with cmd " + cmd);
        }
    };

    /**
     * Handler message codes; 1, 2, 3 and 5 are used as bare literals: 1 is the per-packet request
     * timer, 2 starts the next file, 3 is the Wi-Fi operation timer and 5 the file list timer.
     */
    public static final int MSG_WIFI_TRANSMIT_TIMEOUT = 4;
    public static final int MSG_WIFI_V2_TRANSMIT_TIMEOUT = 6;
    public static final int MSG_WIFI_V2_CMD_TIMEOUT = 7;
    public static final int MSG_WIFI_DELETE_FILE_TIMEOUT = 8;

    public final PelbeDexBleBluetooth bluetooth;
    /**
     * Selects the transport for every request and which packets onOpusPacket accepts: BLE packets
     * only while false, Wi-Fi packets only while true.
     */
    public volatile boolean useWifi = false;
    public final WifiClient wifiClient;

    /**
     * While true, onOpusPacket drops all file data and the BLE and Wi-Fi transmit timeouts skip
     * their resends; it starts true and stopDownload sets it back.
     */
    public volatile boolean stopped = true;
    /**
     * Sent as the 1 or 0 flag in every opusfile and filect request.
     */
    public volatile boolean deleteMode = false;

    /**
     * Decides in handleWifiOpened whether the client joins the network itself, and is passed to
     * wifiClient.stop.
     */
    public volatile boolean autoConnect = false;

    public PelbeDexBleFilesCallback callback;

    /**
     * Expected list length in bytes and number of packets, as given to startListRequest.
     */
    public int listSize;
    public int listPacketCount;

    /**
     * listBuffer holds the list bytes copied so far; listPacketIndex is the next expected packet,
     * counted from 1 and reset to 0 once the last one arrives; listBytesReceived is the write
     * position in listBuffer.
     */
    public byte[] listBuffer;
    public int listPacketIndex;
    public int listBytesReceived;

    /**
     * Position in downloadFiles of the file being fetched and its expected packet counted from 1;
     * downloadPacket drops to 0 once the file's last packet is accepted.
     */
    public int downloadIndex;
    public int downloadPacket;

    /**
     * fileList is the last parsed device list, downloadFiles the queue the download walks,
     * finishedFiles the files completed since the last report. Iterating a synchronized list needs
     * a block on the list itself, as the code here does.
     */
    public final List<PelbeDexFile> fileList = Collections.synchronizedList(new ArrayList<>());
    public final List<PelbeDexDownloadFile> downloadFiles = Collections.synchronizedList(new ArrayList<>());
    public final List<PelbeDexFile> finishedFiles = Collections.synchronizedList(new ArrayList<>());

    /**
     * Guards the download and list state shared by the handler, the Wi-Fi listener and callers on
     * other threads.
     */
    public final Object lock = new Object();

    /**
     * Runs on the main looper, so every timeout and the next-file step execute on the main thread,
     * one at a time.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // file request timeout
                    synchronized (lock) {
                        // BLE request timeout : try the current packet once more
                        if (!useWifi && !stopped && isValidIndex(downloadIndex)) {
                            // Status 2 re-requests the same packet, only while on BLE with a
                            // download running.
                            sendOpusFileRequest(2, downloadFiles.get(downloadIndex).getSn(), downloadPacket, downloadFiles.get(downloadIndex).getOffset());
                        }

                        // notifyException removes message 1, including the timer the retry just
                        // armed, so this path retries once and schedules no further timeout by
                        // itself.
                        notifyException(useWifi ? FilesReceiverException.FilesExceptionType.WIFI_REQUEST_TIMEOUT : FilesReceiverException.FilesExceptionType.BLE_REQUEST_TIMEOUT, "files request timeout");
                    }
                    break;
                case 2: // request the next file
                    synchronized (lock) {
                        // Steps past the finished file, restarts at packet 1 and skips entries
                        // whose sn is missing from fileList. Example: downloadIndex 0 over sns [4,
                        // 7, 9] with 7 absent from fileList becomes 1, then findDownloadIndex
                        // returns 2; with nothing left the download finishes.
                        downloadIndex++;
                        downloadPacket = 1;
                        downloadIndex = findDownloadIndex(downloadIndex);
                        if (isValidIndex(downloadIndex)) {
                            // Wi-Fi V2 devices take filect requests; BLE and older Wi-Fi take
                            // opusfile with status 0.
                            if (useWifi && bluetooth.hasAbility(PelbeDexBleDevice.ABILITY_WIFI_V2)) {
                                sendFileCtrlRequest(false, 0, downloadFiles.get(downloadIndex).getSn(), downloadPacket, downloadFiles.get(downloadIndex).getOffset());
                            } else {
                                sendOpusFileRequest(0, downloadFiles.get(downloadIndex).getSn(), downloadPacket, downloadFiles.get(downloadIndex).getOffset());
                            }
                        } else {
                            finishDownload();
                        }
                    }
                    break;
                case 3: // wifi operation timeout
                    // Armed for 2 s by the listener's onStop and cancelled when Wi-Fi opens or
                    // disconnects, or when a download finishes or stops.
                    notifyException(FilesReceiverException.FilesExceptionType.WIFI_OPERATION_TIMEOUT, "wifi operation timeout");
                    break;
                case MSG_WIFI_TRANSMIT_TIMEOUT:
                    synchronized (lock) {
                        if (useWifi && !stopped && isValidIndex(downloadIndex)) {
                            // Resends the current packet request without touching the 5 s request
                            // timer.
                            resendOpusFileRequest(downloadFiles.get(downloadIndex).getSn(), downloadPacket, downloadFiles.get(downloadIndex).getOffset());
                        }
                    }
                    break;

                case 5: // file list request timeout
                    // Armed by sendListRequest for 5 s and cancelled whenever a list packet
                    // arrives, so it fires only after 5 s without one.
                    notifyException(FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR, "files list request timeout");
                    break;

                case MSG_WIFI_V2_TRANSMIT_TIMEOUT:
                    synchronized (lock) {
                        if (useWifi && !stopped && isValidIndex(downloadIndex)) {
                            // Passing true leaves message 1 as it is while the V2 request is
                            // resent.
                            sendFileCtrlRequest(true, 0, downloadFiles.get(downloadIndex).getSn(), downloadPacket, downloadFiles.get(downloadIndex).getOffset());
                        }
                    }
                    break;

                case MSG_WIFI_V2_CMD_TIMEOUT:
                    synchronized (lock) {
                        if (useWifi && isValidIndex(downloadIndex)) {
                            // msg.obj must be the command String or the cast fails; it is resent
                            // with the flag true.
                            String cmd = (String) msg.obj;
                            wifiClient.sendCommand(cmd, true);
                        }
                    }
                    break;

                case MSG_WIFI_DELETE_FILE_TIMEOUT:
                    // arg1 carries the sn and obj the file name. Reaching here reports the
                    // deletion as failed.
                    notifyDeleteFile(false, msg.arg1, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Only logs the stop response; any other code does nothing.
     */
    public static void handleBleStop(ResponseCmd cmd) {
        if (cmd == ResponseCmd.STOP_DOWNLOAD) {
            BleLog.pi("ble stopped download");
        }
    }

    /**
     * The WifiClient gets the main handler and a listener whose events are mostly posted to that
     * handler, so the callback is invoked on the main thread after any work already queued there.
     */
    public FilesReceiver(PelbeDexBleBluetooth bluetooth) {
        this.bluetooth = bluetooth;
        this.wifiClient = new WifiClient(BleManager.getInstance().getContext(), bluetooth, handler, new WifiClient.ActionListener() {
            @Override
            public void onConnecting() {
                handler.post(() -> {
                    if (callback != null) {
                        callback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.CONNECTING);
                    }
                });
            }

            @Override
            public void onConnected() {

                // V2 devices report CONNECTED only once the READY response arrives in onResponse.
                if (!bluetooth.hasAbility(PelbeDexBleDevice.ABILITY_WIFI_V2)) {
                    handler.post(() -> {
                        if (callback != null) {
                            callback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.CONNECTED);
                        }
                    });
                }
            }

            @Override
            public void onDisconnected() {
                handler.post(() -> {
                    // Cancels the request timer and the 2 s Wi-Fi operation timer armed by onStop,
                    // so no timeout is reported after the disconnect.
                    handler.removeMessages(1);
                    handler.removeMessages(3);
                    if (callback != null) {
                        callback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.STOPPED);
                    }
                });
            }

            @Override
            public void onStop() {
                handler.post(() -> {
                    // Acts once until useWifi is set again, since it is cleared below and a
                    // repeated onStop then finds it false.
                    if (useWifi) {
                        if (callback != null) {
                            callback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.STOPPING);
                        }
                        // stopDownload runs while useWifi is still true, so its stop command goes
                        // over Wi-Fi.
                        stopDownload();
                        handler.removeMessages(MSG_WIFI_V2_CMD_TIMEOUT);
                        if (useWifi) {
                            wifiClient.stop(autoConnect);
                        }
                        useWifi = false;
                        // If no disconnect or reopen cancels message 3 within 2 s,
                        // WIFI_OPERATION_TIMEOUT is reported.
                        handler.sendEmptyMessageDelayed(3, 2000);
                    }
                });
            }

            @Override
            public void onFailure(String reason) {
                handler.post(() -> notifyException(FilesReceiverException.FilesExceptionType.WIFI_CONNECT_ERROR, reason));
            }

            @Override
            public void onResponse(ResponseCmd responseCmd) {
                switch (responseCmd) {
                    case READY:
                        BleLog.pi("wifi is ready");
                        handler.post(() -> {
                            if (callback != null) {
                                callback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.CONNECTED);
                            }
                        });
                        break;
                    case STOP_DOWNLOAD:
                        BleLog.pi("wifi stopped download");
                        break;
                }
            }

            @Override
            public void onCancelled() {
                handler.post(() -> {
                    if (callback != null) {
                        callback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.CANCELLED);
                    }
                });
            }

            @Override
            public void onOpusFile(boolean continuous, int sn, int total, int index, int dataLen, long checksum, byte[] data) {
                // Wi-Fi data enters onOpusPacket with isBle false, on the main thread.
                handler.post(() -> onOpusPacket(continuous, false, sn, total, index, dataLen, checksum, data));
            }

            @Override
            public void onDeleteFile(boolean success, int sn, String fileName) {
                // Cancels the deletion timeout first, so a deletion reported here is not also
                // reported as failed.
                handler.removeMessages(MSG_WIFI_DELETE_FILE_TIMEOUT);
                handler.post(() -> notifyDeleteFile(success, sn, fileName));
            }
        });
    }

    public void setFilesCallback(PelbeDexBleFilesCallback callback) {
        this.callback = callback;
    }

    /**
     * Ends a download run: cancels every transfer timer but leaves the list timer 5 and the
     * deletion timer 8, clears downloadFiles and reports finishedFiles once if any. The callback
     * receives the live finishedFiles list, which is cleared as soon as it returns, so a callback
     * that keeps it must copy it.
     */
    public final void finishDownload() {
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(MSG_WIFI_TRANSMIT_TIMEOUT);
        handler.removeMessages(MSG_WIFI_V2_TRANSMIT_TIMEOUT);
        handler.removeMessages(MSG_WIFI_V2_CMD_TIMEOUT);

        synchronized (lock) {
            downloadFiles.clear();
        }

        if (callback != null && !finishedFiles.isEmpty()) {
            callback.onFinished(finishedFiles);
        }
        finishedFiles.clear();
    }

    public final void handleWifiOpened(String serverIp, int serverPort, String clientIp, int clientPort, String ssid, String password) {
        // Cancels the Wi-Fi operation timer before reporting OPENED.
        handler.removeMessages(3);

        if (callback != null) {
            callback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.OPENED);
        }

        // With autoConnect the client joins by itself after 500 ms, unless the Wi-Fi was closed
        // meanwhile. Otherwise the credentials go to the callback, which is left to connect.
        if (autoConnect) {
            handler.postDelayed(() -> {
                if (useWifi) {
                    wifiClient.connect(serverIp, serverPort, clientIp, clientPort, ssid, password);
                }
            }, 500);
        } else {
            if (callback != null) {
                callback.onWifiOpened(serverIp, serverPort, clientIp, clientPort, ssid, password);
            }
        }
    }

    /**
     * Accepts a list packet only if its index is the expected one, its length matches data and its
     * checksum matches; the reply status is 0 on acceptance, 1 when only the checksum differs and
     * 2 otherwise. Example: size 300 in 3 packets of 100 bytes; after packet 3 listBytesReceived
     * is 300, listPacketIndex is reset and a final reply naming packet 0 is sent.
     */
    public final void onFileListPacket(int index, int dataLength, long checksum, byte[] data) {
        // Any arriving packet cancels the 5 s list timer; sendListRequest re-arms it, but the
        // error returns below do not, so those end the exchange without a reply.
        handler.removeMessages(5);

        int nextStatus = 2;
        if (index == listPacketIndex) {
            if (dataLength == data.length) {
                nextStatus = 1;
                // The checksum variant depends on whether the device protocol is at least version
                // 18.
                long checkdata = CheckAlgorithm.checkData(bluetooth.getProtocolVersion() >= PelbeDexBleDevice.PROTOCOL_VERSION_18, data);
                if (checksum == checkdata) {
                    // Refuses a packet that would write past listBuffer, or one arriving when
                    // startListRequest never allocated it, so arraycopy cannot throw.
                    if (listBuffer == null || dataLength > listBuffer.length - listBytesReceived) {
                        notifyException(FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR, "file list size is out of range");
                        return;
                    }
                    System.arraycopy(data, 0, listBuffer, listBytesReceived, dataLength);
                    listBytesReceived += dataLength;

                    // The last packet resets listPacketIndex to 0, so the reply below names packet
                    // 0 and arms no timer.
                    if (listPacketIndex == listPacketCount) {
                        nextStatus = 0;

                        listPacketIndex = 0;
                        // Only a byte total equal to listSize is parsed; otherwise
                        // FILES_LIST_ERROR is reported and no reply is sent.
                        if (listBytesReceived == listSize) {
                            try {
                                String jsonData = new String(listBuffer);
                                JSONArray jsonArray = new JSONArray(jsonData);

                                // A missing sn, name, size, scene, start_time or end_time throws
                                // JSONException, leaving fileList holding the entries parsed
                                // before it.
                                synchronized (fileList) {
                                    fileList.clear();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        int sn = jsonObject.getInt("sn");
                                        String name = jsonObject.getString("name");
                                        int size = jsonObject.getInt("size");
                                        int scene = jsonObject.getInt("scene");
                                        long startTime = jsonObject.getLong("start_time");
                                        long endTime = jsonObject.getLong("end_time");

                                        PelbeDexFile cFile = new PelbeDexFile();
                                        cFile.setSn(sn);
                                        cFile.setName(name);
                                        cFile.setSize(size);
                                        cFile.setScene(scene);
                                        cFile.setStartTime(startTime);
                                        cFile.setEndTime(endTime);

                                        // Optional keys default as follows: no crc leaves it
                                        // unset, frame_size 80, xfer_status -1, an absent or zero
                                        // opus gives null, and an absent or empty marks array
                                        // gives null.
                                        if (jsonObject.has("crc")) {
                                            cFile.setCrc(jsonObject.getLong("crc"));
                                        }
                                        if (jsonObject.has("frame_size")) {
                                            cFile.setFrameSize(jsonObject.getInt("frame_size"));
                                        } else {
                                            cFile.setFrameSize(80);
                                        }
                                        if (jsonObject.has("xfer_status")) {
                                            cFile.setTransferStatus(jsonObject.getInt("xfer_status"));
                                        } else {
                                            cFile.setTransferStatus(-1);
                                        }
                                        if (jsonObject.has("opus") && jsonObject.getLong("opus") != 0) {
                                            long opus = jsonObject.getLong("opus");
                                            cFile.setOpusFormat(PelbeDexOpusFormat.convert(opus));
                                        } else {
                                            cFile.setOpusFormat(null);
                                        }
                                        if (jsonObject.has("marks")) {
                                            JSONArray marks = jsonObject.getJSONArray("marks");
                                            int[] recordMarks = null;
                                            if (marks.length() > 0) {
                                                recordMarks = new int[marks.length()];
                                                for (int j = 0; j < marks.length(); j++) {
                                                    recordMarks[j] = marks.getInt(j);
                                                }
                                            }
                                            cFile.setRecordMarks(recordMarks);
                                        } else {
                                            cFile.setRecordMarks(null);
                                        }

                                        fileList.add(cFile);
                                    }
                                }
                                BleLog.i("file list data : " + jsonData);
                                if (callback != null) {
                                    // Passes the live fileList, which the next startListRequest
                                    // clears and refills.
                                    callback.onFilesList(fileList);
                                }
                            } catch (JSONException e) {
                                notifyException(FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR, "file list format is wrong");
                                return;
                            }
                        } else {
                            notifyException(FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR, "file list size is not equal");
                            return;
                        }
                    } else {
                        // A middle packet advances the expected index and is acknowledged with
                        // status 0 naming that next index.
                        nextStatus = 0;
                        listPacketIndex++;
                    }
                } else {
                    BleLog.i("file list packet check not match:" + checksum + ", " + checkdata);
                }
            } else {
                BleLog.i("file list packet size not match:" + dataLength + ", " + data.length);
            }
        } else {
            BleLog.i("file list packet not match:" + index + ", " + listPacketIndex);
            // A repeat of an already accepted packet is dropped without a reply; a packet ahead of
            // the expected one gets status 2 naming the expected index.
            if (index <= listPacketIndex) {
                return;
            }
        }
        sendListRequest(nextStatus, listPacketIndex);
    }


    /**
     * size is the list length in bytes. Packets are numbered from 1 to packetCount.
     */
    public final void startListRequest(int size, int packetCount) {
        handler.removeMessages(5);

        synchronized (lock) {
            listSize = size;
            listPacketCount = packetCount;
        }

        // size and packetCount are stored even when not positive; in that case the callback gets a
        // null list and no request is sent.
        if (size <= 0 || packetCount <= 0) {
            if (callback != null) {
                callback.onFilesList(null);
            }
        } else {
            // Each request gets a fresh buffer, and fileList is emptied before the first packet is
            // asked for.
            listBuffer = new byte[size];

            synchronized (fileList) {
                fileList.clear();
            }

            synchronized (lock) {
                listPacketIndex = 1;
                listBytesReceived = 0;
            }
            // Starts at packet 1 with status 0, which also arms the 5 s list timer.
            sendListRequest(0, 1);
        }
    }

    /**
     * Builds, for example, "*APP#listreq#0#2#" for status 0 and packet 2. Packet 0 marks the end
     * of the exchange: it is sent with the flag false and arms no timer.
     */
    public final void sendListRequest(int status, int packetIndex) {
        String data = "*APP#" + "listreq" + "#" +
                status + "#" +
                packetIndex + "#";

        bluetooth.sendCommand("listreq", data.getBytes(), packetIndex != 0, 250);
        handler.removeMessages(5);
        if (packetIndex != 0) {
            handler.sendEmptyMessageDelayed(5, 5000);
        }
    }

    public final boolean hasFileData() {
        // True only when a list is loaded and files are queued for download.
        return !fileList.isEmpty() && !downloadFiles.isEmpty();
    }

    public final boolean isValidIndex(int index) {
        // Also rejects the -1 that findDownloadIndex returns when nothing is left.
        return index >= 0 && downloadFiles.size() > index;
    }

    /**
     * Returns the first index at or after start whose sn appears in fileList, logging each skipped
     * one, or -1. Locks downloadFiles and then fileList, so code taking both monitors has to keep
     * that order.
     */
    public final int findDownloadIndex(int start) {
        synchronized (downloadFiles) {
            for (int i = start; i < downloadFiles.size(); i++) {
                PelbeDexDownloadFile file = downloadFiles.get(i);
                synchronized (fileList) {
                    boolean found = false;
                    for (PelbeDexFile cFile : fileList) {
                        if (file.getSn() == cFile.getSn()) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        return i;
                    } else {
                        BleLog.w("file(sn:" + file.getSn() + ") is not exist");
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Handles one file packet from either transport, with isBle telling which. It drops packets
     * while stopped, packets from the transport not in use, and packets arriving with no current
     * file. An accepted packet carries the current file's sn, the expected index, a matching
     * length and checksum; it goes to onFileStream, advances downloadPacket and gets status 0. A
     * checksum mismatch gives status 1, any other mismatch 2.
     */
    public final void onOpusPacket(boolean continuous, boolean isBle, int sn, int total, int index, int dataLength, long checksum, byte[] data) {
        synchronized (lock) {
            if (stopped) {
                BleLog.pi("ignore data because stopped");
                return;
            }

            if (isBle == useWifi) {
                // Only accept the data that matches the current connection
                BleLog.pi("ignore data : isBle = " + isBle + ", mUseWifi = " + useWifi);
                return;
            }

            if (!isValidIndex(downloadIndex)) {
                BleLog.pi("ignore data : mDownloadOpusIndex = " + downloadIndex + ", size = " + downloadFiles.size());
                return;
            }

            int nextStatus = 2;
            int currentFileSn = downloadFiles.get(downloadIndex).getSn();

            if (sn == currentFileSn) {
                // Example: with downloadPacket 2 and total 3, an intact packet 2 raises
                // downloadPacket to 3 and, without continuous transfer, is answered by an opusfile
                // request naming packet 3 with status 0.
                if (index == downloadPacket) {
                    if (dataLength == data.length) {
                        long checkData = CheckAlgorithm.checkData(bluetooth.getProtocolVersion() >= PelbeDexBleDevice.PROTOCOL_VERSION_18, data);
                        if (checksum == checkData) {
                            // OK
                            if (callback != null) {
                                callback.onFileStream(isBle, sn, total, index, data);
                            }
                            BleLog.pi("download: isWifi = " + useWifi + ", sn = " + sn + ", currentPacket = " + index + ", totalPackets = " + total);
                            if (total == index) {
                                // the download is completed
                                BleLog.pi("sn : " + currentFileSn + " is downloaded");
                                // On the last packet downloadPacket becomes 0, so the reply for
                                // this file names packet 0 and arms no request timer.
                                downloadPacket = 0;
                                synchronized (fileList) {
                                    for (PelbeDexFile file : fileList) {
                                        if (sn == file.getSn()) {
                                            // Only files present in fileList are reported as
                                            // finished.
                                            finishedFiles.add(file);
                                            break;
                                        }
                                    }
                                }

                                // True when the finished file is the last queued one; for any
                                // earlier file message 2 moves on after 500 ms.
                                if (downloadFiles.size() - 1 == downloadIndex) {
                                    // all finished
                                    BleLog.pi("download files is done");

                                    // Without continuous transfer every packet is answered with a
                                    // request, including the last packet of the last file. In a
                                    // continuous transfer the device streams on its own, so no
                                    // final acknowledgement is sent.
                                    if (!continuous) {
                                        sendOpusFileRequest(0, currentFileSn, downloadPacket, downloadFiles.get(downloadIndex).getOffset());
                                    }
                                    finishDownload();
                                    return;
                                }
                                // start the next file
                                handler.sendEmptyMessageDelayed(2, 500);
                            } else {
                                downloadPacket++;
                            }
                            nextStatus = 0;
                        } else {
                            nextStatus = 1;
                            BleLog.i("opus file packet check not match:" + checksum + ", " + checkData);
                        }
                    } else {
                        BleLog.i("opus file packet size not match:" + dataLength + ", " + data.length);
                    }
                } else {
                    BleLog.i("opus file packet not match:" + index + ", " + downloadPacket);
                    // Repeats are dropped and leave the request timer running; a packet ahead
                    // falls through to a status 2 reply naming downloadPacket.
                    if (index <= downloadPacket) {
                        // drop frame
                        return;
                    }
                }
            } else {
                BleLog.i("opus file sn not match:" + sn + ", " + currentFileSn);
            }

            // In a continuous transfer only faults are answered, and only for the expected
            // packet. A packet ahead of it is left alone. The 5 s timer is re-armed on every packet
            // that is not a repeat, so it fires only after 5 s without new data.
            handler.removeMessages(1);
            if (continuous) {
                // retry
                if (nextStatus != 0) {
                    if (index == downloadPacket) {
                        BleLog.pi("opus file retry packet:status = " + nextStatus + ", sn = " + sn + ", currentPacket = " + index + ", totalPackets = " + total + ", currentPacketSize = " + dataLength + ", checkData = " + checksum + ", packetData.length = " + data.length);
                        // Faults in a continuous transfer are answered with filect, which itself
                        // re-arms the 5 s timer before the re-arm below.
                        sendFileCtrlRequest(false, nextStatus, currentFileSn, downloadPacket, downloadFiles.get(downloadIndex).getOffset());
                    } else if (index > downloadPacket) {
                        BleLog.i("opus file ignore packet:status = " + nextStatus + ", sn = " + sn + ", currentPacket = " + index + ", mDownloadOpusPacket = " + downloadPacket);
                        // ignore
                    } else {
                        BleLog.w("opus file wrong packet:status = " + nextStatus + ", sn = " + sn + ", currentPacket = " + index + ", totalPackets = " + total + ", currentPacketSize = " + dataLength + ", checkData = " + checksum + ", packetData.length = " + data.length + ", mDownloadOpusPacket = " + downloadPacket + ", download sn = " + currentFileSn);
                    }
                }
                handler.sendEmptyMessageDelayed(1, 5000);
            } else {
                // Without continuous transfer every packet reaching here, good or bad, is answered
                // with an opusfile request naming downloadPacket, which re-arms the timer unless
                // that packet is 0.
                sendOpusFileRequest(nextStatus, currentFileSn, downloadPacket, downloadFiles.get(downloadIndex).getOffset());
            }
        }
    }

    /**
     * Stops the run under lock. It marks the run stopped and cancels the transfer timers except
     * message 7. It tells the device to stop when the link supports it, on Wi-Fi V2 or BLE
     * protocol 22 and up, and on BLE lowers the connection priority. Then it clears the queue and
     * reports finished files once, with the same live-list rule as finishDownload.
     */
    public final void stopDownload() {
        synchronized (lock) {
            stopped = true;
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(3);
            handler.removeMessages(MSG_WIFI_TRANSMIT_TIMEOUT);
            handler.removeMessages(MSG_WIFI_V2_TRANSMIT_TIMEOUT);
            if (useWifi) {
                if (bluetooth.hasAbility(PelbeDexBleDevice.ABILITY_WIFI_V2)) {
                    wifiClient.sendCommand("*APP#" + "filecmd#" + ResponseCmd.STOP_DOWNLOAD.cmd() + "#", true);
                }
            } else {
                if (bluetooth.getProtocolVersion() >= PelbeDexBleDevice.PROTOCOL_VERSION_22) {
                    bluetooth.sendCommand("filecmd#" + ResponseCmd.STOP_DOWNLOAD.cmd(), ("*APP#" + "filecmd#" + ResponseCmd.STOP_DOWNLOAD.cmd() + "#").getBytes(), true, 250);
                }
                bluetooth.setConnectionPriority(false);
            }

            downloadFiles.clear();

            if (callback != null) {
                if (!finishedFiles.isEmpty()) {
                    callback.onFinished(finishedFiles);
                }
            }
            finishedFiles.clear();
        }
    }

    /**
     * Same wire format as sendOpusFileRequest with status fixed at 2, but it leaves the request
     * timer alone, so a Wi-Fi resend does not restart the 5 s timeout.
     */
    public final void resendOpusFileRequest(int sn, int packetIndex, int offset) {
        String data = "*APP#" + "opusfile#" +
                2 + "#" +
                sn + "#" +
                packetIndex + "#" +
                (deleteMode ? 1 : 0) + "#" +
                offset + "#";

        if (useWifi) {
            wifiClient.sendCommand(data, packetIndex != 0);
        } else {
            bluetooth.sendCommand("opusfile", data.getBytes(), packetIndex != 0, 1000);
        }

        BleLog.pi("resend: isWifi = " + useWifi + ", status = " + 2 + ", sn = " + sn + ", currentPacket = " + packetIndex + ", isDelete = " + deleteMode + ", offset = " + offset);
    }

    /**
     * Example: status 0, sn 5, packet 3, deleteMode off, offset 0 gives
     * "*APP#opusfile#0#5#3#0#0#". Packet 0 is sent with the flag false and cancels the request
     * timer without re-arming it.
     */
    public final void sendOpusFileRequest(int status, int sn, int packetIndex, int offset) {
        String data = "*APP#" + "opusfile#" +
                status + "#" +
                sn + "#" +
                packetIndex + "#" +
                (deleteMode ? 1 : 0) + "#" +
                offset + "#";

        if (useWifi) {
            wifiClient.sendCommand(data, packetIndex != 0);
        } else {
            bluetooth.sendCommand("opusfile", data.getBytes(), packetIndex != 0, 1000);
        }

        handler.removeMessages(1);
        if (packetIndex != 0) {
            handler.sendEmptyMessageDelayed(1, 5000);
        }

        BleLog.pi("send: isWifi = " + useWifi + ", status = " + status + ", sn = " + sn + ", currentPacket = " + packetIndex + ", isDelete = " + deleteMode + ", offset = " + offset);
    }

    /**
     * Uses the filect keyword with the same fields as opusfile and always sends the flag true,
     * whatever the packet index.
     */
    public final void sendFileCtrlRequest(boolean wifiTimeoutFlag, int status, int sn, int packetIndex, int offset) {
        String data = "*APP#" + "filect" + "#" +
                status + "#" +
                sn + "#" +
                packetIndex + "#" +
                (deleteMode ? 1 : 0) + "#" +
                offset + "#";

        if (useWifi) {
            wifiClient.sendCommand(data, true);
        } else {
            bluetooth.sendCommand("filect", data.getBytes(), true, 1000);
        }

        // the request timer is only started when no other timeout is in charge
        if (!wifiTimeoutFlag) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 5000);
        }

        BleLog.pi("send V2: isWifi = " + useWifi + ", sn = " + sn + ", isDelete = " + deleteMode + ", offset = " + offset);
    }

    /**
     * Cancels only the request timer before reporting, so a reported failure is not followed by
     * another request timeout; the other timers keep running.
     */
    public final void notifyException(FilesReceiverException.FilesExceptionType type, String message) {
        handler.removeMessages(1);
        if (callback != null) {
            callback.onException(new FilesReceiverException(type, message));
        }

        BleLog.w("FilesReceiverException: type = " + type + ", message = " + message);
    }

    /**
     * Shared by the Wi-Fi listener's deletion result and the deletion timeout.
     */
    public final void notifyDeleteFile(boolean success, int sn, String fileName) {
        if (callback != null) {
            callback.onDeleteFile(success, sn, fileName);
        }
    }
}
