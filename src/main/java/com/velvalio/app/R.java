package com.velvalio.app;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_VelvaLio = 0x7f0d002a;
        private style() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0001;
        private mipmap() {}
    }

    public static final class drawable {
        public static int banner = 0x7f050000;
        private drawable() {}
    }

    public static final class color {
        public static int background = 0x7f030002;
        public static int primary = 0x7f030011;
        public static int black = 0x7f030003;
        private color() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0f0000;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f0c0000;
        private string() {}
    }
}
