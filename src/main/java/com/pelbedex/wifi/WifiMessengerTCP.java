/*
 * Carries the messenger protocol over one TCP connection. The constructor connects a socket bound
 * to the given Network or throws IOException, and start() sets socket options before launching the
 * base threads. receiveData hands the base loop a copy of each read, and sendData writes each
 * command string and flushes. stop() closes the streams and socket before interrupting the
 * threads.
 */
package com.pelbedex.wifi;

import android.net.Network;

import com.pelbedex.ble.utils.BleLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WifiMessengerTCP extends WifiMessenger {
    public Socket socket;
    public OutputStream outputStream;
    public InputStream inputStream;

    public WifiMessengerTCP(Network network, String address, int port, Listener listener) throws IOException {
        super(listener);

        socket = new Socket();
        network.bindSocket(socket);
        socket.connect(new InetSocketAddress(address, port));
        outputStream = socket.getOutputStream();
        inputStream = socket.getInputStream();
    }

    @Override
    public byte[] receiveData(byte[] buffer) throws IOException {
        // Blocks for up to the 10 s timeout set in start(). The base loop ignores the resulting
        // SocketTimeoutException and reads again.
        int readLength = inputStream.read(buffer);
        if (readLength < 0) {
            // don't receive data, disconnected
            BleLog.w("wifi is disconnected");
            // Calling stop() here, on the receive thread, also interrupts this thread, so the loop
            // ends after null is returned.
            stop();
            if (listener != null) {
                listener.onStop();
            }
            return null;
        } else {
            byte[] data = new byte[readLength];
            System.arraycopy(buffer, 0, data, 0, readLength);
            return data;
        }
    }

    @Override
    public void sendData(String data) throws IOException {
        outputStream.write(data.getBytes());
        outputStream.flush();
    }

    @Override
    public boolean start() {
        try {
            socket.setSoTimeout(10000);
            socket.setReceiveBufferSize(30 * 1024);
            return super.start();
        } catch (Exception e) {
            BleLog.e("wifi start error", e);
        }
        return false;
    }

    @Override
    public synchronized void stop() {
        // Closing the socket unblocks a read in progress; super.stop() then interrupts the
        // threads. Synchronized, so the receive loop takes the failed read for a stop, not for a
        // dead link.
        try {
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            super.stop();
        } catch (Exception e) {
            BleLog.e("wifi stop error", e);
        }
    }
}
