package com.jalrovik.toutiaoassistant;

public final class R {
    private R() {
    }

    public static final class color {
        public static int brand_green = 0x7f020002;
        public static int launcher_background = 0x7f020010;

        private color() {
        }
    }

    public static final class drawable {
        public static int brand_logo = 0x7f040000;
        public static int toutiao_mark = 0x7f040029;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {
        }
    }
}
