package com.quaribex.wgg;

public final class R {
    private R() {}

    public static final class color {
        public static int wgg_bg = 2131099749;
        public static int wgg_orange = 2131099750;
        private color() {}
    }

    public static final class drawable {
        public static int ic_session = 2131230839;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623966;
        private string() {

        }
    }

    public static final class style {
        public static int Theme_WGG = 2131689739;
        private style() {}
    }
}
