package com.example.huawei;

/**
 * Class for accessing app resources dynamically
 *
 */
public final class R {
    private R() {
    }

    static public final class string {
        private string() {
        }

        static public int app_name = 0x7f0f001c;
    }

}
