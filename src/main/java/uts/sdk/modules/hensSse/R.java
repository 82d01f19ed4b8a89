package uts.sdk.modules.hensSse;

public final class R {
    private R() {
    }
}
