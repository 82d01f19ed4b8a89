// Stand-in for com.danikula.videocache (no registry serves it), written from the project's callers: a proxy on
// this machine's loopback that streams an origin URL to the player while keeping it in a bounded disk cache, and
// serves later requests of the same URL from that cache.
package com.danikula.videocache;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

public class HttpProxyCacheServer {
    private final File cacheDir;
    private final long maxCacheSize;
    private final ServerSocket serverSocket;

    private HttpProxyCacheServer(File cacheDir, long maxCacheSize) {
        this.cacheDir = cacheDir;
        this.maxCacheSize = maxCacheSize;
        cacheDir.mkdirs();
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        Thread thread = new Thread(this::acceptLoop, "HttpProxyCacheServer");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The loopback address that serves url through the cache.
     */
    public String getProxyUrl(String url) {
        try {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stops serving: closing the listening socket ends the accept loop.
     */
    public void shutdown() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // Already closed.
        }
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> serve(socket), "HttpProxyCacheServer-client").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Answers one request (with an optional "Range: bytes=N-") from the cached copy, or else from the origin
     * while copying it to a temporary file that becomes the cached copy once the whole body has arrived.
     */
    private void serve(Socket socket) {
        File temp = null;
        // The buffer holds the last part of a body until the cached copy is in place; closing sends it.
        try (Socket s = socket; OutputStream out = new BufferedOutputStream(s.getOutputStream(), 65536)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            String[] request = reader.readLine().split(" ");
            long offset = 0;
            for (String line; (line = reader.readLine()) != null && !line.isEmpty(); ) {
                if (line.toLowerCase(Locale.US).startsWith("range: bytes=")) {
                    offset = Long.parseLong(line.substring(13, line.indexOf('-')).trim());
                }
            }
            String url = URLDecoder.decode(request[1].substring(1), "UTF-8");
            File cached = new File(cacheDir, md5(url));
            if (cached.exists()) {
                cached.setLastModified(System.currentTimeMillis());
                try (InputStream file = new FileInputStream(cached)) {
                    respond(out, offset, cached.length(), file, null);
                }
                return;
            }
            HttpURLConnection origin = (HttpURLConnection) new URL(url).openConnection();
            int code = origin.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                out.write(("HTTP/1.1 " + code + " Origin\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                return;
            }
            long length = origin.getContentLengthLong();
            temp = File.createTempFile("download", ".tmp", cacheDir);
            try (InputStream body = origin.getInputStream(); OutputStream copy = new FileOutputStream(temp)) {
                respond(out, offset, length, body, copy);
            }
            if ((length < 0 || temp.length() == length) && temp.renameTo(cached)) {
                trim();
            }
        } catch (Exception e) {
            // The player went away or the origin failed: the partial copy is not kept.
        } finally {
            if (temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * Writes the response head and the body from offset on; every byte read is also written to copy.
     */
    private static void respond(OutputStream out, long offset, long length, InputStream body, OutputStream copy)
            throws IOException {
        StringBuilder head = new StringBuilder(offset > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        if (length >= 0) {
            head.append("Content-Length: ").append(length - offset).append("\r\n");
            if (offset > 0) {
                head.append("Content-Range: bytes ").append(offset).append('-').append(length - 1).append('/').append(length).append("\r\n");
            }
        }
        out.write(head.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n").toString().getBytes("ISO-8859-1"));
        byte[] buffer = new byte[8192];
        long position = 0;
        for (int n; (n = body.read(buffer)) != -1; position += n) {
            if (copy != null) {
                copy.write(buffer, 0, n);
            }
            int skip = (int) Math.max(0, Math.min(n, offset - position));
            out.write(buffer, skip, n - skip);
        }
    }

    /**
     * Deletes the least recently used cached copies until the cache fits maxCacheSize.
     */
    private synchronized void trim() {
        File[] files = cacheDir.listFiles((dir, name) -> !name.endsWith(".tmp"));
        if (files == null) {
            return;
        }
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        for (int i = 0; total > maxCacheSize && i < files.length; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }

    public static final class Builder {
        private final File cacheDir;
        private long maxCacheSize = 512L * 1024 * 1024;

        public Builder(Context context) {
            cacheDir = new File(context.getCacheDir(), "video-cache");
        }

        public Builder maxCacheSize(long maxCacheSize) {
            this.maxCacheSize = maxCacheSize;
            return this;
        }

        public HttpProxyCacheServer build() {
            return new HttpProxyCacheServer(cacheDir, maxCacheSize);
        }
    }
}
