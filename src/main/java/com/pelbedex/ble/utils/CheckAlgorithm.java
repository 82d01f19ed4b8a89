/*
 * Returns either the CRC-32 of a byte array or an 8-bit additive checksum, chosen by the usingCRC
 * flag.
 */
package com.pelbedex.ble.utils;

import java.util.zip.CRC32;

public class CheckAlgorithm {

    /**
     * 获取数据校验值
     *
     * @param usingCRC True使用CRC校验，False使用累加和校验
     * @param data     要校验的数据
     * @return 校验值
     */
    public static long checkData(boolean usingCRC, byte[] data) {
        long result;
        if (usingCRC) {
            CRC32 crc32 = new CRC32();
            crc32.update(data);
            result = crc32.getValue();
        } else {
            int checkSum = 0;
            for (byte datum : data) {
                checkSum += datum;
                // Masking at each step keeps the sum in 0..255: bytes -1 and 2 give -1 & 255 =
                // 255, then 257 & 255 = 1.
                checkSum &= 255;
            }
            result = checkSum;
        }
        return result;
    }

}
