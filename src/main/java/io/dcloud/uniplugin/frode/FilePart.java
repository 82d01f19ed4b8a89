/*
 * Computes a file's MD5 digest as lowercase hex, and uploads a byte range of a file with an HTTP
 * PUT on a new background thread. The hash maps the file read-only in pieces of at most
 * Integer.MAX_VALUE bytes and feeds them in order to one MessageDigest. The upload reads the whole
 * range into memory, sends it as the request body and reports through Callback from the worker
 * thread, so uploadPart returns before the request is made.
 */
package io.dcloud.uniplugin.frode;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Map;

public class FilePart {
    String TAG="FilePart";
    /**
     * An empty file gives zero pieces, so the result is the MD5 of no bytes.
     */
    public static String getFileMd5(String path) {
        File file = new File(path);
        StringBuffer sb = null;
        try {
            char[] hexChar = {'0', '1', '2', '3', '4', '5',
                    '6','7', '8', '9', 'a','b', 'c', 'd', 'e', 'f'};
            FileInputStream fis = new FileInputStream(file);
            FileChannel channel = fis.getChannel();
            long fileLength = channel.size();

            //分片
            int fileCount = (int) Math.ceil(fileLength / (double)Integer.MAX_VALUE);
            // fileCount is the piece count rounded up: a 3,000,000,000-byte file gives ceil(1.397)
            // = 2, and a 0-byte file gives 0.
            MappedByteBuffer[] mappedByteBuffers = new MappedByteBuffer[fileCount];
            long position=0L;
            long maxMapSize = Integer.MAX_VALUE;
            //分段读文件
            for (int i=0;i<fileCount;i++){
                //每次读文件开始的位置
                position = maxMapSize*i;
                // Only the final piece can be shorter: for 3,000,000,000 bytes the second piece
                // starts at 2,147,483,647 and is cut to 852,516,353 bytes. Shrinking maxMapSize
                // here happens on the last pass, so no earlier position shifts.
                if (fileLength-position < maxMapSize){
                    //剩余的
                    maxMapSize = fileLength-position;
                }
                mappedByteBuffers[i] = channel.map(FileChannel.MapMode.READ_ONLY,position,maxMapSize);
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            for (int i=0;i<fileCount;i++){
                md5.update(mappedByteBuffers[i]);
            }
            fis.close();
            byte[] md5Byte =  md5.digest();
            sb = new StringBuffer(2 * md5Byte.length);
            for (int i = 0; i < md5Byte.length; i++) {
                // Masking with 0xff turns a negative byte into 0 to 255 before shifting; byte -93
                // becomes 163, which gives 'a' then '3'.
                int bt = md5Byte[i] & 0xff;
                char c1 = hexChar[bt>>4];//取字节中高 4 位的数字转换
                char c2 = hexChar[bt&0xf];//取字节中低 4 位的数字转换
                sb.append(c1);
                sb.append(c2);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // A file that can't be read gives null.
        return sb == null ? null : sb.toString();
    }
    /**
     * Both methods run on the upload thread, not the caller's; the tag passed to uploadPart comes
     * back unchanged so callers can tell parts apart.
     */
    public interface Callback {
        void onSuccess(String tag);
        void onFail(String tag,String msg);
    }
    /**
     * Sends bytes from startIndex inclusive to endIndex exclusive, so 0 and 1048576 send 1 MiB;
     * int offsets keep the range within the first 2 GiB of the file.
     */
    public static void uploadPart(String filePath,  int startIndex, int endIndex, String tag, String url, Map<String, String> headers, Callback callback) {
        // 在新线程中执行上传操作
        new Thread(new Runnable() {
            @Override
            public void run() {
                RandomAccessFile randomAccessFile = null;
                HttpURLConnection connection = null;
                try {
                    File file = new File(filePath);
                    // 检查文件是否存在
                    if (!file.exists()) {
                        throw new Exception("文件不存在");
                    }
                    // 读取文件分片
                    int partSize = endIndex - startIndex;
                    randomAccessFile = new RandomAccessFile(file, "r");
                    randomAccessFile.seek(startIndex);
                    // A range past the end of the file makes readFully throw, and endIndex below
                    // startIndex gives a negative array size; both reach onFail through the catch.
                    byte[] partBytes = new byte[partSize];
                    randomAccessFile.readFully(partBytes);
                    // 构建请求
                    URL urlObj = new URL(url);
                    connection = (HttpURLConnection) urlObj.openConnection();
                    connection.setRequestMethod("PUT");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    connection.setRequestProperty("Content-Length", String.valueOf(partSize));
                    // 添加请求头信息
                    if (headers != null && !headers.isEmpty()) {
                        for (Map.Entry<String, String> entry : headers.entrySet()) {
                            // Caller headers are set after the defaults, so an entry with the same
                            // name replaces Content-Type.
                            connection.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }
                    // 写入数据到请求体
                    DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                    outputStream.write(partBytes, 0, partSize);
                    outputStream.flush();
                    outputStream.close();
                    // 获取响应码
                    int responseCode = connection.getResponseCode();
                    // Only 200 counts as success; any other status, including other 2xx codes,
                    // goes to onFail with the code in the message.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        Log.d(tag, "Byte array uploaded successfully");

                        if (callback != null) {
                            callback.onSuccess(tag);
                        }
                    } else {
                        Log.e(tag, "Byte array upload failed with status code " + responseCode);
                        if (callback != null) {
                            callback.onFail(tag, "请求失败:" + responseCode);
                        }
                    }
                } catch (Exception e) {
                    // An exception thrown inside onSuccess also lands here, so onFail can follow
                    // onSuccess; the message may be null.
                    if (callback != null) {
                        callback.onFail(tag, e.getMessage());
                    }
                    e.printStackTrace();
                } finally {
                    // Closes the file and the connection on every path, including the missing-file
                    // and read-failure paths.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    if (randomAccessFile != null) {
                        try {
                            randomAccessFile.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }


}
