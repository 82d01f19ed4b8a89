package io.dcloud.uniplugin.example;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * What Android's media system and the network give the media modules on a device, played by the host under
 * Robolectric: the session service hands a controller's transport controls to its session (the two shadows, named
 * in {@code @Config(shadows = ...)}), MediaPlayer decodes a source by reading it ({@link #decodeWav}), and a web
 * server runs on this machine ({@link #serve}).
 */
public final class HostMedia {
    private HostMedia() {
    }

    /** The sessions the session service knows. */
    @Implements(MediaSession.class)
    public static class ShadowSession extends ShadowMediaSession {
        static final List<MediaSession> SESSIONS = new CopyOnWriteArrayList<>();
        @RealObject
        private MediaSession session;

        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            SESSIONS.add(session);
        }
    }

    /** A controller's commands reach the session of its token, on the session's callback handler. */
    @Implements(MediaController.TransportControls.class)
    public static class ShadowTransportControls {
        @RealObject
        private MediaController.TransportControls controls;

        private void dispatch(String command, Object... args) throws Exception {
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            Object[] values = new Object[args.length + 1];
            values[0] = new RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid());
            System.arraycopy(args, 0, values, 1, args.length);
            for (MediaSession session : ShadowSession.SESSIONS) {
                if (session.getSessionToken() != controller.getSessionToken()) {
                    continue;
                }
                for (Method m : MediaSession.class.getDeclaredMethods()) {
                    if (m.getName().equals("dispatch" + command) && m.getParameterCount() == values.length) {
                        m.setAccessible(true);
                        m.invoke(session, values);
                    }
                }
            }
        }

        @Implementation protected void play() throws Exception { dispatch("Play"); }
        @Implementation protected void pause() throws Exception { dispatch("Pause"); }
        @Implementation protected void stop() throws Exception { dispatch("Stop"); }
        @Implementation protected void seekTo(long pos) throws Exception { dispatch("SeekTo", pos); }
        @Implementation protected void fastForward() throws Exception { dispatch("FastForward"); }
        @Implementation protected void rewind() throws Exception { dispatch("Rewind"); }
        @Implementation protected void skipToNext() throws Exception { dispatch("Next"); }
        @Implementation protected void skipToPrevious() throws Exception { dispatch("Previous"); }
        @Implementation protected void playFromUri(Uri uri, Bundle extras) throws Exception { dispatch("PlayFromUri", uri, extras); }
        @Implementation protected void sendCustomAction(String action, Bundle args) throws Exception { dispatch("CustomAction", action, args); }
    }

    /**
     * MediaPlayer's decoder: a source is read whole; a WAV lasts as long as its samples, anything else (or a source
     * that can't be read) fails to decode as soon as it plays.
     */
    public static void decodeWav() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            byte[] data;
            try (InputStream in = new URL(ReflectionHelpers.<String>getField(source, "dataSource")).openStream()) {
                data = in.readAllBytes();
            } catch (IOException e) {
                data = new byte[0];
            }
            if (data.length > 44 && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
                int byteRate = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(28);
                return new ShadowMediaPlayer.MediaInfo((int) ((data.length - 44) * 1000L / byteRate), 0);
            }
            ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
            broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            return broken;
        });
    }

    /**
     * A web server on this machine's loopback (port 0 takes a free one): {@code GET /NAME.wav?ms=N} answers N ms of
     * silence as a WAV (8 kHz, 8 bit), other GETs 404; a PUT is handed to onPut as {path, headers, body} and answered
     * with the status of its {@code status=S} query (200 without one).
     */
    public static HttpServer serve(int port, Consumer<JSONObject> onPut) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status = 404;
            byte[] answer = new byte[0];
            if (exchange.getRequestMethod().equals("PUT")) {
                JSONObject put = new JSONObject(true);
                put.put("path", exchange.getRequestURI().toString());
                JSONObject headers = new JSONObject(true);
                exchange.getRequestHeaders().forEach((name, values) -> {
                    if (!Arrays.asList("Host", "User-agent", "Accept", "Connection").contains(name)) {
                        headers.put(name, String.join(",", values));
                    }
                });
                put.put("headers", headers);
                put.put("body", new String(body, StandardCharsets.UTF_8));
                onPut.accept(put);
                status = query.startsWith("status=") ? Integer.parseInt(query.substring(7)) : 200;
            } else if (exchange.getRequestURI().getPath().endsWith(".wav") && query.startsWith("ms=")) {
                int samples = Integer.parseInt(query.substring(3)) * 8;
                ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
                wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                        .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
                Arrays.fill(wav.array(), 44, 44 + samples, (byte) 0x80);
                status = 200;
                answer = wav.array();
            }
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }
}
