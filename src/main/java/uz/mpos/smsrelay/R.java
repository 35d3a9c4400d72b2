package uz.mpos.smsrelay;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f0f001f;
        public static int app_subtitle = 0x7f0f0020;
        public static int btn_start = 0x7f0f002c;
        public static int btn_stop = 0x7f0f002d;
        public static int label_sim_number = 0x7f0f0054;
        public static int label_server = 0x7f0f0052;
        public static int label_device_token = 0x7f0f0051;
        public static int label_autostart = 0x7f0f004f;
        public static int label_sim_for_sending = 0x7f0f0053;
        public static int label_default_sim = 0x7f0f0050;
        public static int registration_hint = 0x7f0f00c3;
        public static int status_running = 0x7f0f00d0;
        public static int status_stopped = 0x7f0f00d2;
        public static int toast_fill_server_and_token = 0x7f0f00d6;
        public static int toast_permissions_denied = 0x7f0f00d9;
        public static int notification_channel_name = 0x7f0f00bc;
        public static int action_cancel = 0x7f0f001b;
        public static int action_send = 0x7f0f001c;
        public static int status_sent = 0x7f0f00d1;
        public static int status_failed = 0x7f0f00ce;
        public static int status_queued = 0x7f0f00cf;
        public static int status_delivered = 0x7f0f00cd;
        public static int history_empty = 0x7f0f004b;
        public static int nav_main = 0x7f0f00b9;
        public static int nav_messages = 0x7f0f00ba;
        public static int btn_test_sms = 0x7f0f002f;
        public static int btn_test_connection = 0x7f0f002e;
        public static int dialog_test_sms_title = 0x7f0f0042;
        public static int dialog_test_sms_message = 0x7f0f0041;
        public static int test_sms_body = 0x7f0f00d3;
        public static int toast_test_sms_sent = 0x7f0f00dd;
        public static int toast_test_sms_queued = 0x7f0f00dc;
        public static int toast_send_error = 0x7f0f00da;
        public static int otp_sms_body = 0x7f0f00bd;
        public static int toast_connection_success = 0x7f0f00d5;
        public static int toast_connect_failed = 0x7f0f00d4;
        public static int dialog_confirm_title = 0x7f0f0040;
        public static int dialog_confirm_self_sms = 0x7f0f003f;
        public static int action_yes = 0x7f0f001d;
        public static int detecting_sim_number = 0x7f0f003e;
        public static int toast_no_sim_number = 0x7f0f00d8;
        public static int sending_code = 0x7f0f00c9;
        public static int code_sent_to = 0x7f0f003d;
        public static int enter_6_digit_code = 0x7f0f0043;
        public static int btn_confirm = 0x7f0f0028;
        public static int checking = 0x7f0f003b;
        public static int invalid_code = 0x7f0f004d;
        public static int btn_resend_code = 0x7f0f002b;
        public static int hint_confirmation_code = 0x7f0f004a;
        public static int btn_enter_token_manually = 0x7f0f0029;
        public static int toast_token_copied = 0x7f0f00de;
        public static int no_number_detected = 0x7f0f00bb;
        public static int btn_register = 0x7f0f002a;
        public static int cd_copy_token = 0x7f0f0037;
        public static int section_diagnostics = 0x7f0f00c8;
        public static int toast_invalid_token = 0x7f0f00d7;
        public static int toast_server_error = 0x7f0f00db;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 0x7f07009a;
        public static int ic_message = 0x7f07009e;
        public static int ic_home = 0x7f070098;
        public static int ic_copy = 0x7f070097;
        public static int bg_input_outline = 0x7f07007d;
        public static int bg_status_pill = 0x7f07007f;
        public static int bg_status_pill_success = 0x7f070080;
        public static int bg_status_dot = 0x7f07007e;
        public static int bg_badge_sent = 0x7f07007c;
        public static int bg_badge_queued = 0x7f07007b;
        public static int bg_badge_delivered = 0x7f070079;
        public static int bg_badge_failed = 0x7f07007a;
    }

    public static final class color {
        private color() {
        }

        public static int brand_primary = 0x7f050026;
        public static int brand_primary_dark = 0x7f050027;
        public static int brand_primary_light = 0x7f050028;
        public static int brand_success = 0x7f050029;
        public static int brand_success_dark = 0x7f05002a;
        public static int brand_danger = 0x7f050022;
        public static int brand_danger_dark = 0x7f050023;
        public static int brand_info = 0x7f050024;
        public static int brand_info_dark = 0x7f050025;
        public static int bg_screen = 0x7f050021;
        public static int surface_card = 0x7f050308;
        public static int text_primary = 0x7f050310;
        public static int text_secondary = 0x7f050311;
        public static int text_on_brand = 0x7f05030f;
        public static int divider = 0x7f050063;
    }

    public static final class id {
        private id() {
        }

        public static int statusDot = 0x7f0801c1;
        public static int autoStartSwitch = 0x7f080057;
        public static int serverUrlDropdown = 0x7f08019b;
        public static int deviceTokenInput = 0x7f080098;
        public static int deviceTokenInputLayout = 0x7f080099;
        public static int simDropdown = 0x7f0801a3;
        public static int testSmsButton = 0x7f0801d6;
        public static int testConnectionButton = 0x7f0801d5;
        public static int startStopButton = 0x7f0801bc;
        public static int historyList = 0x7f0800d9;
        public static int historyEmptyText = 0x7f0800d8;
        public static int bottomNav = 0x7f08005f;
        public static int nav_main = 0x7f080139;
        public static int nav_messages = 0x7f08013a;
        public static int itemToNumber = 0x7f0800ef;
        public static int itemBody = 0x7f0800ec;
        public static int itemDate = 0x7f0800ed;
        public static int itemStatus = 0x7f0800ee;
        public static int simNumberSpinner = 0x7f0801a4;
        public static int registerButton = 0x7f080178;
        public static int noNumberGroup = 0x7f080145;
        public static int sentToText = 0x7f08019a;
        public static int otpInput = 0x7f08015f;
        public static int resendButton = 0x7f08017b;
        public static int verifyButton = 0x7f0801ff;
        public static int readyGroup = 0x7f080176;
        public static int detectingText = 0x7f080097;
        public static int verifyGroup = 0x7f080200;
        public static int registrationStatusText = 0x7f080179;
        public static int settingsScreen = 0x7f08019c;
        public static int historyScreen = 0x7f0800da;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 0x7f0b001c;
        public static int activity_registration = 0x7f0b001d;
        public static int item_history = 0x7f0b0030;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_SmsRelay = 0x7f10027b;
        public static int Card_SmsRelay = 0x7f100122;
        public static int Button_Primary = 0x7f100120;
        public static int Button_Outline = 0x7f10011f;
        public static int Button_Text = 0x7f100121;
        public static int SectionLabel = 0x7f100159;
        public static int TextInput_Outline = 0x7f100211;
        public static int TextInput_Dropdown = 0x7f100210;
    }

    public static final class menu {
        private menu() {
        }

        public static int bottom_nav_menu = 0x7f0d0000;
    }
}
