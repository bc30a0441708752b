package ru.torsarix.meteo;

public final class R {
    private R() {}
    public static final class string {
        public static int app_name = 2131296256;
        public static int choose_station = 2131296257;
        public static int gcm_defaultSenderId = 2131296277;
        public static int google_api_key = 2131296278;
        public static int google_app_id = 2131296279;
        public static int google_crash_reporting_api_key = 2131296280;
        public static int google_storage_bucket = 2131296281;
        public static int project_id = 2131296282;
        public static int widget_desc = 2131296284;
        public static int widget_name = 2131296285;
        private string() {}
    }
    public static final class color {
        public static int bg = 2130837504;
        public static int cyan = 2130837516;
        public static int dim = 2130837517;
        public static int panel = 2130837520;
        public static int pink = 2130837521;
        public static int text = 2130837524;
        private color() {}
    }
    public static final class style {
        public static int AppTheme = 2131361792;
        private style() {}
    }
    public static final class drawable {
        public static int ic_bg = 2130968597;
        public static int ic_launcher = 2130968598;
        public static int ic_thermo = 2130968599;
        public static int widget_bg = 2130968612;
        private drawable() {}
    }
    public static final class layout {
        public static int widget = 2131165191;
        private layout() {}
    }
    public static final class id {
        public static int w_info = 2131034187;
        public static int w_name = 2131034188;
        public static int w_root = 2131034189;
        public static int w_temp = 2131034190;
        private id() {}
    }
    public static final class raw {
        public static int fire_alarm = 2131230720;   // pik-pik -- Fire ringtone
        public static int fire_voice = 2131230721;
        private raw() {}
    }
    public static final class xml {
        public static int widget_info = 2131492864;
        private xml() {}
    }
}
