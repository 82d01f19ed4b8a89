/*
 * Frames the TCP stream for devices with the V2 ability. Received bytes accumulate in a growable
 * ByteBuffer and are cut into messages that start with the prefix bytes: filecmd and delfile,
 * whose body lies inside the header, and filect, whose header declares the length of a binary body
 * that follows. Each complete message goes to listener.receiveDataV2 as a header and a body.
 * handleReceived appends bytes and flips the buffer to read mode, and parseBuffer consumes
 * complete messages and compacts back to write mode. lock keeps stop() from clearing the buffer
 * during a parse.
 */
package com.pelbedex.wifi;

import android.net.Network;

import com.pelbedex.ble.utils.BleLog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class WifiMessengerContinueTCP extends WifiMessengerTCP {
    // define the prefix byte
    public static final byte[] prefixBytes = "*DEV#".getBytes();
    public final Object lock = new Object();
    /**
     * Kept in write mode between reads: the bytes of any unfinished message sit at the front, and
     * position marks where the next read is appended.
     */
    public ByteBuffer buffer = ByteBuffer.allocate(50 * 1024);

    public WifiMessengerContinueTCP(Network network, String address, int port, Listener listener) throws IOException {
        super(network, address, port, listener);
    }

    @Override
    public final void processCommand(Command cmd) throws IOException {
        // send data
        sendData(cmd.text);

        // waiting the reply
        if (listener != null && cmd.receivePackage) {
            // filecmd commands arm the command timeout and carry their text; other reply-expecting
            // commands arm the transmit timeout.
            if (cmd.text.contains("filecmd")) {
                // 500ms
                listener.receiveTimeoutV2(cmd.text, 500);
            } else {
                // 1000ms
                listener.receiveTimeout(1000);
            }
        }
    }

    /**
     * Called in read mode with position 0 and limit at the end of the data. It ends by compacting
     * back to write mode, with unconsumed bytes moved to the front.
     */
    public final void parseBuffer() {
        while (true) {
            Integer startIndex = null;
            int cmdStartPos = buffer.position();
            int m;
            // The bound stops one byte early, so a prefix is found only when at least one byte
            // follows it.
            for (int i = cmdStartPos; i < buffer.limit() - prefixBytes.length; i++) {
                for (m = 0; m < prefixBytes.length; m++) {
                    if (buffer.get(i + m) != prefixBytes[m]) {
                        break;
                    }
                }
                if (m == prefixBytes.length) {
                    startIndex = i;
                    break;
                }
            }
            if (startIndex == null) {
                // no prefix
                ((Buffer) buffer).position(0);
                break;
            }

            int dataStartIndex = startIndex;
            byte hashCode = 35;
            int[] hashIndexArr = new int[7];
            int hashCount = 0;
            ParseResult result = null;
            // Records up to seven hashCode byte positions, scanning at most 100 bytes from the
            // prefix. The command word lies between the first two.
            for (m = dataStartIndex; m < buffer.limit() && m - dataStartIndex < 100; ++m) {
                if (buffer.get(m) == hashCode) {
                    hashIndexArr[hashCount++] = m;
                    if (hashCount == 7) {
                        break;
                    }
                }
            }
            // A message that can never complete is skipped: an unknown command word, a bad length,
            // or a header not ended within the 100 bytes looked at.
            boolean broken = m - dataStartIndex >= 100;

            // an incomplete or unknown command leaves result null
            parse:
            try {
                if (hashCount < 3) {
                    break parse;
                }
                // 读取指令单词
                int wordStart = hashIndexArr[0] + 1;
                int wordEnd = hashIndexArr[1];
                byte[] wordBytes = new byte[wordEnd - wordStart];
                ((Buffer) buffer).position(wordStart);
                buffer.get(wordBytes);
                String commandWord = new String(wordBytes);

                int hashEnd;
                byte[] lengthData;
                int dataLength;
                // For filecmd the header ends at the third hashCode byte. The body is the text
                // between the second and third, inside the header.
                if ("filecmd".equals(commandWord)) {
                    hashEnd = hashIndexArr[2];
                    int headLength = hashEnd - dataStartIndex + 1;
                    int bodyStart = hashIndexArr[1] + 1;
                    int bodyLength = hashEnd - bodyStart;
                    int cmdEndPos = dataStartIndex + headLength;
                    if (buffer.limit() < cmdEndPos) {
                        break parse;
                    }
                    result = new ParseResult(dataStartIndex, headLength, bodyStart, bodyLength, cmdEndPos);

                } else if ("delfile".equals(commandWord) && hashCount >= 5) {
                    // "*DEV#delfile#st#sn#name#" ends at its fifth '#'; with fewer the reply is
                    // still split across reads and waits for the rest.
                    hashEnd = hashIndexArr[4];
                    int headLength = hashEnd - dataStartIndex + 1;
                    int bodyStart = hashIndexArr[1] + 1;
                    int bodyLength = hashEnd - bodyStart;
                    int cmdEndPos = dataStartIndex + headLength;
                    result = new ParseResult(dataStartIndex, headLength, bodyStart, bodyLength, cmdEndPos);

                } else if ("filect".equals(commandWord) && hashCount >= 7) {
                    // 读取数据长度部分（第五个#和第六个#之间）
                    int lengthStart = hashIndexArr[4] + 1;
                    int lengthEnd = hashIndexArr[5];
                    lengthData = new byte[lengthEnd - lengthStart];

                    ((Buffer) buffer).position(lengthStart);
                    buffer.get(lengthData);

                    try {
                        dataLength = Integer.parseInt(new String(lengthData));
                    } catch (NumberFormatException e) {
                        // 长度解析失败，跳过当前命令
                        broken = true;
                        break parse;
                    }

                    // 计算头部长度（到第七个#为止）
                    int headerEnd = hashIndexArr[6];
                    int headerLength = headerEnd - dataStartIndex + 1;

                    // 确保有足够的数据
                    if (dataLength < 0 || dataLength > buffer.limit() - dataStartIndex - headerLength) {
                        broken = dataLength < 0;
                        break parse;
                    }

                    // 计算总命令长度
                    int totalCommandLength = headerLength + dataLength;
                    int cmdEndPos = dataStartIndex + totalCommandLength;

                    // 确保有足够的数据
                    if (buffer.limit() < cmdEndPos) {
                        break parse;
                    }

                    // 提取头部数据
                    result = new ParseResult(dataStartIndex, headerLength, dataStartIndex + headerLength, dataLength, cmdEndPos);
                } else if (!"delfile".equals(commandWord) && !"filect".equals(commandWord)) {
                    broken = true;
                }
            } catch (Exception e) {
                BleLog.e("wifi parse error", e);
            }

            // Nothing complete yet. Position 0 undoes the reads above, so no bytes are lost. A
            // broken message loses its prefix instead, so the search goes on after it.
            if (result == null) {
                if (broken) {
                    ((Buffer) buffer).position(dataStartIndex + prefixBytes.length);
                    buffer.compact();
                    ((Buffer) buffer).flip();
                    continue;
                }
                ((Buffer) buffer).position(0);
                break;
            }

            // handle command
            byte[] headerData = new byte[result.headerLength];
            ((Buffer) buffer).position(result.start);
            buffer.get(headerData);

            byte[] data = new byte[result.bodyLength];
            ((Buffer) buffer).position(result.bodyStart);
            buffer.get(data);

            if (listener != null) {
                // Called on the receive thread while lock is held.
                listener.receiveDataV2(headerData, data);
            }

            // ready for next
            ((Buffer) buffer).position(result.end);

            // clean processed buffer
            buffer.compact();
            ((Buffer) buffer).flip();
        }

        // back to write mode
        buffer.compact();
    }

    public void clear() {
        // Under the lock, so a parse in progress on the receive thread is not reset midway.
        synchronized (lock) {
            ((Buffer) buffer).clear();
        }
    }

    @Override
    public void stop() {
        // Any half-received message is dropped along with the socket.
        clear();
        super.stop();
    }

    @Override
    public final void handleReceived(byte[] data, int length) {
        // Replaces the base reassembly entirely, so the base 100 ms timeout refresh and dataBuffer
        // are not used here.
        synchronized (lock) {
            // extend buffer
            ensureCapacity(length);

            // append new data，buffer auto expand
            buffer.put(data, 0, length);

            // ready for next
            ((Buffer) buffer).flip();

            parseBuffer();
        }
    }

    /**
     * Capacity starts at 50 KB and each read is at most 30 KB, so position plus additionalCapacity
     * never exceeds twice the capacity and the new size is exactly the space needed. For example,
     * position 45000 plus a 10000-byte read in a 51200-byte buffer gives 55000.
     */
    public final void ensureCapacity(int additionalCapacity) {
        // 如果剩余空间不足，就扩容
        if (buffer.remaining() < additionalCapacity) {
            // alloc new buffer
            ByteBuffer newBuffer = ByteBuffer.allocate(Math.min(buffer.capacity() * 2, buffer.position() + additionalCapacity));

            // cp old data
            ((Buffer) buffer).flip();
            newBuffer.put(buffer);

            // update reference
            buffer = newBuffer;

            BleLog.pi("tcp buffer: " + buffer.capacity());
        }
    }

    /**
     * Offsets into the buffer in read mode: start is the prefix and end is one past the message.
     * For filecmd and delfile the body range lies inside the header.
     */
    public static class ParseResult {
        public final int start;
        public final int headerLength;
        public final int bodyStart;
        public final int bodyLength;
        public final int end;

        public ParseResult(int start, int headerLength, int bodyStart, int bodyLength, int end) {
            this.start = start;
            this.headerLength = headerLength;
            this.bodyStart = bodyStart;
            this.bodyLength = bodyLength;
            this.end = end;
        }
    }
}
