package ru.gk.commoncomponents;

public final class R {
    public static final class attr {
        public static final int bounded_height = 2130968644;
        public static final int bounded_width = 2130968645;
        public static final int coordinatorLayoutStyle = 2130968731;
        public static final int font = 2130968774;
        public static final int fontProviderAuthority = 2130968776;
        public static final int fontProviderCerts = 2130968777;
        public static final int fontProviderFetchStrategy = 2130968778;
        public static final int fontProviderFetchTimeout = 2130968779;
        public static final int fontProviderPackage = 2130968780;
        public static final int fontProviderQuery = 2130968781;
        public static final int fontStyle = 2130968782;
        public static final int fontWeight = 2130968783;
        public static final int keylines = 2130968812;
        public static final int layout_anchor = 2130968819;
        public static final int layout_anchorGravity = 2130968820;
        public static final int layout_behavior = 2130968821;
        public static final int layout_dodgeInsetEdges = 2130968865;
        public static final int layout_insetEdge = 2130968874;
        public static final int layout_keyline = 2130968875;
        public static final int statusBarBackground = 2130968978;
        public static final int typeface = 2130969080;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }
    public static final class color {
        public static final int ic_launcher_background = 2131099773;
        public static final int notification_action_color_filter = 2131099848;
        public static final int notification_icon_bg_color = 2131099849;
        public static final int notification_material_background_media_default_color = 2131099850;
        public static final int primary_text_default_material_dark = 2131099856;
        public static final int ripple_material_light = 2131099864;
        public static final int secondary_text_default_material_dark = 2131099865;
        public static final int secondary_text_default_material_light = 2131099866;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165295;
        public static final int compat_button_inset_vertical_material = 2131165296;
        public static final int compat_button_padding_horizontal_material = 2131165297;
        public static final int compat_button_padding_vertical_material = 2131165298;
        public static final int compat_control_corner_material = 2131165299;
        public static final int notification_action_icon_size = 2131165483;
        public static final int notification_action_text_size = 2131165484;
        public static final int notification_big_circle_margin = 2131165485;
        public static final int notification_content_margin_start = 2131165486;
        public static final int notification_large_icon_height = 2131165487;
        public static final int notification_large_icon_width = 2131165488;
        public static final int notification_main_column_padding_top = 2131165489;
        public static final int notification_media_narrow_margin = 2131165490;
        public static final int notification_right_icon_size = 2131165491;
        public static final int notification_right_side_padding_top = 2131165492;
        public static final int notification_small_icon_background_padding = 2131165493;
        public static final int notification_small_icon_size_as_large = 2131165494;
        public static final int notification_subtext_size = 2131165495;
        public static final int notification_top_pad = 2131165496;
        public static final int notification_top_pad_large_text = 2131165497;
    }
    public static final class drawable {
        public static final int notification_action_background = 2131231175;
        public static final int notification_bg = 2131231176;
        public static final int notification_bg_low = 2131231177;
        public static final int notification_bg_low_normal = 2131231178;
        public static final int notification_bg_low_pressed = 2131231179;
        public static final int notification_bg_normal = 2131231180;
        public static final int notification_bg_normal_pressed = 2131231181;
        public static final int notification_icon_background = 2131231182;
        public static final int notification_template_icon_bg = 2131231183;
        public static final int notification_template_icon_low_bg = 2131231184;
        public static final int notification_tile_bg = 2131231185;
        public static final int notify_panel_notification_icon_bg = 2131231186;
    }
    public static final class id {
        public static final int action0 = 2131296265;
        public static final int action_container = 2131296275;
        public static final int action_divider = 2131296278;
        public static final int action_image = 2131296281;
        public static final int action_text = 2131296293;
        public static final int actions = 2131296295;
        public static final int async = 2131296310;
        public static final int blocking = 2131296332;
        public static final int bottom = 2131296336;
        public static final int cancel_action = 2131296401;
        public static final int chronometer = 2131296416;
        public static final int end = 2131296501;
        public static final int end_padder = 2131296502;
        public static final int forever = 2131296542;
        public static final int icon = 2131296578;
        public static final int icon_group = 2131296579;
        public static final int info = 2131296586;
        public static final int italic = 2131296591;
        public static final int left = 2131296612;
        public static final int line1 = 2131296614;
        public static final int line3 = 2131296615;
        public static final int media_actions = 2131296704;
        public static final int none = 2131296730;
        public static final int normal = 2131296731;
        public static final int notification_background = 2131296732;
        public static final int notification_main_column = 2131296733;
        public static final int notification_main_column_container = 2131296734;
        public static final int right = 2131296790;
        public static final int right_icon = 2131296791;
        public static final int right_side = 2131296792;
        public static final int spinner = 2131296835;
        public static final int start = 2131296849;
        public static final int status_bar_latest_event_content = 2131296852;
        public static final int tag_transition_group = 2131296872;
        public static final int text = 2131296878;
        public static final int text2 = 2131296879;
        public static final int text_after = 2131296883;
        public static final int text_before = 2131296884;
        public static final int text_default = 2131296885;
        public static final int text_fixed = 2131296886;
        public static final int time = 2131296912;
        public static final int title = 2131296915;
        public static final int top = 2131296921;
    }
    public static final class integer {
        public static final int cancel_button_image_alpha = 2131361797;
        public static final int status_bar_notification_info_maxnum = 2131361806;
    }
    public static final class layout {
        public static final int main = 2131427519;
        public static final int notification_action = 2131427544;
        public static final int notification_action_tombstone = 2131427545;
        public static final int notification_media_action = 2131427546;
        public static final int notification_media_cancel_action = 2131427547;
        public static final int notification_template_big_media = 2131427548;
        public static final int notification_template_big_media_custom = 2131427549;
        public static final int notification_template_big_media_narrow = 2131427550;
        public static final int notification_template_big_media_narrow_custom = 2131427551;
        public static final int notification_template_custom_big = 2131427552;
        public static final int notification_template_icon_group = 2131427553;
        public static final int notification_template_lines_media = 2131427554;
        public static final int notification_template_media = 2131427555;
        public static final int notification_template_media_custom = 2131427556;
        public static final int notification_template_part_chronometer = 2131427557;
        public static final int notification_template_part_time = 2131427558;
    }
    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_foreground = 2131558401;
        public static final int ic_launcher_round = 2131558402;
    }
    public static final class plurals {
        public static final int parrot_count = 2131623950;
    }
    public static final class string {
        public static final int after = 2131755055;
        public static final int app_name = 2131755057;
        public static final int before = 2131755074;
        public static final int select_language = 2131755536;
        public static final int status_bar_notification_info_overflow = 2131755553;
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131820829;
        public static final int TextAppearance_Compat_Notification_Info = 2131820830;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131820831;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820832;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131820833;
        public static final int TextAppearance_Compat_Notification_Media = 2131820834;
        public static final int TextAppearance_Compat_Notification_Time = 2131820835;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131820836;
        public static final int TextAppearance_Compat_Notification_Title = 2131820837;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131820838;
        public static final int Widget_Compat_NotificationActionContainer = 2131820959;
        public static final int Widget_Compat_NotificationActionText = 2131820960;
        public static final int Widget_Support_CoordinatorLayout = 2131820973;
    }
    public static final class styleable {
        public static final int[] BoundedView = { 2130968644, 2130968645 };
        public static final int BoundedView_bounded_height = 0;
        public static final int BoundedView_bounded_width = 1;
        public static final int[] CoordinatorLayout = { 2130968812, 2130968978 };
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout_Layout = { 16842931, 2130968819, 2130968820, 2130968821, 2130968865, 2130968874, 2130968875 };
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int[] FontFamily = { 2130968776, 2130968777, 2130968778, 2130968779, 2130968780, 2130968781 };
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130968774, 2130968782, 2130968783 };
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 3;
        public static final int FontFamilyFont_fontStyle = 4;
        public static final int FontFamilyFont_fontWeight = 5;
        public static final int[] TypefacedTextView = { 2130969080 };
        public static final int TypefacedTextView_typeface = 0;
    }
}
