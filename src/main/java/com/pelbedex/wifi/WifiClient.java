/*
 * Runs one Wi-Fi link to a device for file transfer. connect stores the server and client
 * addresses and the network credentials, then asks WifiConnector to join the network. When the
 * network is up, the connector callback calls connectServer, which opens a continuous TCP
 * messenger if the device reports ABILITY_WIFI_V2 and a UDP one if it does not. Each messenger's
 * listener decodes device replies (file chunks, delete results, command responses) and passes them
 * to ActionListener. The listeners also arm and cancel timeout messages on the shared handler.
 * stop queues a close command, tears the link down after a delay and clears the stored parameters
 * that reconnect depends on.
 */
package com.pelbedex.wifi;

import android.content.Context;
import android.net.Network;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelbedex.ble.bluetooth.FilesReceiver;
import com.pelbedex.ble.bluetooth.PelbeDexBleBluetooth;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.utils.BleLog;

/**
 * WiFi客户端管理类
 * 支持UDP和TCP两种模式的WiFi通信
 */
public class WifiClient {
    /**
     * Joins and leaves the network. Its callback, set up in the constructor, calls connectServer
     * once the network is up.
     */
    public final WifiConnector wifiConnector;
    public final PelbeDexBleBluetooth bleBluetooth;
    public final Handler handler;
    public final ActionListener actionListener;

    /**
     * Written by connect and reset to null or -1 by stop. The connector callback reads these
     * fields when the network comes up, and reconnect refuses to run while any of them is empty or
     * -1.
     */
    public String serverIp;
    public int serverPort;
    public String clientIp;
    public int clientPort;
    public String ssid;
    public String password;
    /**
     * The active transport, or null when no link is up. connectServer replaces it on each attempt
     * and stop nulls it after its delay.
     */
    public WifiMessenger messenger;

    /**
     * Decodes whole messages that WifiMessenger.handleReceived has reassembled on the receive
     * thread. It is used only when the device lacks ABILITY_WIFI_V2.
     */
    public final WifiMessenger.Listener udpListener = new WifiMessenger.Listener() {
        @Override
        public void onStop() {
            actionListener.onStop();
        }

        @Override
        public void receiveData(byte[] value) {
            // Each complete message ends the wait that receiveTimeout armed, so the transmit
            // timeout fires only when nothing arrives in time.
            handler.removeMessages(FilesReceiver.MSG_WIFI_TRANSMIT_TIMEOUT);

            String msg = new String(value);
            // split drops trailing empty fields, so a delete reply yields exactly five fields. The
            // binary body of a file message can add more fields, which is why the file branch only
            // checks for at least seven.
            String[] list = msg.split("#");

            if (msg.startsWith("*DEV#opusfile#")) {
                if (list.length < 7) {
                    return;
                }
                int length = Integer.parseInt(list[5]);
                // Gives the header length in characters: the 14-character prefix, then each field
                // plus its separator. For "*DEV#opusfile#1#3#0#4#99#" this is 15 + 1 + (1+1) +
                // (1+1) + (1+1) + (2+1) = 25, so the data starts at offset 25.
                int pos = 15 + list[2].length() + list[3].length() + 1 + list[4].length() + 1 + list[5].length() + 1 + list[6].length() + 1;
                // Rejects a declared length that is negative or runs past the received bytes. A
                // non-numeric field throws NumberFormatException instead, and the receive loop
                // swallows it.
                if (length < 0 || pos > value.length || length > value.length - pos) {
                    BleLog.w("wifi receive data format error");
                    return;
                }

                byte[] result = new byte[length];
                System.arraycopy(value, pos, result, 0, length);

                // Passed in this order: list[2] as sn, list[3] as total, list[4] as index, then
                // the checked length and list[6] as checksum.
                actionListener.onOpusFile(false,
                        Integer.parseInt(list[2]),
                        Integer.parseInt(list[3]),
                        Integer.parseInt(list[4]),
                        length,
                        Long.parseLong(list[6]),
                        result);

            } else if (msg.startsWith("*DEV#delfile#")) {
                if (list.length != 5) {
                    return;
                }

                int status = Integer.parseInt(list[2]);
                // A status field of 0 means success. list[3] is passed as sn and list[4] as the
                // file name.
                actionListener.onDeleteFile(status == 0,
                        Integer.parseInt(list[3]),
                        list[4]);

            } else {
                BleLog.w("wifi receive data format error");
            }
        }

        @Override
        public void receiveDataV2(byte[] head, byte[] data) {
            // 暂不使用
        }

        @Override
        public void receiveTimeout(int time) {
            // Rearms the timer rather than stacking a second one, so only one transmit timeout is
            // pending. It is pushed out by 500 ms after a reply-expecting send and by 100 ms after
            // each received chunk.
            handler.removeMessages(FilesReceiver.MSG_WIFI_TRANSMIT_TIMEOUT);
            handler.sendEmptyMessageDelayed(FilesReceiver.MSG_WIFI_TRANSMIT_TIMEOUT, time);
        }

        @Override
        public void receiveTimeoutV2(String data, int time) {
            // 暂不使用
        }
    };

