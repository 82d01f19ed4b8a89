// Stand-in for the Xiaohongshu share SDK (com.xingin.xhssharesdk, not served by any registry): the answer to a share.
package com.xingin.xhssharesdk.callback;

public interface XhsShareCallback {
    void onSuccess(String sessionId);

    /** Not called by this stand-in: it reports errors through onError2. */
    void onError(String sessionId, int errorCode, String errorMessage, Throwable e);

    void onError2(String sessionId, int newErrorCode, int oldErrorCode, String errorMessage, Throwable e);
}
