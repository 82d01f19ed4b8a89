/*
 * Holds fixed sample track metadata: every getter returns a hard-coded constant except getSource.
 * The source is the only field; it starts at a default address and can be replaced through
 * setSource. freeType returns a string, and getGenre returns an empty one.
 */
package io.dcloud.uniplugin.frode.bean;

public class MusicInfo {
    private String source = "https://media.example/audio/sample.mp3";

    public String getMediaId() {
        return "adfadfadsf";
    }
    public String freeType() {
        return "1";
    }
    public String getTitle() {
        return "音频标题";
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAlbum() {
        return "专辑名";
    }

    public String getArtist() {
        return "艺术家名称";
    }

    /**
     * A fixed value; nothing here states its unit.
     */
    public long getDuration() {
        return 2486844;
    }

    public String getDescription() {
        return "满满的青春，满满的能量";
    }

    public String getGenre() {
        return "";
    }

    public String getArtUrl() {
        return "https://t10.baidu.com/it/app=106&f=JPEG&fm=30&fmt=auto&u=2733263306%2C232157954?w=312&h=208&s=2C5D6C8653633CA4365C88A80300D003";
    }

    public String getAlbumArtUrl() {
        return "https://t11.baidu.com/it/app=106&f=JPEG&fm=30&fmt=auto&u=3129389070%2C232170652?w=312&h=208&s=750A93575A187BC040B99DF603005015";
    }
}
