/*
 * Keeps a foreground-service notification that shows recording state and elapsed time. It
 * implements OnTimeUpdateListener: start, resume, pause and each time tick update two fields,
 * rebuild the notification and post it through startForeground under one fixed id, so each rebuild
 * replaces the notification shown before. Stop and error leave foreground mode and remove the
 * notification. The constructor creates the channel first, because on Android 8 and later a
 * notification posted to a missing channel is not shown.
 */
package io.dcloud.uniplugin.frode.mediarecord;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationResolver implements OnTimeUpdateListener {
    private final String CHANNEL_ID = "com.example.android.uamp.MUSIC_CHANNEL_ID_1";
    private Service mContext;
    private final int REQUEST_CODE = 101;
    /**
     * The id is fixed, so repeated startForeground calls update the same notification.
     */
    private static final int NOTIFICATION_ID = 413;
    private NotificationManager mNotificationManager;
    private int timeSeconds;
    /**
     * Picks the title, recording or paused; every tick sets it to true, as do start and resume.
     */
    private boolean recording;
    private String TAG = getClass().getSimpleName();

    /**
     * 构造并创建通知渠道
     */
    public NotificationResolver(Service context) {
        this.mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannelIfNeed();
    }

    private void log(String log) {
        Log.d(TAG, log);
    }

    /**
     * 开启通知
     */
    public void startNotification() {
        Notification notification = createNotification();
        mContext.startForeground(NOTIFICATION_ID, notification);
    }

    public void stopNotification() {
        mContext.stopForeground(true);
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setSmallIcon(R.drawable.ic_notificaion_small)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.mic))
                .setContentIntent(createContentIntent())
                .setContentTitle(recording ? "正在录音..." : "录音暂停")
                .setContentText(convertSecondsToTime(timeSeconds))
                .setOngoing(true)
                .build();
    }

    // 将秒数转换为时间格式 00:00
    public String convertSecondsToTime(int seconds) {
        // Minutes are not wrapped into hours: 125 gives 02:05, and 3725 gives 62:05.
        int minutes = seconds / 60;
        int remainingSeconds = seconds % 60;
        return String.format("%02d:%02d", minutes, remainingSeconds);
    }

    private void createNotificationChannelIfNeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is only created when absent, so later resolvers reuse the existing
            // channel; its low importance keeps it from making sound.
            if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "录音", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription("录音");
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    private PendingIntent createContentIntent() {
        Intent openUI = null;
        PendingIntent pendingIntent = null;
        try {
            // getLaunchIntentForPackage returns null when the app has no launch activity. The
            // chained call then throws, the empty catch swallows it, and the notification is built
            // with no tap action.
            openUI = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName())
                    .setPackage(null)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            pendingIntent = PendingIntent.getActivity(mContext, REQUEST_CODE, openUI,
                    PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
        }
        return pendingIntent;
    }

    @Override
    public void onStartRecording() {
        recording = true;
        startNotification();
    }

    @Override
    public void onError(Exception e) {
        stopNotification();
    }

    @Override
    public void onTimeUpdate(int timeSeconds) {
        this.timeSeconds = timeSeconds;
        // Set here as well, so a tick that arrives without a start before it still shows the
        // recording title.
        recording = true;
        startNotification();
    }

    @Override
    public void onPauseRecording() {
        recording = false;
        startNotification();
    }

    @Override
    public void onResumeRecording() {
        recording = true;
        startNotification();
    }

    @Override
    public void onStopRecording(String path) {
        stopNotification();
    }
}