    /**
     * Serves WifiMessengerContinueTCP, which delivers each framed message as a header and a
     * separate body through receiveDataV2.
     */
    public final WifiMessenger.Listener tcpListener = new WifiMessenger.Listener() {

        @Override
        public void onStop() {
            actionListener.onStop();
        }

        @Override
        public void receiveData(byte[] value) {
            // 暂不使用
        }

        @Override
        public void receiveDataV2(byte[] head, byte[] data) {
            String headStr = new String(head);
            String[] list = headStr.split("#");

            // A file chunk's header has seven fields, with list[5] as its length. The parser has
            // already cut the body to that length.
            if (headStr.startsWith("*DEV#filect#")) {
                if (list.length != 7) {
                    return;
                }
                // Only a file chunk ends the transmit wait. A command response ends the separate
                // command wait instead.
                handler.removeMessages(FilesReceiver.MSG_WIFI_V2_TRANSMIT_TIMEOUT);
                actionListener.onOpusFile(true,
                        Integer.parseInt(list[2]),
                        Integer.parseInt(list[3]),
                        Integer.parseInt(list[4]),
                        Integer.parseInt(list[5]),
                        Long.parseLong(list[6]),
                        data);

            } else if (headStr.startsWith("*DEV#filecmd#")) {
                if (list.length != 3) {
                    return;
                }

                // The body of a filecmd message is the text between its second and third
                // separators, and it must parse as an int.
                int cmd = Integer.parseInt(new String(data));
                handler.removeMessages(FilesReceiver.MSG_WIFI_V2_CMD_TIMEOUT);
                actionListener.onResponse(FilesReceiver.ResponseCmd.fromCmd(cmd));

            } else if (headStr.startsWith("*DEV#delfile#")) {
                if (list.length != 5) {
                    return;
                }

                int status = Integer.parseInt(list[2]);
                actionListener.onDeleteFile(status == 0,
                        Integer.parseInt(list[3]),
                        list[4]);

            } else {
                BleLog.w("wifi receive data format error");
            }
        }

        @Override
        public void receiveTimeout(int time) {
            // Armed for 1000 ms after each reply-expecting TCP command other than filecmd.
            handler.removeMessages(FilesReceiver.MSG_WIFI_V2_TRANSMIT_TIMEOUT);
            handler.sendEmptyMessageDelayed(FilesReceiver.MSG_WIFI_V2_TRANSMIT_TIMEOUT, time);
        }

        @Override
        public void receiveTimeoutV2(String data, int time) {
            // msg.obj carries the text of the filecmd command along with the timeout message.
            handler.removeMessages(FilesReceiver.MSG_WIFI_V2_CMD_TIMEOUT);
            Message msg = handler.obtainMessage();
            msg.what = FilesReceiver.MSG_WIFI_V2_CMD_TIMEOUT;
            msg.obj = data;
            handler.sendMessageDelayed(msg, time);
        }
    };

