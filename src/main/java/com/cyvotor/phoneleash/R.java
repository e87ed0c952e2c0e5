package com.cyvotor.phoneleash;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f060003;
        public static final int bloody_red=0x7f060004;
        public static final int gradient_in=0x7f060005;
        public static final int gradient_in_inv=0x7f060007;
        public static final int gradient_inv=0x7f060009;
        public static final int gradient_out=0x7f060006;
        public static final int gradient_out_inv=0x7f060008;
        public static final int jakis_kolor=0x7f060001;
        public static final int lv_text_color=0x7f06000a;
        public static final int lv_text_color_comment=0x7f06000b;
        public static final int menu_text_color=0x7f06000c;
        public static final int white=0x7f060002;
        public static final int widget_conf_txt_color=0x7f060000;
    }
    public static final class dimen {
        public static final int widget_conf_padding_bottom_from_comment=0x7f070002;
        public static final int widget_conf_padding_separator=0x7f070003;
        public static final int widget_conf_txt_size=0x7f070000;
        public static final int widget_conf_txt_size_comment=0x7f070001;
    }
    public static final class drawable {
        public static final int bg_conf_9p=0x7f020000;
        public static final int gradient_bg_horizontal=0x7f020001;
        public static final int gradient_bg_pin_dialog=0x7f020002;
        public static final int gradient_bg_vertical=0x7f020003;
        public static final int gradient_bg_widget_down=0x7f020004;
        public static final int gradient_bg_widget_up=0x7f020005;
        public static final int gradient_selector=0x7f020006;
        public static final int gradient_separator=0x7f020007;
        public static final int gradient_separator_black=0x7f020008;
        public static final int gradient_separator_gray=0x7f020009;
        public static final int gradient_separator_green_hor=0x7f02000a;
        public static final int gradient_separator_green_hor_sel=0x7f02000b;
        public static final int gradient_separator_white=0x7f02000c;
        public static final int grid_view_item_bg=0x7f02000d;
        public static final int pl_icon=0x7f02000e;
        public static final int push_icon=0x7f02000f;
        public static final int widget_but_off=0x7f020010;
        public static final int widget_but_off_sel=0x7f020011;
        public static final int widget_but_on=0x7f020012;
        public static final int widget_but_on_sel=0x7f020013;
        public static final int widget_button_off=0x7f020014;
        public static final int widget_button_on=0x7f020015;
    }
    public static final class id {
        public static final int acc_sens_high=0x7f0a0013;
        public static final int acc_sens_low=0x7f0a0011;
        public static final int acc_sens_med=0x7f0a0012;
        public static final int alarm_sound_1=0x7f0a0003;
        public static final int alarm_sound_2=0x7f0a0004;
        public static final int alarm_sound_3=0x7f0a0005;
        public static final int alarm_sound_4=0x7f0a0006;
        public static final int alarm_sound_5=0x7f0a0007;
        public static final int alarm_sound_6=0x7f0a0008;
        public static final int alarm_sound_7=0x7f0a0009;
        public static final int alarm_sound_8=0x7f0a000a;
        public static final int alarm_sound_play_pause=0x7f0a0002;
        public static final int alarm_volume_seekbar=0x7f0a000c;
        public static final int alarm_volume_text=0x7f0a000b;
        public static final int imageView=0x7f0a0000;
        public static final int main_menu_more_appwall=0x7f0a0032;
        public static final int main_menu_more_gonp=0x7f0a0031;
        public static final int main_menu_more_rate=0x7f0a0030;
        public static final int password_b_0=0x7f0a0023;
        public static final int password_b_1=0x7f0a001a;
        public static final int password_b_2=0x7f0a001b;
        public static final int password_b_3=0x7f0a001c;
        public static final int password_b_4=0x7f0a001d;
        public static final int password_b_5=0x7f0a001e;
        public static final int password_b_6=0x7f0a001f;
        public static final int password_b_7=0x7f0a0020;
        public static final int password_b_8=0x7f0a0021;
        public static final int password_b_9=0x7f0a0022;
        public static final int password_b_b=0x7f0a0024;
        public static final int password_buttons=0x7f0a0016;
        public static final int password_change_confirm=0x7f0a0010;
        public static final int password_change_new=0x7f0a000f;
        public static final int password_change_old=0x7f0a000e;
        public static final int password_change_old_head=0x7f0a000d;
        public static final int password_edit=0x7f0a0017;
        public static final int password_forgot=0x7f0a0018;
        public static final int password_reset=0x7f0a0019;
        public static final int textView=0x7f0a0001;
        public static final int widget_button=0x7f0a002f;
        public static final int widget_conf_OK=0x7f0a0025;
        public static final int widget_conf_acc_sens=0x7f0a0028;
        public static final int widget_conf_alarm_sound_val=0x7f0a002e;
        public static final int widget_conf_alarm_vol_val=0x7f0a002d;
        public static final int widget_conf_delay=0x7f0a002a;
        public static final int widget_conf_disarm_pin_en=0x7f0a002b;
        public static final int widget_conf_disarm_pin_val=0x7f0a002c;
        public static final int widget_conf_sens_row_1=0x7f0a0027;
        public static final int widget_conf_sens_row_2=0x7f0a0029;
        public static final int widget_conf_trigger=0x7f0a0026;
        public static final int widget_conf_trigger_accel=0x7f0a0015;
        public static final int widget_conf_trigger_unplug=0x7f0a0014;
    }
    public static final class layout {
        public static final int airpush_notify=0x7f030000;
        public static final int alarm_sound_layout=0x7f030001;
        public static final int alarm_volume_layout=0x7f030002;
        public static final int change_password_layout=0x7f030003;
        public static final int choose_accelerometer_sens_layout=0x7f030004;
        public static final int choose_trigger_layout=0x7f030005;
        public static final int password_layout_app=0x7f030006;
        public static final int password_layout_widget=0x7f030007;
        public static final int widget_conf_layout=0x7f030008;
        public static final int widget_layout=0x7f030009;
    }
    public static final class menu {
        public static final int main_menu=0x7f090000;
    }
    public static final class raw {
        public static final int alarma=0x7f050000;
        public static final int alarmclock=0x7f050001;
        public static final int car_alarm=0x7f050002;
        public static final int horn=0x7f050003;
        public static final int loud_ring=0x7f050004;
        public static final int school_ring=0x7f050005;
        public static final int smokealarm=0x7f050006;
        public static final int telephone=0x7f050007;
    }
    public static final class string {
        public static final int app_name=0x7f080000;
        public static final int service_alarm_delay_key=0x7f080001;
        public static final int service_alarm_sound_key=0x7f080003;
        public static final int service_alarm_vol_key=0x7f080002;
        public static final int service_pin_val_key=0x7f080005;
        public static final int service_widget_off_pin_en_key=0x7f080004;
        public static final int service_widget_pics_taken_key=0x7f080006;
        public static final int settings_accelerometer_sens_key=0x7f080007;
        public static final int settings_trigger_val_key=0x7f080008;
    }
    public static final class xml {
        public static final int widget_provider=0x7f040000;
    }
}
