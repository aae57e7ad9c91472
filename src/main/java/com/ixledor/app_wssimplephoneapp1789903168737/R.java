package com.ixledor.app_wssimplephoneapp1789903168737;

public final class R {
    public static final class drawable {
        public static final int generated_app_icon = 2130771968; // 0x7f010000
        public static final int ixledor_generated_launcher_art = 2130771969; // 0x7f010001
    }

    public static final class mipmap {
        public static final int ixledor_generated_launcher = 2130837504; // 0x7f020000
    }

    public static final class raw {
        public static final int ixledor_multiplayer_ca = 2130903040; // 0x7f030000
    }

    public static final class string {
        public static final int app_name = 2130968576; // 0x7f040000
        public static final int display_text = 2130968577; // 0x7f040001
    }

    public static final class xml {
        public static final int ixledor_multiplayer_network = 2131034112; // 0x7f050000
    }
}