    /**
     * 构造函数
     *
     * @param context        上下文
     * @param bleBluetooth  BLE蓝牙实例
     * @param handler       用于超时消息的Handler
     * @param actionListener 事件监听器
     */
    public WifiClient(Context context, PelbeDexBleBluetooth bleBluetooth, Handler handler, ActionListener actionListener) {
        // On success this runs connectServer with the parameters that connect stored. On either
        // failure it leaves the network and unregisters the receiver before reporting: onFailure
        // when the server cannot be reached, onCancelled when the join itself fails.
        this.wifiConnector = new WifiConnector(context, new WifiConnector.WifiConnectCallback() {
            @Override
            public void onSuccess(Network network) {
                boolean succ = connectServer(network, serverIp, serverPort, clientIp, clientPort);
                if (succ) {
                    actionListener.onConnected();
                } else {
                    wifiConnector.disConnectWifi(ssid);
                    wifiConnector.unregisterReceiver();
                    actionListener.onFailure("wifi connect server fail");
                }
            }

            @Override
            public void onBroadCastSuccess() {
                // Do nothing
            }

            @Override
            public void onFailure() {
                wifiConnector.disConnectWifi(ssid);
                wifiConnector.unregisterReceiver();
                actionListener.onCancelled();
            }
        });
        this.bleBluetooth = bleBluetooth;
        this.handler = handler;
        this.actionListener = actionListener;
    }

    /**
     * 开始WiFi启动过程 打开WIFI
     *
     * @param serverIp   服务器IP
     * @param serverPort 服务器端口
     * @param clientIp   客户端IP
     * @param clientPort 客户端端口
     * @param ssid       WiFi的SSID
     * @param pwd        WiFi的密码
     */
    public void connect(String serverIp, int serverPort, String clientIp, int clientPort, String ssid, String pwd) {
        // set param
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.clientIp = clientIp;
        this.clientPort = clientPort;
        this.ssid = ssid;
        this.password = pwd;

        // connect wifi
        actionListener.onConnecting();
        // The parameters are stored before the join starts because the asynchronous callback reads
        // them from the fields. reconnect passes false as the last argument where this call passes
        // true.
        wifiConnector.connectWifi(this.ssid, this.password, WifiConnector.WifiCapability.WIFI_CIPHER_WPA, true);
    }

    /**
     * WiFi建立成功回调 连接WIFI服务
     *
     * @param network 已连接的网络
     * @return 是否连接成功
     */
    public boolean onConnected(Network network, String serverIp, int serverPort, String clientIp, int clientPort) {
        // Unlike the connector callback, this method takes its parameters directly and does not
        // store them. On failure it only returns false; it neither leaves the network nor notifies
        // the listener.
        boolean succ = connectServer(network, serverIp, serverPort, clientIp, clientPort);
        if (succ) {
            actionListener.onConnected();
        }
        return succ;
    }

    /**
     * 尝试重新连接到wifi
     */
    public boolean reconnect() {
        // The -1 checks match the values stop writes, so this returns false for a client that was
        // stopped or never connected.
        if (TextUtils.isEmpty(this.serverIp) || TextUtils.isEmpty(this.clientIp) ||
                TextUtils.isEmpty(this.ssid) || TextUtils.isEmpty(this.password) ||
                this.serverPort == -1 || this.clientPort == -1) {
            BleLog.w("wifi is not opened");
            return false;
        }

        // start bind network process
        actionListener.onConnecting();
        wifiConnector.connectWifi(this.ssid, this.password, WifiConnector.WifiCapability.WIFI_CIPHER_WPA, false);

        return true;
    }

    /**
     * 发送命令
     *
     * @param cmd         命令
     * @param returnEvent 命令是否有返回值
     */
    public void sendCommand(String cmd, boolean returnEvent) {
        // Commands are dropped, not queued, while no messenger exists. send only enqueues the
        // command for the send thread. resetData then discards any partly reassembled UDP message;
        // the continuous TCP buffer is unaffected.
        if (messenger == null) {
            BleLog.i("wifi is not connected");
            return;
        }
        // send command
        messenger.send(cmd, returnEvent);

        // clear data
        messenger.resetData();
    }

