package com.samsung.android.personalpage.service;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int color_cursor=0x7f040000;
    }
    public static final class dimen {
        public static final int input_help_text_size=0x7f050000;
    }
    public static final class drawable {
        public static final int ic_setting_grid_private_mode=0x7f020000;
        public static final int private_mode_edit_text_cursor=0x7f020001;
        public static final int private_mode_textfield_selector=0x7f020002;
        public static final int private_mode_unlock_ic_pwd=0x7f020003;
        public static final int private_textfield_square=0x7f020004;
        public static final int stat_notify_private_mode=0x7f020005;
        public static final int stat_sys_private_mode=0x7f020006;
        public static final int tw_textfield_activated_mtrl_alpha=0x7f020007;
        public static final int tw_textfield_default_mtrl_alpha=0x7f020008;
    }
    public static final class id {
        public static final int backupkeySubText=0x7f080006;
        public static final int patternTitleText=0x7f080004;
        public static final int pattern_inner_layout=0x7f080001;
        public static final int pattern_inner_layout2=0x7f080003;
        public static final int pattern_layout=0x7f080000;
        public static final int patternimageButtonPW=0x7f080005;
        public static final int secretPattern=0x7f080002;
        public static final int typingverifyEditText=0x7f08000a;
        public static final int typingverifyTitleText=0x7f080009;
        public static final int typingverify_layout=0x7f080007;
        public static final int verify_inner_layout=0x7f080008;
    }
    public static final class layout {
        public static final int private_mode_pattern=0x7f030000;
        public static final int private_mode_pin=0x7f030001;
        public static final int private_mode_typingverify=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int do_not_show_again=0x7f060009;
        public static final int failed_to_mount=0x7f060012;
        public static final int failed_to_unmount=0x7f060005;
        public static final int incorrect_backup_pin=0x7f06000b;
        public static final int lockpattern_too_many_failed_confirmation_attempt_footer=0x7f06000e;
        public static final int lockpattern_too_many_failed_confirmation_attempts_footer=0x7f06000d;
        public static final int lockpattern_too_many_failed_confirmation_attempts_footer_min=0x7f06000f;
        public static final int message_settings=0x7f06000a;
        public static final int password_help_text=0x7f060007;
        public static final int password_help_text_try_again=0x7f060015;
        public static final int pattern_backuppin=0x7f06000c;
        public static final int pattern_help_text=0x7f060006;
        public static final int pattern_help_text_try_again=0x7f060013;
        public static final int personal_page=0x7f060001;
        public static final int personal_page_disclaimer_by_locktype=0x7f060008;
        public static final int personal_page_switch_off_message=0x7f060017;
        public static final int personalpage_off=0x7f060010;
        public static final int personalpage_off_move_off=0x7f060011;
        public static final int personalpage_off_not_available=0x7f060004;
        public static final int personalpage_off_vzw=0x7f060020;
        public static final int personalpage_on=0x7f060002;
        public static final int personalpage_on_available=0x7f060003;
        public static final int personalpage_on_vzw=0x7f06001f;
        public static final int pin_help_text=0x7f060016;
        public static final int pin_help_text_try_again=0x7f060014;
        public static final int private_mode_bakcupkey_bt_password_text=0x7f06002d;
        public static final int private_mode_bakcupkey_bt_pattern_text=0x7f06002c;
        public static final int private_mode_bakcupkey_bt_pin_text=0x7f06002b;
        public static final int private_mode_bakcupkey_bt_ppp_text=0x7f06002e;
        public static final int private_mode_bakcupkey_bt_text=0x7f06002a;
        public static final int private_mode_bakcupkey_subtext_pattern=0x7f060027;
        public static final int private_mode_bakcupkey_subtext_pin=0x7f060028;
        public static final int private_mode_bakcupkey_subtext_pwd=0x7f060029;
        public static final int private_mode_bakcuppwd_bt_text=0x7f06002f;
        public static final int private_mode_migration_body_text=0x7f060030;
        public static final int private_mode_migration_next_button=0x7f060031;
        public static final int private_mode_pattern_backup_pin_desc=0x7f060032;
        public static final int private_mode_pop_up_title=0x7f060022;
        public static final int private_mode_popup_btn_skip=0x7f060018;
        public static final int private_mode_popup_m2p_disclaimer=0x7f06001c;
        public static final int private_mode_popup_m2p_disclaimer_msg=0x7f06001b;
        public static final int private_mode_popup_m2p_failed_close=0x7f06001e;
        public static final int private_mode_popup_m2p_msg=0x7f060023;
        public static final int private_mode_popup_m2p_msg_apphide=0x7f060024;
        public static final int private_mode_popup_m2p_success_close=0x7f06001d;
        public static final int private_mode_popup_m2p_title=0x7f060025;
        public static final int private_mode_popup_screen_lock_msg=0x7f06001a;
        public static final int private_mode_popup_screen_lock_title=0x7f060019;
        public static final int private_mode_toast_ism2p=0x7f060021;
        public static final int stms_appgroup=0x7f060026;
    }
    public static final class style {
        public static final int EditTextTypingVerify=0x7f070004;
        public static final int PatternUnlockTheme=0x7f070008;
        public static final int PrivateModeActivityTheme=0x7f070005;
        public static final int PrivateModeActivityThemeWhite=0x7f070006;
        public static final int PrivateModeDefaultTheme=0x7f070007;
        public static final int SecurityPreferenceButton=0x7f070002;
        public static final int SecurityPreferenceButtonContainer=0x7f070001;
        public static final int Theme_Dialog=0x7f070003;
        public static final int Theme_Transparent=0x7f070000;
    }
}
