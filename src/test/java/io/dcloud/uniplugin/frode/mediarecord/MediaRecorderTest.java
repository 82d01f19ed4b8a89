/*
 * Tests the MediaRecorder plugin and its RecordService under Robolectric, with
 * android.media.MediaRecorder replaced by DeviceRecorder so device failures can be reproduced.
 * Plugin calls queue start commands for RecordService; run(ms) delivers them to one service
 * instance and then advances the main looper, so a call's effects show only after run. Events
 * reach events through globalEventListener as "action" or "action:data", and notification 413 is
 * the recording notification. Tests that record grant RECORD_AUDIO first.
 */
package io.dcloud.uniplugin.frode.mediarecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaRecorderTest.DeviceRecorder.class)
public class MediaRecorderTest {
    /**
     * A device's recorder: it starts only once prepared, its prepare fails while {@code failing} is set (as for an
     * output it can't open), and its stop fails before any audio was written.
     */
    @Implements(android.media.MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Static so a test can set it before the plugin builds its recorder; the test that sets it
         * clears it again.
         */
        static boolean failing;
        /**
         * The output path of the latest start, kept static so a test can compare it with the path
         * onStopRecording reports.
         */
        static String recording;
        /**
         * Uptime at start, used by stop() to see whether any time has passed since.
         */
        private long startedAt;

        @Implementation
        @Override
        protected void prepare() {
            if (failing) {
                throw new IllegalStateException("prepare failed");
            }
            super.prepare();
        }

        @Implementation
        @Override
        protected void start() {
            // Starting outside the prepared state throws, and the message includes the state
            // number.
            if (getState() != STATE_PREPARED) {
                throw new IllegalStateException("start called in state " + getState());
            }
            super.start();
            recording = getOutputPath();
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        @Override
        protected void stop() {
            // A stop within the same uptime millisecond as start stands for a recording with no
            // audio written.
            if (SystemClock.uptimeMillis() == startedAt) {
                throw new RuntimeException("stop failed");
            }
            super.stop();
        }
    }


    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private MediaRecorder recorder;
    private ServiceController<RecordService> service;

    @Before
    public void setUp() {
        UniSDKInstance.globalEventListener = (name, params) ->
                events.add(params.get("action") + (params.containsKey("data") ? ":" + params.get("data") : ""));
        recorder = new MediaRecorder();
        recorder.mUniSDKInstance = new UniSDKInstance(app);
        recorder.mWXSDKInstance = recorder.mUniSDKInstance;
        recorder.register();
    }

    /** Android creates the started service once and hands it each start command; then time passes. */
    private void run(long ms) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The first intent builds and creates the service; later ones reuse that instance with
            // the new intent.
            service = service == null ? Robolectric.buildService(RecordService.class, intent).create() : service.withIntent(intent);
            // Uses start flags 0 and start id 1 for every command.
            service.startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(413);
    }

    @Test
    public void recordsWithTimeThatResumesAfterAPause() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.startRecording();
        run(2000);
        assertEquals("正在录音...", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        recorder.pauseRecording();
        run(3000);
        assertEquals("录音暂停", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text shows recorded time: 2 seconds before the pause, still 00:02 after 3 more
        // seconds paused.
        assertEquals("00:02", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        recorder.resumeRecording();
        run(1000);
        recorder.stopRecording();
        run(2000);
        String stop = events.remove(events.size() - 1);
        // Timing resumes from the paused count, so after resume the next tick is 3, not 1.
        assertEquals(List.of("onStartRecording", "onTimeUpdate:1", "onTimeUpdate:2", "onPauseRecording",
                "onResumeRecording", "onTimeUpdate:3"), events);
        // The stop event carries the output file, inside the external files directory and ending
        // in .m4a.
        assertTrue(stop, stop.startsWith("onStopRecording:" + app.getExternalFilesDir(null) + "/") && stop.endsWith(".m4a"));
        // The notification is removed once recording stops.
        assertNull(notification());
    }

    @Test
    public void aSecondStartKeepsTheRecordingsFileAndAFailedPrepareIsBuiltAnew() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DeviceRecorder.failing = true;
        // With prepare failing, the start reports onError and no onStartRecording.
        recorder.startRecording();
        run(0);
        DeviceRecorder.failing = false;
        recorder.startRecording();
        run(1000);
        // A start while already recording reports the error from DeviceRecorder.start(), yet the
        // recording goes on: onTimeUpdate:2 follows and the stop reports the file from the earlier
        // start.
        recorder.startRecording();
        run(1000);
        recorder.stopRecording();
        run(0);
        assertEquals(List.of("onError:prepare failed", "onStartRecording", "onTimeUpdate:1",
                "onError:start called in state 5", "onTimeUpdate:2", "onStopRecording:" + DeviceRecorder.recording), events);
    }

    @Test
    public void aStopBeforeAnyAudioReportsTheErrorAndNothingTicksOrResumesAfterIt() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        recorder.startRecording();
        // Stop in the same millisecond as start makes DeviceRecorder's stop fail; the resume after
        // it sends no event.
        recorder.stopRecording();
        recorder.resumeRecording();
        run(2000);
        // After the failed stop, no time updates tick during the 2000 ms.
        assertEquals(List.of("onStartRecording", "onError:stop failed"), events);
        assertNull(notification());
    }

    @Test
    public void startingWithoutThePermissionReportsAnError() {
        recorder.startRecording();
        run(1000);
        // Without RECORD_AUDIO the start reports only this error.
        assertEquals(List.of("onError:无法开启录音,请授予录音权限"), events);
    }

    @Test
    public void deleteFileDeletesOnlyInsideTheExternalFilesDirectory() throws Exception {
        File dir = app.getExternalFilesDir(null);
        File inside = new File(dir, "a.m4a");
        // A directory whose path merely begins with the files directory's path, so a plain
        // string-prefix check would wrongly allow it.
        File sibling = new File(dir.getPath() + "2", "b.m4a");
        File parent = new File(dir.getParentFile(), "c.m4a");
        sibling.getParentFile().mkdirs();
        for (File file : new File[] {inside, sibling, parent}) {
            assertTrue(file.createNewFile());
        }
        recorder.deleteFile(inside.getPath());
        recorder.deleteFile(sibling.getPath());
        // A ".." path that resolves outside the directory is left alone.
        recorder.deleteFile(dir.getPath() + "/../c.m4a");
        // The directory itself is not deleted, only files inside it.
        recorder.deleteFile(dir.getPath());
        assertFalse(inside.exists());
        assertTrue(sibling.exists() && parent.exists() && dir.exists());
    }

    @Test
    public void clearCacheDirRemovesTheExternalFilesDirectory() throws Exception {
        File dir = app.getExternalFilesDir(null);
        new File(dir, "x").mkdirs();
        assertTrue(new File(dir, "x/a.m4a").createNewFile());
        // Removes the directory itself along with nested subdirectories and files.
        recorder.clearCacheDir();
        assertFalse(dir.exists());
    }
}
