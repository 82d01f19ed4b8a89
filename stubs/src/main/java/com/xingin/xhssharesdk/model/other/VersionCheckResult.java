// Stand-in for the Xiaohongshu share SDK (com.xingin.xhssharesdk, not served by any registry): whether the installed
// app can take a note.
package com.xingin.xhssharesdk.model.other;

public class VersionCheckResult {
    /** 0: it can; -1: the app is not installed; -2: the installed app takes no shared files. */
    public final int checkResultCode;
    public final String errorMessage;

    public VersionCheckResult(int checkResultCode, String errorMessage) {
        this.checkResultCode = checkResultCode;
        this.errorMessage = errorMessage;
    }
}
