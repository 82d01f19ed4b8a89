package uts.sdk.modules.qNativeFilePicker;

public final class R {
    private R() {
    }

    public static final class style {
        public static int QNativeFilePickerTranslucentTheme = 2131755202;

        private style() {
        }
    }
}
