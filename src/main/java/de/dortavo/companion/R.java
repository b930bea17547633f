package de.dortavo.companion;

public final class R {
  private R() {}

  public static final class color {
    public static int brand_surface = 2131099682;

    public static int system_bar_dark = 2131100432;

    public static int widget_accent = 2131100435;

    public static int widget_background = 2131100436;

    public static int widget_text_primary = 2131100437;

    public static int widget_text_secondary = 2131100438;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131230887;

    public static int ic_launcher_foreground = 2131230888;

    public static int ic_launcher_monochrome = 2131230889;

    public static int ic_notification_small = 2131230897;

    public static int ic_shortcut_calendar = 2131230899;

    public static int ic_shortcut_home = 2131230900;

    public static int ic_shortcut_requests = 2131230901;

    public static int widget_background = 2131230978;

    private drawable() {}
  }

  public static final class id {
    public static int backButton = 2131296339;

    public static int errorView = 2131296416;

    public static int lockOverlay = 2131296480;

    public static int offlineCacheText = 2131296555;

    public static int progressBar = 2131296588;

    public static int retryButton = 2131296595;

    public static int rootContainer = 2131296601;

    public static int webView = 2131296720;

    public static int widgetDate = 2131296722;

    public static int widgetDetails = 2131296723;

    public static int widgetLabel = 2131296724;

    public static int widgetRoot = 2131296725;

    public static int widgetTitle = 2131296726;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131492892;

    public static int widget_next_appointment = 2131492973;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;

    private mipmap() {}
  }

  public static final class string {
    public static int app_author = 2131820572;

    public static int app_name = 2131820573;

    public static int app_version_label = 2131820574;

    public static int back = 2131820576;

    public static int biometric_cancelled = 2131820577;

    public static int biometric_disabled = 2131820578;

    public static int biometric_enable_prompt_subtitle = 2131820579;

    public static int biometric_enable_prompt_title = 2131820580;

    public static int biometric_enabled = 2131820581;

    public static int biometric_locked_body = 2131820582;

    public static int biometric_locked_title = 2131820583;

    public static int biometric_unavailable_generic = 2131820584;

    public static int biometric_unavailable_hw = 2131820585;

    public static int biometric_unavailable_no_hardware = 2131820586;

    public static int biometric_unavailable_none_enrolled = 2131820587;

    public static int biometric_unlock_prompt_subtitle = 2131820588;

    public static int biometric_unlock_prompt_title = 2131820589;

    public static int cancel = 2131820603;

    public static int error_body = 2131820629;

    public static int error_title = 2131820631;

    public static int gcm_defaultSenderId = 2131820643;

    public static int google_api_key = 2131820647;

    public static int google_app_id = 2131820648;

    public static int google_crash_reporting_api_key = 2131820649;

    public static int google_storage_bucket = 2131820650;

    public static int notification_action_open = 2131820754;

    public static int notification_action_remind_later = 2131820755;

    public static int notification_action_view_appointment = 2131820756;

    public static int notification_action_view_change = 2131820757;

    public static int notification_action_view_request = 2131820758;

    public static int notification_reminder_title = 2131820759;

    public static int offline_cache_saved_at = 2131820760;

    public static int offline_unavailable_body = 2131820761;

    public static int offline_unavailable_title = 2131820762;

    public static int offline_write_blocked = 2131820763;

    public static int offline_write_title = 2131820764;

    public static int project_id = 2131820770;

    public static int push_channel_description = 2131820771;

    public static int push_channel_id = 2131820772;

    public static int push_channel_name = 2131820773;

    public static int retry = 2131820774;

    public static int shortcut_calendar_long = 2131820779;

    public static int shortcut_calendar_short = 2131820780;

    public static int shortcut_home_long = 2131820781;

    public static int shortcut_home_short = 2131820782;

    public static int shortcut_next_appointment_long = 2131820783;

    public static int shortcut_next_appointment_long_with_date = 2131820784;

    public static int shortcut_next_appointment_short = 2131820785;

    public static int shortcut_requests_long = 2131820786;

    public static int shortcut_requests_short = 2131820787;

    public static int widget_description = 2131820791;

    public static int widget_empty = 2131820792;

    public static int widget_empty_hint = 2131820793;

    public static int widget_open_app = 2131820794;

    public static int widget_open_app_hint = 2131820795;

    public static int widget_tap_hint = 2131820796;

    public static int widget_title = 2131820797;

    private string() {}
  }

  public static final class style {
    public static int Theme_DortavoCompanion = 2131886708;

    private style() {}
  }

  public static final class xml {
    public static int next_appointment_widget = 2132017152;

    public static int shortcuts = 2132017153;

    private xml() {}
  }
}
