// Stand-in for the Xiaohongshu share SDK (com.xingin.xhssharesdk, not served by any registry): what is known of the
// other app, asked of the PackageManager.
package com.xingin.xhssharesdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.xingin.xhssharesdk.model.other.VersionCheckResult;

public class XhsShareSdkTools {
    public static String getXhsPackageName() {
        return "com.xingin.xhs";
    }

    public static boolean isXhsInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(getXhsPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The app can take a note when one of its activities takes shared files. */
    public static VersionCheckResult isSupportShareNote(Context context) {
        if (!isXhsInstalled(context)) {
            return new VersionCheckResult(-1, "the app is not installed");
        }
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setPackage(getXhsPackageName()).setType("*/*");
        if (context.getPackageManager().resolveActivity(share, 0) == null) {
            return new VersionCheckResult(-2, "the installed app takes no notes");
        }
        return new VersionCheckResult(0, null);
    }
}
