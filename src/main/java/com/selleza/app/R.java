package com.selleza.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int astra_wars_hero = 0x7f040000;
        public static int kurukshetra_ground = 0x7f040007;
        public static int kurukshetra_mandir = 0x7f040008;
    }

    public static final class raw {
        private raw() {
        }

        public static int sfx_death = 0x7f080000;
        public static int sfx_defeat = 0x7f080001;
        public static int sfx_god_blast = 0x7f080002;
        public static int sfx_god_nova = 0x7f080003;
        public static int sfx_god_spark = 0x7f080004;
        public static int sfx_hit = 0x7f080005;
        public static int sfx_match_start = 0x7f080006;
        public static int sfx_move = 0x7f080007;
        public static int sfx_select = 0x7f080008;
        public static int sfx_summon = 0x7f080009;
        public static int sfx_ui_tap = 0x7f08000a;
        public static int sfx_victory = 0x7f08000b;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SelleZa = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 0x7f0c0000;
    }
}
