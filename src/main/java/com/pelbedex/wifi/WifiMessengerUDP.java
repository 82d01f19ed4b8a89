package com.pelbedex.wifi;

import android.net.Network;

import com.pelbedex.ble.utils.BleLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Datagram transport. Each datagram reaches handleReceived as one packet for reassembly.
 */
public class WifiMessengerUDP extends WifiMessenger {
    public DatagramSocket socket;
    public final InetAddress serverAddress;
    public final int serverPort;

    public WifiMessengerUDP(Network network, String address, int port, int clientPort, Listener listener) throws IOException {
        super(listener);

        // Listens on the fixed local clientPort, which is freed again when binding or resolving
        // fails.
        socket = new DatagramSocket(clientPort);
        try {
            network.bindSocket(socket);
            serverAddress = InetAddress.getByName(address);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        serverPort = port;
    }

    @Override
    public byte[] receiveData(byte[] buffer) throws IOException {
        // A datagram larger than the 30 KiB buffer is cut to the buffer size.
        DatagramPacket receivePacket = new DatagramPacket(buffer, buffer.length);
        socket.receive(receivePacket);
        int length = receivePacket.getLength();
        byte[] data = new byte[length];
        System.arraycopy(receivePacket.getData(), 0, data, 0, length);
        return data;
    }

    @Override
    public void sendData(String data) throws IOException {
        byte[] bytes = data.getBytes();
        DatagramPacket sendPacket = new DatagramPacket(bytes, bytes.length, serverAddress, serverPort);
        socket.send(sendPacket);
    }

    @Override
    public boolean start() {
        try {
            // A receive waiting 10 s throws SocketTimeoutException, which the receive loop
            // swallows.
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
        try {
            // Closing the socket makes a blocked receive throw, so the thread can see its
            // interrupt. Synchronized, so the receive loop takes that for a stop, not for a dead
            // link.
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
