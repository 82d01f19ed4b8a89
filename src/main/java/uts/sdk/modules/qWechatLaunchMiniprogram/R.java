package uts.sdk.modules.qWechatLaunchMiniprogram;

public final class R {
    private R() {
    }
}
