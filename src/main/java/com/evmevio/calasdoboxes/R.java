package com.evmevio.calasdoboxes;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int fade_in_and_out=0x7f040000;
        public static final int fade_out=0x7f040001;
        public static final int flash_trophy=0x7f040002;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int arrow_down_32x32=0x7f020000;
        public static final int arrow_left_32x32=0x7f020001;
        public static final int arrow_right_32x32=0x7f020002;
        public static final int arrow_rotate_32x32=0x7f020003;
        public static final int background=0x7f020004;
        public static final int background_old=0x7f020005;
        public static final int brick_1=0x7f020006;
        public static final int brick_2=0x7f020007;
        public static final int brick_3=0x7f020008;
        public static final int brick_4=0x7f020009;
        public static final int brick_5=0x7f02000a;
        public static final int brick_6=0x7f02000b;
        public static final int brick_7=0x7f02000c;
        public static final int calasdoboxes_icon=0x7f02000d;
        public static final int control_button=0x7f02000e;
        public static final int crying_face=0x7f02000f;
        public static final int drop=0x7f020010;
        public static final int drop_72x72=0x7f020011;
        public static final int flag=0x7f020012;
        public static final int happy_face=0x7f020013;
        public static final int happy_face_wink=0x7f020014;
        public static final int left=0x7f020015;
        public static final int left_72x72=0x7f020016;
        public static final int logo=0x7f020017;
        public static final int ok_button=0x7f020018;
        public static final int play=0x7f020019;
        public static final int play_100x100=0x7f02001a;
        public static final int play_old=0x7f02001b;
        public static final int right=0x7f02001c;
        public static final int right_72x72=0x7f02001d;
        public static final int rotate=0x7f02001e;
        public static final int rotate_72x72=0x7f02001f;
        public static final int sad_face=0x7f020020;
        public static final int trophy=0x7f020021;
    }
    public static final class id {
        public static final int about_dialog_button_ok=0x7f060000;
        public static final int ad=0x7f060007;
        public static final int ad_logo=0x7f060006;
        public static final int control_drop=0x7f060002;
        public static final int control_left=0x7f060001;
        public static final int control_right=0x7f060004;
        public static final int control_rotate=0x7f060005;
        public static final int control_start_pause=0x7f060009;
        public static final int game_view=0x7f060003;
        public static final int splash=0x7f06000a;
        public static final int splash_text=0x7f06000b;
        public static final int trophy=0x7f060008;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int app_short_name=0x7f050001;
        public static final int dialog_about_copyright=0x7f05000b;
        public static final int dialog_about_mail=0x7f05000d;
        public static final int dialog_about_rights=0x7f05000c;
        public static final int dialog_button_ok=0x7f050002;
        public static final int dialog_game_over_message_made_it_into_top_ten=0x7f050006;
        public static final int dialog_game_over_title=0x7f050005;
        public static final int dialog_high_score_message=0x7f050008;
        public static final int dialog_high_score_message_congratulation=0x7f050009;
        public static final int dialog_high_score_message_didnt_make_it=0x7f05000a;
        public static final int dialog_high_score_title=0x7f050007;
        public static final int menu_about=0x7f050004;
        public static final int menu_high_score=0x7f050003;
    }
}
