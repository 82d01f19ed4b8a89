// Stand-in for the Xiaohongshu share SDK (com.xingin.xhssharesdk, not served by any registry): the video of a note.
package com.xingin.xhssharesdk.model.sharedata;

public class XhsVideoResourceBean {
    /** A network URL, handed on as it is, or a local path ("/android_asset/..." for a packaged asset). */
    public final String url;

    XhsVideoResourceBean(String url) {
        this.url = url;
    }

    public static XhsVideoResourceBean fromUrl(String url) {
        return new XhsVideoResourceBean(url);
    }
}
