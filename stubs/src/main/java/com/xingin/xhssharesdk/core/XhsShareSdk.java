// Stand-in for the Xiaohongshu share SDK (com.xingin.xhssharesdk, not served by any registry): registration, and
// notes handed to the installed app by an Intent, whose answer comes back through the share callback.
package com.xingin.xhssharesdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.other.VersionCheckResult;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class XhsShareSdk {
    private static final String ASSET = "/android_asset/";
    private static XhsShareGlobalConfig config;
    private static XhsShareCallback shareCallback;

    /** Registers the app key; the answer comes on the main thread. The other app must be installed. */
    public static void registerApp(Context context, String appKey, XhsShareGlobalConfig globalConfig,
            XhsShareRegisterCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (appKey == null || appKey.isEmpty()) {
                callback.onError(1, "the app key is empty", null);
            } else if (!XhsShareSdkTools.isXhsInstalled(context)) {
                callback.onError(-1, "the app is not installed", null);
            } else {
                config = globalConfig;
                log("registered " + appKey);
                callback.onSuccess();
            }
        });
    }

    public static void setShareCallback(XhsShareCallback callback) {
        shareCallback = callback;
    }

    /**
     * Copies the note's local files (paths or packaged assets) into the cache, offers them by the app's FileProvider
     * (authority: package + ".xhsshare.fileprovider"), hands network URLs on as they are, and starts the other app
     * with the note through XhsShareActivity. Returns the new session's id; a failure comes through the share
     * callback.
     */
    public static String shareNote(Context context, XhsNote note) {
        String sessionId = UUID.randomUUID().toString();
        File dir = new File(context.getCacheDir(), "xhsshare/" + sessionId);
        try {
            VersionCheckResult check = XhsShareSdkTools.isSupportShareNote(context);
            if (check.checkResultCode != 0) {
                throw new ShareException(check.checkResultCode, check.errorMessage);
            }
            if (config == null) {
                throw new ShareException(2, "the app key is not registered");
            }
            ArrayList<String> urls = new ArrayList<>();
            if (note.videoInfo != null) {
                urls.add(note.videoInfo.video.url);
                if (note.videoInfo.cover != null) {
                    urls.add(note.videoInfo.cover.url);
                }
            } else if (note.imageInfo != null) {
                for (XhsImageResourceBean image : note.imageInfo.images) {
                    urls.add(image.url);
                }
            }
            if (urls.isEmpty()) {
                throw new ShareException(3, "the note has no image or video");
            }
            ArrayList<Uri> streams = new ArrayList<>();
            for (String url : urls) {
                streams.add(offer(context, url, new File(dir, streams.size() + "-" + new File(url).getName())));
            }
            Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setPackage(XhsShareSdkTools.getXhsPackageName())
                    .setType(note.videoInfo != null ? "video/*" : "image/*")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
                    .putExtra(Intent.EXTRA_TITLE, note.title).putExtra(Intent.EXTRA_TEXT, note.content)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent screen = new Intent(context, XhsShareActivity.class).putExtra(Intent.EXTRA_INTENT, share)
                    .putExtra(XhsShareActivity.EXTRA_SESSION, sessionId);
            if (!(context instanceof Activity)) {
                screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            log("share " + sessionId + " " + streams);
            context.startActivity(screen);
        } catch (ShareException e) {
            delete(dir);
            new Handler(Looper.getMainLooper()).post(() -> fail(sessionId, e.code, e.getMessage()));
        }
        return sessionId;
    }

    private static Uri offer(Context context, String url, File copy) throws ShareException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return Uri.parse(url);
        }
        copy.getParentFile().mkdirs();
        try (InputStream in = url.startsWith(ASSET) ? context.getAssets().open(url.substring(ASSET.length()))
                : new FileInputStream(url); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (FileNotFoundException e) {
            throw new ShareException(4, "no such file: " + url);
        } catch (IOException e) {
            throw new ShareException(5, "the file could not be copied: " + e.getMessage());
        }
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".xhsshare.fileprovider", copy);
        } catch (IllegalArgumentException e) {
            throw new ShareException(6, "no content URI for the file: " + e.getMessage());
        }
    }

    /** The other app's answer to a share, taken by XhsShareActivity. */
    static void answer(Context context, String sessionId, boolean published) {
        log("answer " + sessionId + " " + published);
        if (config != null && config.clearCacheWhenShareComplete) {
            delete(new File(context.getCacheDir(), "xhsshare/" + sessionId));
        }
        if (published && shareCallback != null) {
            shareCallback.onSuccess(sessionId);
        } else if (!published) {
            fail(sessionId, 7, "the share was cancelled");
        }
    }

    public static void openUrlInXhs(Context context, String url) {
        if (!XhsShareSdkTools.isXhsInstalled(context)) {
            log("not opened, the app is not installed: " + url);
            return;
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(XhsShareSdkTools.getXhsPackageName());
        if (!(context instanceof Activity)) {
            view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(view);
    }

    private static void fail(String sessionId, int code, String message) {
        if (shareCallback != null) {
            shareCallback.onError2(sessionId, code, code, message, null);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void log(String message) {
        if (config != null && config.enableLog) {
            Log.d("XhsShareSdk", message);
        }
    }

    private static class ShareException extends Exception {
        final int code;

        ShareException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
