package uts.sdk.modules.aikeWowDevice;

public final class R {
    private R() {
    }
}
