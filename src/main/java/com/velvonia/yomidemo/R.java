package com.velvonia.yomidemo;

public final class R {

   private R() {}

   public static final class color {

      public static int black = 2131034145;
      public static int ic_launcher_background = 2131034208;
      public static int purple_200 = 2131035044;
      public static int purple_500 = 2131035045;
      public static int purple_700 = 2131035046;
      public static int teal_200 = 2131035059;
      public static int teal_700 = 2131035060;
      public static int white = 2131035063;

      private color() {}
   }

   public static final class drawable {

      public static int bg_login_badge = 2131165306;
      public static int bg_login_field = 2131165307;
      public static int bg_login_field_focused = 2131165308;
      public static int bg_login_page = 2131165309;
      public static int bg_login_primary_button = 2131165310;
      public static int bg_login_settings_button = 2131165311;
      public static int game_page_background = 2131165325;
      public static int ic_banner_play_arrow = 2131165327;
      public static int ic_banner_volume_off = 2131165328;
      public static int ic_banner_volume_on = 2131165329;
      public static int ic_home_profile = 2131165340;
      public static int ic_home_search = 2131165341;
      public static int ic_launcher_background = 2131165343;
      public static int ic_launcher_foreground = 2131165344;
      public static int ic_login_eye = 2131165345;
      public static int ic_login_settings = 2131165346;
      public static int ic_my_activity = 2131165355;
      public static int ic_my_back = 2131165356;
      public static int ic_my_chevron = 2131165357;
      public static int ic_my_copy = 2131165358;
      public static int ic_my_logout = 2131165359;
      public static int ic_my_profile = 2131165360;
      public static int ic_my_refresh = 2131165361;
      public static int ic_purchase_coin = 2131165362;
      public static int ic_search_filter_arrow = 2131165364;
      public static int icon = 2131165365;
      public static int splash = 2131165439;
      public static int yomi_logo = 2131165443;

      private drawable() {}
   }

   public static final class id {

      public static int login_account = 2131230966;
      public static int login_account_container = 2131230967;
      public static int login_account_prefix = 2131230968;
      public static int login_button = 2131230969;
      public static int login_hint = 2131230970;
      public static int login_logo = 2131230971;
      public static int login_password = 2131230972;
      public static int login_password_container = 2131230973;
      public static int login_password_eye = 2131230974;
      public static int login_password_prefix = 2131230975;
      public static int login_root = 2131230976;
      public static int login_settings_button = 2131230977;
      public static int login_splash = 2131230978;

      private id() {}
   }

   public static final class layout {

      public static int activity_login = 2131427356;

      private layout() {}
   }

   public static final class mipmap {

      public static int app_icon = 2131558400;
      public static int app_icon_round = 2131558401;
      public static int ic_launcher = 2131558402;
      public static int ic_launcher_foreground = 2131558403;
      public static int ic_launcher_round = 2131558404;

      private mipmap() {}
   }

   public static final class string {

      public static int activity_close = 2131689499;
      public static int activity_dont_show_again = 2131689500;
      public static int activity_ended = 2131689501;
      public static int activity_game_unavailable = 2131689502;
      public static int activity_learn_more = 2131689503;
      public static int activity_load_failed = 2131689504;
      public static int activity_retry = 2131689505;
      public static int activity_unread = 2131689506;
      public static int app_name = 2131689508;

      private string() {}
   }

   public static final class style {

      public static int Theme_YomiDemo = 2131755704;

      private style() {}
   }

   public static final class xml {

      public static int backup_rules = 2131886080;
      public static int data_extraction_rules = 2131886081;
      public static int file_paths = 2131886082;
      public static int network_security_config = 2131886087;

      private xml() {}
   }
}
