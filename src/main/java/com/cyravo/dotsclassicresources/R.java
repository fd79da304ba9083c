package com.cyravo.dotsclassicresources;

public final class R {
    public static final class string {
        public static final int com_appboy_api_key = 2131034127;
        public static final int com_appboy_feed_listener_callback_method_name = 2131034128;
        public static final int com_appboy_feed_listener_game_object_name = 2131034129;
        public static final int com_appboy_inapp_listener_callback_method_name = 2131034130;
        public static final int com_appboy_inapp_listener_game_object_name = 2131034131;
        public static final int com_appboy_push_gcm_sender_id = 2131034132;
        public static final int com_appboy_sdk_flavor = 2131034133;
    }

    public static final class bool {
        public static final int com_appboy_handle_push_deep_links_automatically = 2131230720;
        public static final int com_appboy_inapp_show_inapp_messages_automatically = 2131230721;
        public static final int com_appboy_push_adm_messaging_registration_enabled = 2131230722;
        public static final int com_appboy_push_gcm_messaging_registration_enabled = 2131230723;
    }

    public static final class integer {
        public static final int com_appboy_default_notification_accent_color = 2131361792;
    }

    public static final class drawable {
        public static final int com_appboy_push_large_notification_icon = 2130837525;
        public static final int com_appboy_push_small_notification_icon = 2130837526;
        public static final int dots_classic_notification_48 = 2130837520;
        public static final int dots_classic_notification_96 = 2130837521;
    }
}
