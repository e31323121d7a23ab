package com.pritara.app;

/**
 * 资源 ID 常量。
 */
public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int brand_bg = 0x7f050021;
        public static int brand_red = 0x7f050022;
        public static int brand_red_dark = 0x7f050023;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }
    public static final class style {
        private style() {}
        public static int Theme_PritaRa = 0x7f0e010a;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }
}
