package uts.sdk.modules.hansWatermark;

public final class R {
    private R() {
    }
}
