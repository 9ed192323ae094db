package io.galmerix.browser;

public final class R {
    private R() {
    }

    public static final class color {
        public static int browser_icon_background = 2130837506;

        private color() {
        }
    }

    public static final class drawable {
        public static int browser_home_art = 2130968576;
        public static int ic_browser = 2130968598;
        public static int ic_browser_mark = 2130968599;
        public static int shortcut_blockbriefnews = 2130968620;
        public static int shortcut_galmerix = 2130968621;
        public static int shortcut_swap = 2130968622;
        public static int shortcut_wallet = 2130968623;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_browser = 2131230720;

        private mipmap() {
        }
    }

    public static final class style {
        public static int BrowserTheme = 2131361792;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;

        private string() {
        }
    }

    public static final class xml {
        public static int browser_data_rules = 2131492864;
        public static int browser_network_security = 2131492865;

        private xml() {
        }
    }
}
