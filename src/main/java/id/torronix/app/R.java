package id.torronix.app;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f0600d0;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_update_top = 0x7f08009d;
        public static int ic_launcher_foreground = 0x7f080130;
        public static int launch_background = 0x7f080142;
        public static int splash_empty = 0x7f0801d8;
        public static int splash_full = 0x7f0801d9;
        public static int splash_logo = 0x7f0801da;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f100000;
    }

    public static final class string {
        private string() {}

        public static int ucrop_crop = 0x7f1302aa;
        public static int ucrop_label_original = 0x7f1302ad;
        public static int ucrop_rotate = 0x7f1302b0;
        public static int ucrop_scale = 0x7f1302b1;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f140152;
        public static int NormalTheme = 0x7f140167;
        public static int Ucrop_CropTheme = 0x7f140347;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f160008;
    }
}
