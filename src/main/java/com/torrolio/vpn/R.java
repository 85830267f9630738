package com.torrolio.vpn;

public final class R {

    private R() {
    }

    public static final class string {
        public static int app_name = 2131689525;
        public static int select_server = 2131690032;
        public static int remember_password = 2131689993;
        public static int sync = 2131690093;
        public static int save = 2131690021;
        public static int username = 2131690136;
        public static int password = 2131689950;
        public static int psk = 2131689972;
        public static int connect = 2131689625;
        public static int disconnect = 2131689677;
        public static int connecting = 2131689627;
        public static int disconnecting = 2131689678;
        public static int status_connected = 2131690087;
        public static int status_disconnected = 2131690088;

        public static int notification_title = 2131689926;
        public static int notification_ok = 2131689925;
        public static int vpn_channel = 2131690151;
        public static int vpn_monitor_title = 2131690157;
        public static int vpn_monitor_text = 2131690156;
        public static int configuration = 2131689619;
        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 2131886081;

        private xml() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131099707;

        private color() {}
    }

    public static final class style {
        public static int Theme_TorrolioVpn = 2131755311;

        private style() {}
    }

    public static final class drawable {
        public static int game_bg = 2131230807;
        public static int ic_launcher_foreground = 2131230838;
        public static int torrolio_game_icon = 2131230878;
        public static int torrolio_glow = 2131230879;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }
}
