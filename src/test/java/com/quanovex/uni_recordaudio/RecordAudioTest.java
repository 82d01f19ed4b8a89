/*
 * Exercises the RecordAudio module under Robolectric with a simulated microphone that yields a 440
 * Hz tone at an adjustable loudness, delivered in real time. Each test drives the module through
 * start, pause, resume, stop and the permission result, and collects its JS callbacks in Calls
 * objects, which are then filtered by their "code" field. The recorder runs on its own thread and
 * posts to the main looper, so the run and until helpers sleep and drain that looper in turns. The
 * RecordManager singleton carries over between tests, which is why tearDown waits for it to return
 * to IDLE.
 */
package com.quanovex.uni_recordaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.zlw.main.recorderlib.RecordManager;
import com.zlw.main.recorderlib.recorder.RecordHelper.RecordState;
import com.zlw.main.recorderlib.recorder.RecordService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RecordAudioTest {
    static class Calls implements JSCallback {
        /**
         * A copy-on-write list, because callbacks added from the main looper can interleave with
         * the test reading and clearing this list.
         */
        final List<Object> values = new CopyOnWriteArrayList<>();

        @Override public void invoke(Object data) { values.add(data); }

        @Override public void invokeAndKeepAlive(Object data) { values.add(data); }

        /**
         * Only JSONObject replies count; any other value passed to invoke is skipped by this
         * filter.
         */
        List<JSONObject> code(int code) {
            return values.stream().filter(v -> v instanceof JSONObject && ((JSONObject) v).getIntValue("code") == code)
                    .map(v -> (JSONObject) v).collect(Collectors.toList());
        }
    }

    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE};
    /**
     * Written by the test thread and read by the recorder thread inside the source, so volatile
     * makes a change such as the drop to silence visible mid-recording.
     */
    private static volatile int loudness;
    private Application app;
    private RecordAudio module;
    private final Calls started = new Calls();
    private final Calls stopped = new Calls();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new RecordAudio();
        module.mWXSDKInstance = new WXSDKInstance(activity);
        shadowOf(app).grantPermissions(PERMISSIONS);
        loudness = 8000;
        // The microphone in real time: a 440 Hz tone at the given loudness (0: silence, as when another app holds it).
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Sample i/bytes: two bytes form one sample at 16 bits, so the phase advances once
                // per pair. Example: at 8000 Hz the tone repeats about every 18 samples.
                int rate = record.getSampleRate();
                int bytes = record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
                for (int i = 0; i < size; i++) {
                    int s = (int) (loudness * Math.sin(2 * Math.PI * 440 * (i / bytes) / rate));
                    // 8-bit output is unsigned and centred on 128, so silence or a zero sample
                    // gives 128; 16-bit output is little-endian, with the low byte at even
                    // offsets.
                    data[offset + i] = (byte) (bytes == 1 ? (s >> 8) + 128 : i % 2 == 0 ? s : s >> 8);
                }
                try {
                    // Sleeps for the time the bytes represent. Example: 3200 bytes at 16000 Hz,
                    // mono, 16-bit gives 3200*1000/32000 = 100 ms.
                    Thread.sleep(size * 1000L / (rate * record.getChannelCount() * bytes));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        module.onActivityDestroy();
        // Waits for the shared recorder to settle, so the next test does not start while this one
        // is still recording.
        until(() -> RecordManager.getInstance().getState() == RecordState.IDLE);
    }

    /** Lets time pass for the recording thread and runs what it posted to the main looper. */
    private static void run(long ms) throws InterruptedException {
        long end = System.nanoTime() + ms * 1_000_000;
        // A do-while, so even run(0) drains the looper once and sleeps once; the final idle runs
        // whatever was posted during the last sleep.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.nanoTime() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of at least 20 ms each, at least ten seconds, and the
        // assertion then fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            run(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private File record(String options, long ms) throws Exception {
        module.start(JSON.parseObject(options), started);
        run(ms);
        module.stop(stopped);
        until(() -> !stopped.values.isEmpty());
        // Uses the first code 0 reply from stop; the list is cleared so a later call waits for a
        // fresh reply.
        File file = new File(stopped.code(0).get(0).getString("filePath"));
        stopped.values.clear();
        return file;
    }

    private static ByteBuffer header(File file) throws Exception {
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void startAsksForTheMicrophoneThenRecordsWithSoundSize() throws Exception {
        // Permissions are denied first, so start must ask for them and leave the recorder IDLE.
        shadowOf(app).denyPermissions(PERMISSIONS);
        module.start(new JSONObject(), started);
        ShadowActivity.PermissionsRequest request = shadowOf((Activity) module.mWXSDKInstance.getContext()).getLastRequestedPermission();
        assertEquals(1006, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals(RecordState.IDLE, RecordManager.getInstance().getState());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Grant results of 0 are PERMISSION_GRANTED; this path starts recording without a new
        // start call.
        module.onRequestPermissionsResult(1006, PERMISSIONS, new int[] {0, 0});
        run(400);
        assertEquals(RecordState.RECORDING, RecordManager.getInstance().getState());
        List<JSONObject> progress = started.code(2);
        assertTrue(progress.size() >= 2);
        int size = progress.get(0).getIntValue("soundSize");
        // The first progress reply must report a sound size within this band for a tone of
        // loudness 8000.
        assertTrue(size > 60 && size < 90);
    }

    @Test
    public void deniedMicrophoneShowsTheTitleOrTheDefaultText() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        module.start(JSON.parseObject("{\"permissions\":{\"title\":\"Allow the microphone\"}}"), started);
        // A single -1 (denied) in either position is enough to show the toast.
        module.onRequestPermissionsResult(1006, PERMISSIONS, new int[] {-1, 0});
        assertEquals("Allow the microphone", ShadowToast.getTextOfLatestToast());
        module.start(JSON.parseObject("{\"permissions\":{}}"), started);
        module.onRequestPermissionsResult(1006, PERMISSIONS, new int[] {0, -1});
        // Without a title, the module falls back to its built-in text.
        assertEquals("应用需要开启:麦克风权限，才可正常使用录音", ShadowToast.getTextOfLatestToast());
        assertEquals(RecordState.IDLE, RecordManager.getInstance().getState());
    }

    @Test
    public void pauseAndResumeOnlyFromTheirStates() throws Exception {
        module.start(new JSONObject(), started);
        run(300);
        // resume while recording and the second pause are both ignored, so exactly one code 1
        // reply is expected.
        module.resume();
        module.pause();
        module.pause();
        assertEquals(RecordState.PAUSE, RecordManager.getInstance().getState());
        assertEquals(1, started.code(1).size());
        run(200);
        // Clearing after a short wait checks that nothing at all is reported while paused.
        started.values.clear();
        run(300);
        assertTrue(started.values.isEmpty());
        module.resume();
        module.resume();
        assertEquals(RecordState.RECORDING, RecordManager.getInstance().getState());
        run(300);
        // Exactly one progress reply after resuming has a sound size of 0.
        assertEquals(1, started.code(2).stream().filter(v -> v.getIntValue("soundSize") == 0).count());
        assertTrue(started.code(2).size() >= 3);
    }

    @Test
    public void stopReportsTheWavFile() throws Exception {
        File file = record("{\"rate\":8000,\"channel\":1}", 500);
        assertEquals(new File(app.getExternalCacheDir(), "RecordAudio"), file.getParentFile());
        assertTrue(file.getName().endsWith(".wav"));
        ByteBuffer wav = header(file);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        // The RIFF size counts everything after its first 8 bytes, and the data chunk size is the
        // length minus the 44-byte header.
        assertEquals(file.length() - 8, wav.getInt(4));
        assertEquals(1, wav.getShort(22));
        assertEquals(8000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(file.length() - 44, wav.getInt(40));
        assertTrue(file.length() > 44); // samples, as many as the recorder thread read in the time
    }

    @Test
    public void formatsAndTheirOptionRules() throws Exception {
        ByteBuffer mp3 = header(record("{\"format\":\"MP3\",\"channel\":1}", 300));
        // The 11 set bits of an MP3 frame sync.
        assertEquals(0xFFE0, mp3.order(ByteOrder.BIG_ENDIAN).getShort(0) & 0xFFE0);

        ByteBuffer aac = header(record("{\"format\":\"Aac\",\"rate\":44100,\"channel\":1}", 300));
        // ADTS sync word for MPEG-4 without CRC; bits 2 to 5 of the third byte hold the
        // sampling-frequency index, where 4 means 44100 Hz.
        assertEquals(0xFFF1, aac.order(ByteOrder.BIG_ENDIAN).getShort(0) & 0xFFFF);
        assertEquals(4, (aac.get(2) >> 2) & 0xF);

        File pcm = record("{\"format\":\"pcm\",\"rate\":8000,\"channel\":1,\"encode\":8}", 300);
        assertTrue(pcm.getName().endsWith(".pcm"));
        // 800 bytes is 100 ms at 8000 Hz, one channel, 8 bits, so the file holds whole blocks of
        // that size.
        assertEquals(0, pcm.length() % 800);
        // The first sample is sin(0) = 0, which the 8-bit source writes as 128.
        assertEquals(128, Files.readAllBytes(pcm.toPath())[0] & 0xff);

        // An unrecognised format, and a rate of 12345, are expected to give WAV at 16000 Hz.
        ByteBuffer wav = header(record("{\"format\":\"ogg\",\"rate\":12345,\"encode\":16,\"channel\":2}", 300));
        assertEquals("WAVE", new String(wav.array(), 8, 4));
        assertEquals(2, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));

        wav = header(record("{\"rate\":8000,\"encode\":8}", 300));
        // With no channel option, the header still shows two channels.
        assertEquals(2, wav.getShort(22));
        assertEquals(8, wav.getShort(34));
    }

    @Test
    public void updateTimeTicksEverySecondAndGivesTheDuration() throws Exception {
        Calls time = new Calls();
        module.updateTime(time);
        module.start(new JSONObject(), started);
        run(2500);
        // Ticks at 0 and 1 s fit within 2.5 s, and the reported duration rounds to 2.
        assertEquals(List.of(0, 1), time.values);
        module.stop(stopped);
        until(() -> !stopped.values.isEmpty());
        assertEquals(2, stopped.code(0).get(0).getIntValue("duration"));
    }

    @Test
    public void setStreamVolumeSetsTheMusicStream() {
        module.setStreamVolume(5);
        assertEquals(5, app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void deleteCacheEmptiesTheSaveDirFolder() throws Exception {
        File saveDir = app.getFilesDir();
        File file = record("{\"saveDir\":\"" + saveDir + "\"}", 200);
        assertEquals(new File(saveDir, "RecordAudio"), file.getParentFile());
        File sub = new File(file.getParentFile(), "keep");
        sub.mkdir();
        // The deletion runs asynchronously, hence the polling; only files are removed, and the
        // subfolder stays.
        module.deleteCache();
        until(() -> !file.exists());
        assertTrue(sub.exists());
    }

    @Test
    public void updateNotificationTextReachesTheRecordingNotification() throws Exception {
        module.start(JSON.parseObject("{\"showNotification\":true,\"notificationName\":\"Recorder\",\"notificationText\":\"one\"}"), started);
        // Asking for a notification starts RecordService.
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        module.updateNotificationText("two");
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // The last notification posted must carry the new text under the same title.
        Notification last = shown.get(shown.size() - 1);
        assertEquals("Recorder", last.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("two", last.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void activityDestroyStopsAndKeepsTheFile() throws Exception {
        module.start(new JSONObject(), started);
        run(300);
        // Destroying the activity stops the recording; the file is kept and holds samples past the
        // header.
        module.onActivityDestroy();
        until(() -> RecordManager.getInstance().getState() == RecordState.IDLE);
        File[] files = new File(app.getExternalCacheDir(), "RecordAudio").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 44);
    }

    @Test
    public void silenceBeforeTheFirstTickStopsAndDeletesTheFile() throws Exception {
        loudness = 0;
        module.start(new JSONObject(), started);
        // Silence from the very start is expected to report code 102, stop, and leave no file
        // behind.
        until(() -> !started.code(102).isEmpty());
        until(() -> RecordManager.getInstance().getState() == RecordState.IDLE);
        run(100);
        assertEquals(0, new File(app.getExternalCacheDir(), "RecordAudio").listFiles().length);
    }

    @Test
    public void silenceAfterTheFirstTickPauses() throws Exception {
        module.start(new JSONObject(), started);
        run(1500);
        // Silence only after the first tick pauses instead: code 101 once, no 102, and a pause
        // reply with code 1.
        loudness = 0;
        until(() -> !started.code(1).isEmpty());
        assertEquals(RecordState.PAUSE, RecordManager.getInstance().getState());
        assertTrue(started.code(102).isEmpty());
        assertEquals(1, started.code(101).size());
    }

    @Test
    public void microphoneErrorIsReported() throws Exception {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // A negative read result, the value AudioRecord uses for an invalid operation,
                // which the module is expected to report as code -2 with a message.
                return -3;
            }
        });
        module.start(new JSONObject(), started);
        until(() -> !started.code(-2).isEmpty());
        assertEquals(RecordState.IDLE, RecordManager.getInstance().getState());
        assertFalse(started.code(-2).get(0).getString("errorMsg").isEmpty());
    }
}
