// Stand-in for the Xiaohongshu share SDK (com.xingin.xhssharesdk, not served by any registry): one image of a note.
package com.xingin.xhssharesdk.model.sharedata;

public class XhsImageResourceBean {
    /** A network URL, handed on as it is, or a local path ("/android_asset/..." for a packaged asset). */
    public final String url;

    XhsImageResourceBean(String url) {
        this.url = url;
    }

    public static XhsImageResourceBean fromUrl(String url) {
        return new XhsImageResourceBean(url);
    }
}
