package com.velbetro.android;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 0x7f010000;
        public static int colorPrimary = 0x7f010001;
        public static int colorPrimaryDark = 0x7f010002;
        private color() {}
    }

    public static final class drawable {
        public static int androgaming_logo = 0x7f020000;
        public static int carmageddon_icon = 0x7f020001;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;
        public static int LauncherTheme = 0x7f050001;
        private style() {}
    }
}
