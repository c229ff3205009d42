package com.g5e.pgpl;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int com_facebook_auxiliary_view_position = 2130903138;
    public static int com_facebook_foreground_color = 2130903139;
    public static int com_facebook_horizontal_alignment = 2130903140;
    public static int com_facebook_object_id = 2130903141;
    public static int com_facebook_object_type = 2130903142;
    public static int com_facebook_style = 2130903143;
  }

  public static final class color {
    private color() {}

    public static int com_facebook_blue = 2131034164;
    public static int com_facebook_button_background_color = 2131034165;
    public static int com_facebook_button_background_color_disabled = 2131034166;
    public static int com_facebook_button_background_color_pressed = 2131034167;
    public static int com_facebook_button_send_background_color = 2131034168;
    public static int com_facebook_button_send_background_color_pressed = 2131034169;
    public static int com_facebook_button_text_color = 2131034170;
    public static int com_facebook_device_auth_text = 2131034171;
    public static int com_facebook_likeboxcountview_border_color = 2131034172;
    public static int com_facebook_likeboxcountview_text_color = 2131034173;
    public static int com_facebook_likeview_text_color = 2131034174;
    public static int com_facebook_messenger_blue = 2131034175;
    public static int com_facebook_primary_button_disabled_text_color = 2131034176;
    public static int com_facebook_primary_button_pressed_text_color = 2131034177;
    public static int com_facebook_primary_button_text_color = 2131034178;
    public static int com_facebook_send_button_text_color = 2131034179;
    public static int com_smart_login_code = 2131034180;
  }

  public static final class dimen {
    private dimen() {}

    public static int com_facebook_auth_dialog_corner_radius = 2131099734;
    public static int com_facebook_auth_dialog_corner_radius_oversized = 2131099735;
    public static int com_facebook_button_corner_radius = 2131099736;
    public static int com_facebook_likeboxcountview_border_radius = 2131099737;
    public static int com_facebook_likeboxcountview_border_width = 2131099738;
    public static int com_facebook_likeboxcountview_caret_height = 2131099739;
    public static int com_facebook_likeboxcountview_caret_width = 2131099740;
    public static int com_facebook_likeboxcountview_text_padding = 2131099741;
    public static int com_facebook_likeboxcountview_text_size = 2131099742;
    public static int com_facebook_likeview_edge_padding = 2131099743;
    public static int com_facebook_likeview_internal_padding = 2131099744;
    public static int com_facebook_likeview_text_size = 2131099745;
  }

  public static final class drawable {
    private drawable() {}

    public static int com_facebook_auth_dialog_background = 2131165299;
    public static int com_facebook_auth_dialog_cancel_background = 2131165300;
    public static int com_facebook_auth_dialog_header_background = 2131165301;
    public static int com_facebook_button_background = 2131165302;
    public static int com_facebook_button_icon = 2131165303;
    public static int com_facebook_button_like_background = 2131165304;
    public static int com_facebook_button_like_icon_selected = 2131165305;
    public static int com_facebook_button_send_background = 2131165306;
    public static int com_facebook_button_send_icon_blue = 2131165307;
    public static int com_facebook_button_send_icon_white = 2131165308;
    public static int com_facebook_close = 2131165309;
    public static int com_facebook_favicon_blue = 2131165310;
    public static int com_facebook_send_button_icon = 2131165311;
  }

  public static final class id {
    private id() {}

    public static int bottom = 2131230790;
    public static int box_count = 2131230791;
    public static int button = 2131230804;
    public static int cancel_button = 2131230807;
    public static int center = 2131230808;
    public static int com_facebook_device_auth_instructions = 2131230817;
    public static int com_facebook_fragment_container = 2131230818;
    public static int com_facebook_login_fragment_progress_bar = 2131230819;
    public static int com_facebook_smart_instructions_0 = 2131230820;
    public static int com_facebook_smart_instructions_or = 2131230821;
    public static int confirmation_code = 2131230822;
    public static int inline = 2131230873;
    public static int left = 2131230887;
    public static int open_graph = 2131230911;
    public static int page = 2131230912;
    public static int progress_bar = 2131230915;
    public static int right = 2131230921;
    public static int standard = 2131230956;
    public static int top = 2131230984;
    public static int unknown = 2131231028;
  }

  public static final class layout {
    private layout() {}

    public static int com_facebook_activity_layout = 2131427360;
    public static int com_facebook_device_auth_dialog_fragment = 2131427361;
    public static int com_facebook_login_fragment = 2131427362;
    public static int com_facebook_smart_device_dialog_fragment = 2131427363;
  }

  public static final class string {
    private string() {}

    public static int com_facebook_device_auth_instructions = 2131623973;
    public static int com_facebook_image_download_unknown_error = 2131623974;
    public static int com_facebook_internet_permission_error_message = 2131623975;
    public static int com_facebook_internet_permission_error_title = 2131623976;
    public static int com_facebook_like_button_liked = 2131623977;
    public static int com_facebook_like_button_not_liked = 2131623978;
    public static int com_facebook_loading = 2131623979;
    public static int com_facebook_loginview_cancel_action = 2131623980;
    public static int com_facebook_loginview_log_in_button = 2131623981;
    public static int com_facebook_loginview_log_in_button_continue = 2131623982;
    public static int com_facebook_loginview_log_in_button_long = 2131623983;
    public static int com_facebook_loginview_log_out_action = 2131623984;
    public static int com_facebook_loginview_log_out_button = 2131623985;
    public static int com_facebook_loginview_logged_in_as = 2131623986;
    public static int com_facebook_loginview_logged_in_using_facebook = 2131623987;
    public static int com_facebook_send_button_text = 2131623988;
    public static int com_facebook_share_button_text = 2131623989;
    public static int com_facebook_smart_device_instructions = 2131623990;
    public static int com_facebook_smart_device_instructions_or = 2131623991;
    public static int com_facebook_smart_login_confirmation_cancel = 2131623992;
    public static int com_facebook_smart_login_confirmation_continue_as = 2131623993;
    public static int com_facebook_smart_login_confirmation_title = 2131623994;
    public static int com_facebook_tooltip_default = 2131623995;
    public static int com_g5e_pgpl_asset_statements = 2131623996;
  }

  public static final class style {
    private style() {}

    public static int com_facebook_activity_theme = 2131689838;
    public static int com_facebook_auth_dialog = 2131689839;
    public static int com_facebook_auth_dialog_instructions_textview = 2131689840;
    public static int com_facebook_button = 2131689841;
    public static int com_facebook_button_like = 2131689842;
    public static int com_facebook_button_send = 2131689843;
    public static int com_facebook_button_share = 2131689844;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] com_facebook_like_view = { 2130903138, 2130903139, 2130903140, 2130903141, 2130903142, 2130903143 };
    public static int com_facebook_like_view_com_facebook_auxiliary_view_position = 0;
    public static int com_facebook_like_view_com_facebook_foreground_color = 1;
    public static int com_facebook_like_view_com_facebook_horizontal_alignment = 2;
    public static int com_facebook_like_view_com_facebook_object_id = 3;
    public static int com_facebook_like_view_com_facebook_object_type = 4;
    public static int com_facebook_like_view_com_facebook_style = 5;
  }
}
