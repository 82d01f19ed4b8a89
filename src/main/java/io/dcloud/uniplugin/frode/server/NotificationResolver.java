/*
 * Builds and posts the foreground media notification for a Service, with previous, play/pause and
 * next buttons. Each button holds a PendingIntent that broadcasts a package-limited action back to
 * this same receiver, and onReceive turns it into the matching TransportControls call. Most
 * playback callbacks rebuild the notification through startNotification, which chooses the middle
 * button from mediaPlayerResolver.isPlaying. Before those callbacks run, setMetadata,
 * setSessionToken, setTransportControls and setMediaPlayerResolver must be called: without
 * metadata nothing is shown, and the other fields are read without null checks. The constructor
 * registers the receiver and onDestroy unregisters it.
 */
package io.dcloud.uniplugin.frode.server;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import io.dcloud.uniplugin.frode.R;

import java.io.IOException;

public class NotificationResolver extends BroadcastReceiver implements CallBackListener {
    /**
     * Every startForeground call uses this same id, so each rebuild replaces the shown
     * notification instead of adding another.
     */
    private int NOTIFICATION_ID = 412;
    private final String CHANNEL_ID = "com.example.android.uamp.MUSIC_CHANNEL_ID";
    public final String ACTION_PAUSE = "com.netease.awakeing.music.pause";
    public final String ACTION_PLAY = "com.netease.awakeing.music.play";
    public final String ACTION_PREV = "com.netease.awakeing.music.prev";
    public final String ACTION_NEXT = "com.netease.awakeing.music.next";
    /**
     * All four button intents share this request code; they stay separate PendingIntents only
     * because their Intent actions differ.
     */
    private final int REQUEST_CODE = 100;
    private Service mContext;
    private NotificationManager mNotificationManager;
    private PendingIntent mPauseIntent;
    private PendingIntent mPlayIntent;
    private PendingIntent mPreviousIntent;

    private PendingIntent mNextIntent;

    private String TAG = this.getClass().getSimpleName();
    private MediaMetadataCompat metadata;

    private void log(String msg) {
        Log.d(TAG, msg);
    }

    private MediaControllerCompat.TransportControls mTransportControls;
    private MediaSessionCompat.Token mSessionToken;

    private MediaPlayerResolver mediaPlayerResolver;

    private boolean isPlaying() {
        return mediaPlayerResolver.isPlaying();
    }

    /**
     * The context must be the Service that the notification keeps in the foreground.
     */
    public NotificationResolver(Service context) {
        this.mContext = context;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        String pkg = mContext.getPackageName();
        // FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, and setPackage limits
        // delivery to this app's receivers.
        mPlayIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mPauseIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mPreviousIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mNextIntent = PendingIntent.getBroadcast(mContext, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NEXT);
        filter.addAction(ACTION_PAUSE);
        filter.addAction(ACTION_PLAY);
        filter.addAction(ACTION_PREV);
        // Registered in the constructor, so onDestroy must be called to unregister it. From API 33 a receiver says
        // whether other apps may reach it (required from target 34); these broadcasts come from the app itself.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    /**
     * Must be called once for each constructed instance; it unregisters the receiver and removes
     * the notification along with the foreground state.
     */
    public void onDestroy() {
        mContext.unregisterReceiver(this);
        stopNotification();
    }

    public void startNotification() {
        // Metadata comes only from setMetadata; until it is set, every callback that calls this
        // returns without posting.
        if (metadata == null) {
            this.log("metadata 为空");
            return;
        }
        Notification notification = createNotification(isPlaying());
        mContext.startForeground(NOTIFICATION_ID, notification);
    }

    public void stopNotification() {
        mContext.stopForeground(true);
    }

    /**
     * Requires metadata to be set; startNotification checks this, but a direct call does not.
     */
    public Notification createNotification(boolean isPlaying) {
        createNotificationChannelIfNeed();
        MediaDescriptionCompat mediaDescription = metadata.getDescription();
        CharSequence contentTitle = mediaDescription.getTitle();
        CharSequence contentSubTitle = mediaDescription.getSubtitle();
        Bitmap btLarge = null;
        // An icon uri only turns the large icon on; the bitmap is decoded from the bundled
        // R.drawable.ic, not from the uri.
        if (mediaDescription.getIconUri() != null) {
            mediaDescription.getIconUri().toString();
            btLarge = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.ic);
        }
        androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(mContext, CHANNEL_ID)
                .addAction(R.drawable.ic_skip_previous_white_36dp,
                        mContext.getString(R.string.label_previous), mPreviousIntent)
                .addAction(isPlaying ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_white_36dp,
                        mContext.getString(isPlaying ? R.string.label_pause : R.string.label_play),
                        isPlaying ? mPauseIntent : mPlayIntent)
                .addAction(R.drawable.ic_skip_next_white_36dp,
                        mContext.getString(R.string.label_next), mNextIntent)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSessionToken))
                .setPriority(androidx.core.app.NotificationCompat.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_notification)
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setContentIntent(createContentIntent())
                .setContentTitle(contentTitle)
                .setContentText(contentSubTitle)
                .setLargeIcon(btLarge)
                .setOngoing(isPlaying);
        return builder.build();
    }

    private void createNotificationChannelIfNeed() {
        // Before API 26 there are no channels, so this does nothing there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+

            if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                CharSequence name = "音频播放";
                String description = "音频播放";
                // Low importance posts the channel's notifications without sound.
                int importance = NotificationManager.IMPORTANCE_LOW;
                android.app.NotificationChannel mChannel = new android.app.NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setDescription(description);

                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * If the app has no launch intent, the chained calls throw, and the catch returns null, so the
     * notification has no tap action.
     */
    private PendingIntent createContentIntent() {
        try {
            final Intent openUI =
                    mContext.getPackageManager()
                            .getLaunchIntentForPackage(mContext.getPackageName())
                            .setPackage(null)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            return PendingIntent.getActivity(
                    mContext, REQUEST_CODE, openUI, PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the four actions added to the filter in the constructor arrive here; each one
        // becomes the matching call on the controls given to setTransportControls.
        switch (intent.getAction()) {
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_PLAY:
                mTransportControls.play();
                break;
        }

    }

    @Override
    public void onPlay() {
        startNotification();
    }

    @Override
    public void onPlayFromUri(Uri uri, Bundle extras) throws IOException {

    }

    @Override
    public void onPause() {
        startNotification();
    }

    @Override
    public void onStop() {
        // Stopping also rebuilds and reposts the notification instead of removing it; it is
        // removed only by stopNotification.
        startNotification();
    }

    @Override
    public void onSeekTo(long pos) {
        startNotification();
    }

    @Override
    public void onSetPlaybackSpeed(float playbackSpeed) {
        startNotification();
    }

    @Override
    public void onFastForward() {
        startNotification();
    }

    @Override
    public void onRewind() {

    }

    public void setMediaPlayerResolver(MediaPlayerResolver mediaPlayerResolver) {
        this.mediaPlayerResolver = mediaPlayerResolver;
    }

    public void setMetadata(MediaMetadataCompat metadata) {
        this.metadata = metadata;
    }

    public void setSessionToken(MediaSessionCompat.Token sessionToken) {
        this.mSessionToken = sessionToken;
    }

    public void setTransportControls(
            MediaControllerCompat.TransportControls transportControls) {
        this.mTransportControls = transportControls;
    }
}
