package com.example.okoamkenya;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_broken_image = 2131165292;
        public static int ic_google_logo = 2131165299;
        public static int ic_launcher_background = 2131165300;
        public static int ic_launcher_foreground = 2131165301;
        public static int ic_placeholder = 2131165302;
        public static int ic_add = 2131165303;
        public static int ic_arrow_back = 2131165304;
        public static int ic_cancel = 2131165305;
        public static int ic_info = 2131165306;
        public static int ic_task_alt = 2131165307;
        public static int ic_warning = 2131165308;
    }

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int purple_200 = 2131034199;
        public static int purple_500 = 2131034200;
        public static int purple_700 = 2131034201;
        public static int teal_200 = 2131034214;
        public static int teal_700 = 2131034215;
        public static int white = 2131034220;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int code_sent = 2131558439;
        public static int edit_profile = 2131558461;
        public static int email_verification = 2131558462;
        public static int enter_code = 2131558463;
        public static int home_dashboard = 2131558464;
        public static int home_loans = 2131558465;
        public static int home_login = 2131558466;
        public static int home_products = 2131558467;
        public static int home_profile = 2131558468;
        public static int home_register = 2131558469;
        public static int home_splash = 2131558470;
        public static int invalid_code = 2131558473;
        public static int resend_code = 2131558535;
        public static int skip_verification = 2131558538;
        public static int verification_success = 2131558549;
        public static int verify_button = 2131558550;
        public static int verify_email_message = 2131558551;
        public static int verify_email_title = 2131558552;
        public static int open_external = 2131558553;
        public static int share = 2131558554;
        public static int app_version = 2131558555;
    }

    public static final class style {
        private style() {}
        public static int Theme_OkoaMkenya = 2131624206;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int file_paths = 2131755010;
        public static int network_security_config = 2131755011;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }
}
