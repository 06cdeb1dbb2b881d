package org.landara.lite;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher       = 0x7f040009;
        public static int ic_tile_onion     = 0x7f040010;
        public static int ic_tile_refresh   = 0x7f040011;
        public static int ic_chevron_right  = 0x7f040007;
        public static int ic_back           = 0x7f040000;
        public static int ic_menu           = 0x7f04000e;
        public static int ic_settings       = 0x7f04000f;
        public static int ic_copy           = 0x7f040008;
        public static int ic_launcher_calc    = 0x7f04000a;
        public static int ic_launcher_weather = 0x7f04000d;
        public static int ic_launcher_note    = 0x7f04000c;
        public static int ic_launcher_music   = 0x7f04000b;
        private drawable() {}
    }

    public static final class color {
        public static int jade_accent      = 0x7f020009;
        public static int bg_dark          = 0x7f020004;
        public static int bg_card          = 0x7f020002;
        public static int bg_connect_off   = 0x7f020003;
        public static int text_primary     = 0x7f02000c;
        public static int text_secondary   = 0x7f02000d;
        public static int color_up         = 0x7f020008;
        public static int color_down       = 0x7f020007;
        private color() {}
    }

    public static final class dimen {
        public static int padding_small      = 0x7f03001a;
        public static int padding_medium     = 0x7f030019;
        public static int padding_large      = 0x7f030018;
        public static int card_corner_radius = 0x7f030000;
        public static int connect_button_size = 0x7f030008;
        private dimen() {}
    }

    public static final class font {
        // Syne
        public static int syne_regular   = 0x7f050009;
        public static int syne_medium    = 0x7f050008;
        public static int syne_semibold  = 0x7f05000a;
        public static int syne_bold      = 0x7f050007;
        // DM Sans
        public static int dmsans_regular  = 0x7f050002;
        public static int dmsans_medium   = 0x7f050001;
        public static int dmsans_semibold = 0x7f050003;
        public static int dmsans_bold     = 0x7f050000;
        // JetBrains Mono
        public static int jetbrainsmono_regular = 0x7f050006;
        public static int jetbrainsmono_medium  = 0x7f050005;
        public static int jetbrainsmono_bold    = 0x7f050004;
        private font() {}
    }

    public static final class raw {
        public static int font_syne_license            = 0x7f0a0002;
        public static int font_dmsans_license          = 0x7f0a0000;
        public static int font_jetbrainsmono_license   = 0x7f0a0001;
        private raw() {}
    }

    public static final class string {
        public static int app_name                = 0x7f0b0001;
        public static int app_subtitle            = 0x7f0b0006;
        public static int status_disconnected     = 0x7f0b007a;
        public static int status_connecting       = 0x7f0b0079;
        public static int status_connected        = 0x7f0b0078;
        public static int status_error            = 0x7f0b007b;
        public static int entry_guard             = 0x7f0b001f;
        public static int exit_node               = 0x7f0b0020;
        public static int session                 = 0x7f0b006f;
        public static int bandwidth_title         = 0x7f0b0009;
        public static int download                = 0x7f0b001d;
        public static int upload                  = 0x7f0b008c;
        public static int total_downloaded        = 0x7f0b008a;
        public static int total_uploaded          = 0x7f0b008b;
        public static int bridge_type             = 0x7f0b000b;
        public static int bridge_config_title     = 0x7f0b000a;
        public static int configure_bridges       = 0x7f0b0019;
        public static int tab_obfs4               = 0x7f0b007f;
        public static int tab_snowflake           = 0x7f0b0080;
        public static int tab_custom              = 0x7f0b007e;
        public static int snowflake_active        = 0x7f0b0071;
        public static int snowflake_inactive      = 0x7f0b0072;
        public static int front_domains           = 0x7f0b0021;
        public static int vpn_mode                = 0x7f0b0090;
        public static int vpn_mode_subtitle       = 0x7f0b0091;
        public static int kill_switch             = 0x7f0b0026;
        public static int kill_switch_subtitle    = 0x7f0b0027;
        public static int auto_start              = 0x7f0b0007;
        public static int auto_start_subtitle     = 0x7f0b0008;
        public static int http_proxy              = 0x7f0b0022;
        public static int socks5_proxy            = 0x7f0b0073;
        public static int licenses                = 0x7f0b0028;
        public static int settings_title          = 0x7f0b0070;
        public static int section_connection      = 0x7f0b006c;
        public static int section_bridges         = 0x7f0b006b;
        public static int section_proxy           = 0x7f0b006d;
        public static int section_about           = 0x7f0b006a;
        public static int btn_connect             = 0x7f0b000d;
        public static int btn_disconnect          = 0x7f0b000e;
        public static int copied                  = 0x7f0b001a;
        public static int save                    = 0x7f0b0069;
        public static int reset_defaults          = 0x7f0b0068;
        public static int notification_channel_name = 0x7f0b0065;
        public static int notification_channel_desc = 0x7f0b0064;
        public static int toast_vpn_denied        = 0x7f0b0087;
        public static int toast_vpn_active        = 0x7f0b0086;
        public static int toast_connect_tor_first = 0x7f0b0082;
        public static int toast_snowflake_on      = 0x7f0b0085;
        public static int toast_snowflake_off     = 0x7f0b0084;
        public static int toast_kill_switch_active = 0x7f0b0083;
        public static int waiting_data            = 0x7f0b0092;
        public static int app_name_weather        = 0x7f0b0005;
        public static int app_name_calc           = 0x7f0b0002;
        public static int app_name_note           = 0x7f0b0004;
        public static int app_name_music          = 0x7f0b0003;
        public static int use_default_bridges     = 0x7f0b008e;
        public static int use_custom_bridges      = 0x7f0b008d;
        public static int broker_url              = 0x7f0b000c;
        public static int import_clipboard        = 0x7f0b0023;
        public static int clear                   = 0x7f0b0016;
        public static int version                 = 0x7f0b008f;
        private string() {}
    }

    public static final class style {
        public static int Theme_LandaRaLite = 0x7f0c000b;
        public static int SwitchTheme          = 0x7f0c0005;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0e0000;
        public static int tor_vpn_config          = 0x7f0e0001;
        private xml() {}
    }
}
