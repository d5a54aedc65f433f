package com.google.android.gms.vision;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int buttonSize = 2130968681;
        public static final int circleCrop = 2130968725;
        public static final int colorScheme = 2130968753;
        public static final int imageAspectRatio = 2130968881;
        public static final int imageAspectRatioAdjust = 2130968882;
        public static final int scopeUris = 2130969096;
    }

    public static final class color {
        private color() {
        }

        public static final int common_google_signin_btn_text_dark = 2131099708;
        public static final int common_google_signin_btn_text_dark_default = 2131099709;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099710;
        public static final int common_google_signin_btn_text_dark_focused = 2131099711;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099712;
        public static final int common_google_signin_btn_text_light = 2131099713;
        public static final int common_google_signin_btn_text_light_default = 2131099714;
        public static final int common_google_signin_btn_text_light_disabled = 2131099715;
        public static final int common_google_signin_btn_text_light_focused = 2131099716;
        public static final int common_google_signin_btn_text_light_pressed = 2131099717;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int common_full_open_on_phone = 2131230823;
        public static final int common_google_signin_btn_icon_dark = 2131230824;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230825;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230826;
        public static final int common_google_signin_btn_icon_light = 2131230829;
        public static final int common_google_signin_btn_icon_light_focused = 2131230830;
        public static final int common_google_signin_btn_icon_light_normal = 2131230831;
        public static final int common_google_signin_btn_text_dark = 2131230833;
        public static final int common_google_signin_btn_text_dark_focused = 2131230834;
        public static final int common_google_signin_btn_text_dark_normal = 2131230835;
        public static final int common_google_signin_btn_text_light = 2131230838;
        public static final int common_google_signin_btn_text_light_focused = 2131230839;
        public static final int common_google_signin_btn_text_light_normal = 2131230840;
    }

    public static final class id {
        private id() {
        }

        public static final int adjust_height = 2131361819;
        public static final int adjust_width = 2131361820;
        public static final int auto = 2131361830;
        public static final int dark = 2131361913;
        public static final int icon_only = 2131361978;
        public static final int light = 2131362033;
        public static final int none = 2131362075;
        public static final int normal = 2131362076;
        public static final int standard = 2131362182;
        public static final int wide = 2131362258;
        public static final int wrap_content = 2131362261;
    }

    public static final class integer {
        private integer() {
        }

        public static final int google_play_services_version = 2131427336;
    }

    public static final class string {
        private string() {
        }

        public static final int common_google_play_services_enable_button = 2131755060;
        public static final int common_google_play_services_enable_text = 2131755061;
        public static final int common_google_play_services_enable_title = 2131755062;
        public static final int common_google_play_services_install_button = 2131755063;
        public static final int common_google_play_services_install_title = 2131755065;
        public static final int common_google_play_services_notification_ticker = 2131755067;
        public static final int common_google_play_services_unknown_issue = 2131755068;
        public static final int common_google_play_services_unsupported_text = 2131755069;
        public static final int common_google_play_services_update_button = 2131755070;
        public static final int common_google_play_services_update_text = 2131755071;
        public static final int common_google_play_services_update_title = 2131755072;
        public static final int common_google_play_services_updating_text = 2131755073;
        public static final int common_google_play_services_wear_update_text = 2131755074;
        public static final int common_open_on_phone = 2131755075;
        public static final int common_signin_button_text = 2131755076;
        public static final int common_signin_button_text_long = 2131755077;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] LoadingImageView = {2130968725, 2130968881, 2130968882};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
        public static final int[] SignInButton = {2130968681, 2130968753, 2130969096};
    }
}
