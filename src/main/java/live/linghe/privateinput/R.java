package live.linghe.privateinput;

public final class R {
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int brand_mark=0x7f020001;
        public static final int brand_mark_dark=0x7f020002;
        public static final int ic_chevron_right=0x7f020003;
        public static final int ic_launcher_foreground=0x7f020004;
        public static final int ic_launcher_monochrome=0x7f020005;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f030000;
    }
    public static final class color {
        public static final int launcher_background=0x7f010000;
    }
    public static final class string {
        public static final int ime_subtype_name=0x7f040000;
    }
    public static final class style {
        public static final int AppTheme=0x7f050000;
        public static final int AppTheme_light_rose=0x7f050007;
        public static final int AppTheme_light_amber=0x7f050005;
        public static final int AppTheme_light_graphite=0x7f050006;
        public static final int AppTheme_light_violet=0x7f050008;
        public static final int AppTheme_dark_rose=0x7f050003;
        public static final int AppTheme_dark_amber=0x7f050001;
        public static final int AppTheme_dark_graphite=0x7f050002;
        public static final int AppTheme_dark_violet=0x7f050004;
    }
    public static final class xml {
        public static final int input_method=0x7f060000;
    }
}
