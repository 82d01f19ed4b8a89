/*
 * Runs a two-thread message link over a transport that subclasses supply through receiveData and
 * sendData. send queues Commands, and the send thread takes them in order and calls
 * processCommand, which writes each one and may arm the listener's reply timeout. The receive
 * thread reads into a scratch array and passes a copy of each read to handleReceived. The base
 * handleReceived rebuilds file messages that were split across reads before calling
 * listener.receiveData. start() must follow construction, and stop() interrupts both threads and
 * clears the reassembly state.
 */
package com.pelbedex.wifi;

import com.pelbedex.ble.utils.BleLog;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class WifiMessenger {
    public final Listener listener;
    /**
     * Unbounded, so send never waits for space. Commands stay here until a running send thread
     * takes them.
     */
    public final LinkedBlockingQueue<Command> commandQueue = new LinkedBlockingQueue<>();
    public final Runnable sendRunnable;

    public final Runnable receiveRunnable;
    // receive data
    public int totalLength = 0;
    /**
     * Holds one message that spans several reads: totalLength is the header plus the declared data
     * size, and receivedLength is the number of bytes held so far. dataBuffer is non-null only
     * while a message is incomplete, and it is never longer than totalLength.
     */
    public int receivedLength = 0;
    public byte[] dataBuffer;
    public Thread sendThread;
    public Thread receiveThread;

    // callback
    public interface Listener {
        void onStop();

        void receiveData(byte[] data);

        void receiveDataV2(byte[] head, byte[] data);

        void receiveTimeout(int timeout);

        void receiveTimeoutV2(String data, int timeout);
    }

    public WifiMessenger(Listener listener) {
        // send runnable
        this.sendRunnable = () -> {
            Command cmd;
            // An IOException from processCommand is swallowed, so that command is lost but the
            // thread keeps serving the queue.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    cmd = commandQueue.take();
                    BleLog.i("wifi send : " + cmd.text);
                    processCommand(cmd);
                } catch (InterruptedException e) {
                    // take() clears the interrupt flag; restore it so the loop ends
                    Thread.currentThread().interrupt();
                } catch (Exception ignored) {

                }
            }
        };

        // receive runnable
        this.receiveRunnable = () -> {
            // Reused for every read, which caps each read at 30 KB. Both receiveData
            // implementations return a copy, so handleReceived never sees this array overwritten.
            byte[] data = new byte[30 * 1024];
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // Read timeouts and parse errors are swallowed here, so the loop keeps reading
                    // until interrupted or the link fails.
                    try {
                        byte[] value = receiveData(data);
                        if (value != null) {
                            // receive data
                            handleReceived(value, value.length);
                        }
                    } catch (SocketTimeoutException ignored) {

                    } catch (IOException e) {
                        // The link died, e.g. reset by the peer: unless stop() closed it, the
                        // transport stops and reports onStop, as at the end of the stream.
                        BleLog.e("wifi receive error", e);
                        // Inside the lambda, this is the enclosing WifiMessenger, the same monitor
                        // the subclass stop() methods hold. Because stop() nulls receiveThread
                        // under that monitor, a read that failed because stop() closed the socket
                        // fails this check and reports nothing.
                        synchronized (this) {
                            if (receiveThread == Thread.currentThread()) {
                                stop();
                                if (listener != null) {
                                    listener.onStop();
                                }
                            }
                        }
                        break;
                    } catch (Exception ignored) {

                    }
                }
            } catch (Exception e) {
                BleLog.e("wifi receive error", e);
            }
        };

        // set value
        this.listener = listener;
    }

    /**
     * 发送关闭wifi协议
     */
    public void closeWifi() {
        // Queued without a reply wait, so it goes out only while the send thread runs.
        send("*APP#wifi#0#", false);
    }

    /**
     * Synchronized with handleReceived, so a reset from another thread never lands in the middle
     * of appending a chunk.
     */
    public synchronized void resetData() {
        totalLength = 0;
        receivedLength = 0;
        dataBuffer = null;
    }

    public void send(String text, boolean receivePackage) {
        try {
            commandQueue.put(new Command(text, receivePackage));
        } catch (InterruptedException e) {
            BleLog.e("wifi send error", e);
        }
    }

    /**
     * Creates fresh threads on each call. The base version returns false only if creating or
     * starting a thread throws.
     */
    public boolean start() {
        try {
            BleLog.pi("wifi connect server success");
            sendThread = new Thread(sendRunnable);
            receiveThread = new Thread(receiveRunnable);
            sendThread.start();
            receiveThread.start();
            return true;
        } catch (Exception e) {
            BleLog.e("wifi start error", e);
        }
        return false;
    }

    /**
     * Interrupting ends a send thread blocked in take(), but a receive thread blocked in a socket
     * read stops only once the subclass closes the socket.
     */
    public void stop() {
        try {
            if (sendThread != null) {
                sendThread.interrupt();
                sendThread = null;
            }
            if (receiveThread != null) {
                receiveThread.interrupt();
                receiveThread = null;
            }
            // reset data
            resetData();
        } catch (Exception e) {
            BleLog.e("wifi stop error", e);
        }
    }

    public abstract byte[] receiveData(byte[] buffer) throws IOException;

    public abstract void sendData(String data) throws IOException;

    public void processCommand(Command cmd) throws IOException {
        // send data
        sendData(cmd.text);

        // waiting the reply
        if (listener != null && cmd.receivePackage) {
            // The base reply wait is 500 ms. WifiMessengerContinueTCP overrides this method.
            listener.receiveTimeout(500);
        }
    }

    /**
     * Each chunk first pushes the listener's timeout 100 ms ahead. A delete reply is checked
     * before the reassembly state, so it is delivered even while a file message is half buffered,
     * and that buffer is left untouched.
     */
    public synchronized void handleReceived(byte[] data, int length) {
        if (listener != null) {
            listener.receiveTimeout(100);
        }

        String msg = new String(data);
        if (msg.startsWith("*DEV#delfile#")) {
            String[] list = msg.split("#");
            if (list.length != 5) {
                BleLog.w("wifi delete file data wrong!");
                return;
            }

            // callback
            if (listener != null) {
                listener.receiveData(data);
            }

        } else if (dataBuffer != null) {
            // A chunk that exactly completes the message delivers dataBuffer, whose length is then
            // exactly totalLength; a chunk that overshoots discards both the partial message and
            // itself. For example, a 1025-byte message arriving as reads of 600 and 425 bytes
            // completes on the second read.
            if (receivedLength + length == totalLength) {
                BleLog.i("wifi data done = " + totalLength);

                // set value
                ensureDataCapacity(receivedLength + length);
                System.arraycopy(data, 0, dataBuffer, receivedLength, length);

                // callback
                if (listener != null) {
                    listener.receiveData(dataBuffer);
                }

                // reset data
                resetData();

            } else if (receivedLength + length < totalLength) {
                ensureDataCapacity(receivedLength + length);
                System.arraycopy(data, 0, dataBuffer, receivedLength, length);
                receivedLength += length;
            } else {
                BleLog.w("wifi data wrong!");
                // reset data
                resetData();
            }
        } else if (msg.startsWith("*DEV#opusfile#")) {
            String[] list = msg.split("#");
            if (list.length < 7) {
                return;
            }
            int dataSize = Integer.parseInt(list[5]);

            int headerLength = 15 + list[2].length() + list[3].length() + 1 + list[4].length() + 1 + list[5].length() + 1 + list[6].length() + 1;
            // Keeps dataSize + headerLength from overflowing int.
            if (dataSize < 0 || dataSize > Integer.MAX_VALUE - headerLength) {
                BleLog.w("wifi head data wrong!");
                return;
            }
            int messageLength = dataSize + headerLength;

            // A first read that is longer than the whole message is dropped rather than split.
            if (length > messageLength) {
                BleLog.w("wifi data wrong!");
                // reset data
                resetData();
                return;
            }

            // set data, the buffer grows as the data arrives
            dataBuffer = new byte[length];
            totalLength = messageLength;

            System.arraycopy(data, 0, dataBuffer, 0, length);
            receivedLength = length;

            if (length == totalLength) {
                BleLog.i("wifi data done = " + totalLength);

                // callback
                if (listener != null) {
                    listener.receiveData(dataBuffer);
                }

                // reset data
                resetData();
            }

        } else {
            BleLog.w("wifi head data wrong!");
        }
    }

    private void ensureDataCapacity(int required) {
        if (dataBuffer.length < required) {
            // Grows straight to totalLength once more than half of it is held, and otherwise
            // doubles. Both callers require at most totalLength, so the buffer never exceeds it.
            // With totalLength 1025, a 600-byte buffer grows to 1025 and a 100-byte buffer to 200,
            // unless more is required.
            int grown = dataBuffer.length > totalLength / 2 ? totalLength : dataBuffer.length * 2;
            dataBuffer = Arrays.copyOf(dataBuffer, Math.max(grown, required));
        }
    }

    public static class Command {
        public final String text;
        public final boolean receivePackage;

        public Command(String text, boolean receive) {
            this.text = text;
            this.receivePackage = receive;
        }
    }
}
