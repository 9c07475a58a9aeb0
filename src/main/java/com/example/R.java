package com.example;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        /** Color resource <code>black</code>. */
        public static int black = 0x7f020002;

        /** Color resource <code>ic_launcher_background</code>. */
        public static int ic_launcher_background = 0x7f020005;

        /** Color resource <code>purple_200</code>. */
        public static int purple_200 = 0x7f020008;

        /** Color resource <code>purple_500</code>. */
        public static int purple_500 = 0x7f020009;

        /** Color resource <code>purple_700</code>. */
        public static int purple_700 = 0x7f02000a;

        /** Color resource <code>teal_200</code>. */
        public static int teal_200 = 0x7f02000b;

        /** Color resource <code>teal_700</code>. */
        public static int teal_700 = 0x7f02000c;

        /** Color resource <code>white</code>. */
        public static int white = 0x7f02000f;
    }

    public static final class drawable {
        private drawable() {}

        /** Drawable resource <code>burrow_icon</code>. */
        public static int burrow_icon = 0x7f040001;

        /** Drawable resource <code>ic_launcher_background</code>. */
        public static int ic_launcher_background = 0x7f040008;

        /** Drawable resource <code>ic_launcher_foreground</code>. */
        public static int ic_launcher_foreground = 0x7f040009;

        /** Drawable resource <code>img_groundhog_hero_1796243418498</code>. */
        public static int img_groundhog_hero_1796243418498 = 0x7f04000a;
    }

    public static final class font {
        private font() {}

        /** Font resource <code>outfit</code>. */
        public static int outfit = 0x7f050000;


        /** Font resource <code>plus_jakarta_sans</code>. */
        public static int plus_jakarta_sans = 0x7f050001;


    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f090000;

        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0a0001;

        public static int back = 0x7f0a0002;

        public static int best_label = 0x7f0a0003;

        public static int clear_selection = 0x7f0a000b;


        public static int close = 0x7f0a000c;


        public static int continue_analysing = 0x7f0a000f;


        public static int create_demo_photos = 0x7f0a0010;


        public static int demo_mode = 0x7f0a0013;


        public static int fun_stats = 0x7f0a0015;


        public static int keep_best_every_set = 0x7f0a0018;


        public static int keep_best_select_rest = 0x7f0a0019;


        public static int keep_label = 0x7f0a001a;


        public static int keep_originals_select_copies = 0x7f0a001b;


        public static int make_best = 0x7f0a0055;


        public static int move_to_trash = 0x7f0a0056;


        public static int on_device_line = 0x7f0a0059;


        public static int pause = 0x7f0a005a;


        public static int remove_demo_photos = 0x7f0a005d;


        public static int resume = 0x7f0a005e;


        public static int select_all = 0x7f0a005f;


        public static int select_none = 0x7f0a0060;


        public static int settings = 0x7f0a0062;


        public static int show_me_what_to_clean = 0x7f0a0063;


        public static int stop_show_results = 0x7f0a0068;


        public static int trashing_best_warning = 0x7f0a006e;


        public static int up_to_date = 0x7f0a006f;


        public static int you_could_free = 0x7f0a0070;


    }

    public static final class style {
        private style() {}

        public static int Theme_MyApplication = 0x7f0b000a;


    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f0d0000;

        public static int data_extraction_rules = 0x7f0d0001;

    }

}
