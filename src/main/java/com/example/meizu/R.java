package com.example.meizu;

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

    static public final class drawable {
        private drawable() {
        }

        static public int stat_sys_third_app_notify = 0x7f070100;

    }

}
