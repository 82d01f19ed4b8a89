// Stand-in for the recorder library's service (com.zlw.main.recorderlib): while a recording runs and
// isShowNotification is set, it keeps the app in the foreground with a notification of notificationName and
// notificationText.
package com.zlw.main.recorderlib.recorder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class RecordService extends Service {
    public static boolean isShowNotification;
    public static String notificationName;
    public static String notificationText;

    static final int NOTIFICATION_ID = 0x7265;
    private static final String CHANNEL = "record";

    static void show(Context context) {
        if (!isShowNotification) {
            return;
        }
        Intent intent = new Intent(context, RecordService.class);
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    static void hide(Context context) {
        context.stopService(new Intent(context, RecordService.class));
    }

    /** Shows the current text in the notification, if one is shown. */
    static void update(Context context) {
        if (isShowNotification) {
            context.getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(context));
        }
    }

    private static android.app.Notification notification(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Recording", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(notificationName)
                .setContentText(notificationText)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION_ID, notification(this));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