    /**
     * 停止WiFi连接
     */
    public void stop(boolean leaveWifi) {
        // Without a messenger, teardown happens at once. Otherwise the close command is queued and
        // the rest waits 200 ms on the handler, which gives the send thread time to write it
        // before messenger.stop interrupts that thread.
        if (messenger == null) {
            if (leaveWifi) {
                wifiConnector.disConnectWifi(ssid);
                wifiConnector.unregisterReceiver();
            }
            actionListener.onDisconnected();
        } else {
            messenger.closeWifi();
            handler.postDelayed(() -> {
                if (leaveWifi) {
                    wifiConnector.disConnectWifi(ssid);
                    wifiConnector.unregisterReceiver();
                }
                actionListener.onDisconnected();

                // Rechecked because messenger is read when the delayed task runs, not when stop
                // was called.
                if (messenger != null) {
                    messenger.stop();
                    messenger = null;
                }
            }, 200);
        }

        // reset param
        serverIp = null;
        // Cleared at once rather than after the delay, so reconnect fails from this point on.
        serverPort = -1;
        clientIp = null;
        clientPort = -1;
        ssid = null;
        password = null;
    }

    /**
     * 启动WiFi消息传输链接到WiFi服务器
     */
    public final boolean connectServer(Network network, String serverIp, int serverPort, String clientIp, int clientPort) {
        // Makes up to three attempts, 50 ms apart, with no wait after the last. Each attempt stops
        // the previous messenger first, and a failure stops the last one. An exception from a
        // socket constructor counts as a failed attempt. The calling thread is blocked for the
        // whole time.
        final int MAX_RETRIES = 3;
        int attemptCount = 0;

        while (attemptCount < MAX_RETRIES) {
            attemptCount++;
            BleLog.pi("Attempt " + attemptCount + " - network = " + network + ", wifiServerIp = " + serverIp
                    + ", wifiServerPort = " + serverPort + ", wifiClientIp = " + clientIp
                    + ", wifiClientPort = " + clientPort);

            if (messenger != null) {
                messenger.stop();
                messenger = null;
            }

            try {
                // 检查设备是否支持TCP连接
                if (bleBluetooth.hasAbility(PelbeDexBleDevice.ABILITY_WIFI_V2)) {
                    messenger = new WifiMessengerContinueTCP(network, serverIp, serverPort, tcpListener);
                } else {
                    messenger = new WifiMessengerUDP(network, serverIp, serverPort, clientPort, udpListener);
                }

                // 启动WiFi连接
                if (messenger.start()) {
                    return true;
                } else {
                    BleLog.w("wifi start() returned false, attempt " + attemptCount + "/" + MAX_RETRIES);
                }
            } catch (Exception ex) {
                BleLog.e("wifi connect server failed on attempt " + attemptCount + "/" + MAX_RETRIES, ex);
            }

            // 只在最后一次尝试之前等待
            if (attemptCount < MAX_RETRIES) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag and gives up early. The cleanup after the loop
                    // still runs.
                    Thread.currentThread().interrupt();
                    BleLog.e("wifi retry interrupted", ex);
                    break;
                }
            }
        }

        BleLog.e("failed to connect WiFi after " + MAX_RETRIES + " attempts.");
        // The last attempt's messenger still holds the socket its constructor opened.
        if (messenger != null) {
            messenger.stop();
            messenger = null;
        }
        return false;
    }

    public void start() {
    }

    /**
     * The file events and onStop are called on a messenger's receive thread, not on the handler's
     * thread.
     */
    public interface ActionListener {
        void onConnecting();

        void onConnected();

        void onDisconnected();

        void onStop();

        void onFailure(String errorMsg);

        void onCancelled();

        void onDeleteFile(boolean success, int sn, String fileName);

        /**
         * continuous is true from the TCP path and false from the UDP path.
         */
        void onOpusFile(boolean continuous, int sn, int total, int index, int length, long checksum, byte[] data);

        void onResponse(FilesReceiver.ResponseCmd cmd);
    }
}
