/*
 * Drives the MediaPlayer plugin and MediaServer.MediaService under Robolectric, with audio served
 * by HostMedia's local HTTP server and with media session and transport controls replaced by
 * HostMedia shadows. setUp routes every event the plugin sends to JS through
 * UniSDKInstance.globalEventListener into events, as "action" or "action:data". Each test calls
 * the player or the service's transport controls and then advances the main looper with idle(ms),
 * so timed progress reports appear only as simulated time passes. Notification 412 is the playback
 * notification, read back from the shadow NotificationManager.
 */
package io.dcloud.uniplugin.frode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.danikula.videocache.HttpProxyCacheServer;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.uniplugin.example.HostMedia;
import io.dcloud.uniplugin.frode.server.MediaServer;
import io.dcloud.uniplugin.frode.server.eventbus.MyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMedia.ShadowSession.class, HostMedia.ShadowTransportControls.class})
public class MediaPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private HttpServer server;
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        // With the choreographer paused and a fixed 16 ms frame, frame callbacks advance only with
        // the looper clock that idle() moves.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        HostMedia.decodeWav();
        // The player never uploads, so the request hook ignores what it gets.
        server = HostMedia.serve(0, put -> { });
        // An event without data is stored as the bare action, e.g. "onPause"; one with data as
        // "onPlay:2000".
        UniSDKInstance.globalEventListener = (name, params) ->
                events.add(params.get("action") + (params.containsKey("data") ? ":" + params.get("data") : ""));
        player = new MediaPlayer();
        // Both instance fields point at one UniSDKInstance, so events sent through either of them
        // reach globalEventListener.
        player.mUniSDKInstance = new UniSDKInstance(app);
        player.mWXSDKInstance = player.mUniSDKInstance;
        player.register();
        // Runs whatever register() posted, so each test starts with an empty looper queue.
        idle(0);
    }

    @After
    public void tearDown() {
        // Clears the touching flag that seekSkipsSpeedAndTouching sets, before the server goes
        // down.
        player.setTouching(false);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void idle(long ms) {
        // Runs every main-looper task due within ms of simulated time; idle(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(412);
    }

    // Parses the number after the first colon: "onProgressChanged:500" gives 500.
    private static int value(String event) {
        return Integer.parseInt(event.substring(event.indexOf(':') + 1));
    }

    // Scans from the end, so the newest event with that prefix wins; returns null when there is
    // none.
    private String last(String action) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).startsWith(action)) {
                return events.get(i);
            }
        }
        return null;
    }

    @Test
    public void playReportsProgressUntilCompletionWithAMediaNotification() {
        // The ms query sets the length of the served song, which onPlay reports: ms=2000 gives
        // "onPlay:2000".
        player.play(url("/song.wav?ms=2000"), "Song", "Artist");
        idle(0);
        assertEquals("onPlay:2000", events.get(0));
        Notification shown = notification();
        assertTrue((shown.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
        assertEquals("Song", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Artist", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The three actions are previous, pause and next; while playing, the middle one pauses.
        assertEquals("上一首|暂停|下一首", shown.actions[0].title + "|" + shown.actions[1].title + "|" + shown.actions[2].title);
        idle(1000);
        int current = value(last("onCurrentDuration"));
        int progress = value(last("onProgressChanged"));
        // Reports come at intervals, so after 1000 ms the checks allow a window instead of exact
        // values.
        assertTrue(current + "/" + progress, current >= 600 && current <= 1000 && progress >= 500 && progress <= 1000);
        idle(1100);
        // Another 1100 ms takes playback past the 2000 ms end.
        assertTrue(events.contains("onPlayCompletion"));
    }

    @Test
    public void pauseHoldsThePositionPlayResumesItAndStopStartsOver() {
        String song = url("/song.wav?ms=20000");
        player.play(song, "Song", "Artist");
        idle(500);
        player.pause();
        idle(0);
        assertEquals("onPause", events.get(events.size() - 1));
        // While paused, the middle action changes to a play button.
        assertEquals("播放", notification().actions[1].title.toString());
        events.clear();
        player.setPlaybackSpeed(1.5f);
        idle(500);
        // Changing speed while paused sends no event and does not move the position.
        assertEquals(List.of(), events);
        player.play(song, "Song", "Artist");
        idle(0);
        // Play on the same URL resumes at the 500 ms where pause stopped.
        assertEquals(List.of("onPlay:20000", "onProgressChanged:500"), events);
        player.stop();
        idle(0);
        events.clear();
        idle(500);
        // After stop, no progress events arrive while time passes.
        assertEquals(List.of(), events);
        player.play(song, "Song", "Artist");
        idle(0);
        // After stop, playing again starts from 0.
        assertEquals(List.of("onPlay:20000", "onProgressChanged:0"), events);
    }

    @Test
    public void seekSkipsSpeedAndTouching() {
        String song = url("/song.wav?ms=60000");
        player.play(song, "Song", "Artist");
        idle(0);
        player.pause();
        idle(0);
        events.clear();
        player.seekTo(20000);
        idle(0);
        player.fastForward();
        idle(0);
        player.rewind();
        idle(0);
        // Seek sets 20000, fastForward adds 15000 (35000), rewind takes 15000 back (20000).
        assertEquals(List.of("onProgressChanged:20000", "onProgressChanged:35000", "onProgressChanged:20000"), events);
        player.play(song, "Song", "Artist");
        player.setPlaybackSpeed(2f);
        idle(1000);
        int position = value(last("onProgressChanged"));
        // At speed 2, one second of time moves the position from 20000 to above 21000 and at most
        // 22000.
        assertTrue(String.valueOf(position), position > 21000 && position <= 22000);
        player.setTouching(true);
        idle(100);
        events.clear();
        idle(500);
        // While touching, progress reports stop and only onCurrentDuration keeps coming.
        assertEquals(List.of("onCurrentDuration"), events.stream().map(e -> e.split(":")[0]).distinct().toList());
    }

    @Test
    public void aRepeatedPlayWhilePreparingAndAStreamOfUnknownDurationPlay() {
        String song = url("/song.wav?ms=20000");
        player.play(song, "Song", "Artist");
        // A second play of the same URL while the first is still preparing yields a single onPlay.
        player.play(song, "Song", "Artist");
        idle(0);
        assertEquals(List.of("onPlay:20000", "onProgressChanged:0"), events);
        events.clear();
        // A media info provider with duration -1 stands for a stream that reports no length, which
        // onPlay passes on as -1.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(-1, 0));
        player.play(url("/live"), "Live", "Artist");
        idle(0);
        assertEquals("onPlay:-1", events.get(0));
    }

    @Test
    public void theServiceReportsASourceItCannotOpenAndReleasesThePlayerAtDestroy() throws Exception {
        ServiceController<MediaServer.MediaService> service = Robolectric.buildService(MediaServer.MediaService.class).create();
        MediaControllerCompat.TransportControls controls = new MediaControllerCompat(service.get(),
                service.get().getSessionToken()).getTransportControls();
        // The service opens sources through its proxy, so the failure is registered on the proxied
        // URL the shadow player will actually see.
        HttpProxyCacheServer proxy = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "mediaPlayerResolver"), "proxy");
        ShadowMediaPlayer.addException(DataSource.toDataSource(proxy.getProxyUrl(url("/gone.wav"))), new IOException("unreachable"));
        controls.playFromUri(Uri.parse(url("/gone.wav")), new Bundle());
        idle(0);
        // A source that fails to open yields only onPlayError.
        assertEquals(List.of("onPlayError"), events);
        controls.playFromUri(Uri.parse(url("/song.wav?ms=20000")), new Bundle());
        idle(500);
        service.destroy();
        events.clear();
        idle(1000);
        // After destroy, time passes with no events, so the playing player has been released.
        assertEquals(List.of(), events);
    }

    @Test
    public void aSourceThatDoesNotDecodeReportsAPlayError() {
        player.play(url("/missing.mp3"), "Missing", "Artist");
        idle(100);
        // onPlayError comes immediately before onPlayCompletion.
        assertEquals(events.indexOf("onPlayError") + 1, events.indexOf("onPlayCompletion"));
    }

    @Test
    public void notificationButtonsPauseAndResume() throws Exception {
        player.play(url("/song.wav?ms=20000"), "Song", "Artist");
        idle(100);
        notification().actions[1].actionIntent.send();
        idle(0);
        assertEquals("onPause", events.get(events.size() - 1));
        events.clear();
        notification().actions[1].actionIntent.send();
        idle(0);
        // Resuming from the notification continues at 100 ms, where the first button press paused.
        assertEquals(List.of("onPlay:20000", "onProgressChanged:100"), events);
    }

    @Test
    public void serverEventsBecomeMyEventActions() {
        // Eight flags yield six events, so two flags map to no action; the value 7 appears only on
        // onPlay, onProgressChanged and onCurrentDuration.
        for (int flag = 1; flag <= 8; flag++) {
            MediaServer.getInstance().onEvent(new MyEvent(flag, 7));
        }
        assertEquals(List.of("onPlay:7", "onPause", "onProgressChanged:7", "onPlayError", "onPlayCompletion",
                "onCurrentDuration:7"), events);
    }

    @Test
    public void sessionStatesAndActionsFollowPlayback() throws Exception {
        MediaServer.MediaService service = Robolectric.setupService(MediaServer.MediaService.class);
        MediaControllerCompat controller = new MediaControllerCompat(service, service.getSessionToken());
        MediaControllerCompat.TransportControls controls = controller.getTransportControls();
        // Both action sets include previous and play/pause; while playing the state offers pause,
        // otherwise play.
        long playing = PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_PLAY_PAUSE;
        long notPlaying = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_PLAY_PAUSE;
        controls.playFromUri(Uri.parse(url("/song.wav?ms=20000")), new Bundle());
        idle(0);
        assertState(controller, PlaybackStateCompat.STATE_PLAYING, playing, 1f);
        controls.seekTo(1000);
        idle(0);
        // The state published after a seek while playing carries only ACTION_PAUSE.
        assertState(controller, PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.ACTION_PAUSE, 1f);
        Bundle speed = new Bundle();
        speed.putFloat(MediaServer.ACTION_PLAYBACK_SPEED_KEY, 1.5f);
        // The speed sent while playing shows in the states published after it, paused and stopped.
        controls.sendCustomAction(MediaServer.ACTION_PLAYBACK_SPEED_KEY, speed);
        controls.pause();
        idle(0);
        assertState(controller, PlaybackStateCompat.STATE_PAUSED, notPlaying, 1.5f);
        controls.seekTo(3000);
        idle(0);
        assertState(controller, PlaybackStateCompat.STATE_PAUSED, notPlaying, 1.5f);
        // A seek while paused publishes the new position without starting playback.
        assertEquals(3000, controller.getPlaybackState().getPosition());
        controls.stop();
        idle(0);
        assertState(controller, PlaybackStateCompat.STATE_STOPPED, notPlaying, 1.5f);
    }

    private static void assertState(MediaControllerCompat controller, int state, long actions, float speed) {
        PlaybackStateCompat published = controller.getPlaybackState();
        assertEquals(state, published.getState());
        assertEquals(actions, published.getActions());
        // The speed must match exactly, so the delta is 0.
        assertEquals(speed, published.getPlaybackSpeed(), 0f);
    }

    @Test
    public void proxyServesARepeatedUrlFromItsCache() throws Exception {
        // A 1 MB cache, enough for the short song.
        HttpProxyCacheServer proxy = new HttpProxyCacheServer.Builder(app).maxCacheSize(1 << 20).build();
        String song = url("/song.wav?ms=100");
        byte[] first = read(proxy.getProxyUrl(song));
        // The first read goes through the proxy to the origin server.
        assertEquals(844, first.length);
        // With the origin stopped, the second read can only be served from the proxy's cache.
        server.stop(0);
        assertArrayEquals(first, read(proxy.getProxyUrl(song)));
    }

    private static byte[] read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole response body and closes the stream.
            return in.readAllBytes();
        }
    }
}
