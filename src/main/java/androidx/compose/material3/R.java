package androidx.compose.material3;

@SuppressWarnings("MissingR8UsageValidation")
public final class R {
  private R() {}

  public static final class integer {
    @SuppressWarnings("ConstantValue")
    public static int m3c_window_layout_in_display_cutout_mode = 2131099648;

    private integer() {}
  }

  public static final class string {
    @SuppressWarnings("ConstantValue")
    public static int m3c_bottom_sheet_collapse_description = 2131296275;

    @SuppressWarnings("ConstantValue")
    public static int m3c_bottom_sheet_dismiss_description = 2131296276;

    @SuppressWarnings("ConstantValue")
    public static int m3c_bottom_sheet_drag_handle_description = 2131296277;

    @SuppressWarnings("ConstantValue")
    public static int m3c_bottom_sheet_expand_description = 2131296278;

    @SuppressWarnings("ConstantValue")
    public static int m3c_bottom_sheet_pane_title = 2131296279;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_input_headline = 2131296280;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_input_headline_description = 2131296281;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_input_invalid_for_pattern = 2131296282;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_input_invalid_not_allowed = 2131296283;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_input_invalid_year_range = 2131296284;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_input_label = 2131296285;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_input_no_input_description = 2131296286;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_input_title = 2131296287;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_headline = 2131296288;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_headline_description = 2131296289;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_navigate_to_year_description = 2131296290;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_no_selection_description = 2131296291;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_scroll_to_earlier_years = 2131296292;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_scroll_to_later_years = 2131296293;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_switch_to_calendar_mode = 2131296294;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_switch_to_day_selection = 2131296295;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_switch_to_input_mode = 2131296296;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_switch_to_next_month = 2131296297;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_switch_to_previous_month = 2131296298;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_switch_to_year_selection = 2131296299;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_title = 2131296300;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_today_description = 2131296301;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_picker_year_picker_pane_title = 2131296302;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_range_input_invalid_range_input = 2131296303;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_range_input_title = 2131296304;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_range_picker_day_in_range = 2131296305;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_range_picker_end_headline = 2131296306;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_range_picker_scroll_to_next_month = 2131296307;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_range_picker_scroll_to_previous_month = 2131296308;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_range_picker_start_headline = 2131296309;

    @SuppressWarnings("ConstantValue")
    public static int m3c_date_range_picker_title = 2131296310;

    @SuppressWarnings("ConstantValue")
    public static int m3c_dialog = 2131296311;

    @SuppressWarnings("ConstantValue")
    public static int m3c_dropdown_menu_collapsed = 2131296312;

    @SuppressWarnings("ConstantValue")
    public static int m3c_dropdown_menu_expanded = 2131296313;

    @SuppressWarnings("ConstantValue")
    public static int m3c_dropdown_menu_toggle = 2131296314;

    @SuppressWarnings("ConstantValue")
    public static int m3c_search_bar_search = 2131296315;

    @SuppressWarnings("ConstantValue")
    public static int m3c_snackbar_dismiss = 2131296316;

    @SuppressWarnings("ConstantValue")
    public static int m3c_suggestions_available = 2131296317;

    @SuppressWarnings("ConstantValue")
    public static int m3c_time_picker_am = 2131296318;

    @SuppressWarnings("ConstantValue")
    public static int m3c_time_picker_hour = 2131296319;

    @SuppressWarnings("ConstantValue")
    public static int m3c_time_picker_hour_24h_suffix = 2131296320;

    @SuppressWarnings("ConstantValue")
    public static int m3c_time_picker_hour_selection = 2131296321;

    @SuppressWarnings("ConstantValue")
    public static int m3c_time_picker_hour_suffix = 2131296322;

    @SuppressWarnings("ConstantValue")
    public static int m3c_time_picker_hour_text_field = 2131296323;

    @SuppressWarnings("ConstantValue")
    public static int m3c_time_picker_minute = 2131296324;

    @SuppressWarnings("ConstantValue")
    public static int m3c_time_picker_minute_selection = 2131296325;

    @SuppressWarnings("ConstantValue")
    public static int m3c_time_picker_minute_suffix = 2131296326;

    @SuppressWarnings("ConstantValue")
    public static int m3c_time_picker_minute_text_field = 2131296327;

    @SuppressWarnings("ConstantValue")
    public static int m3c_time_picker_period_toggle_description = 2131296328;

    @SuppressWarnings("ConstantValue")
    public static int m3c_time_picker_pm = 2131296329;

    @SuppressWarnings("ConstantValue")
    public static int m3c_tooltip_long_press_label = 2131296330;

    @SuppressWarnings("ConstantValue")
    public static int m3c_tooltip_pane_description = 2131296331;

    private string() {}
  }

  public static final class style {
    @SuppressWarnings("ConstantValue")
    public static int EdgeToEdgeFloatingDialogTheme = 2131361793;

    @SuppressWarnings("ConstantValue")
    public static int EdgeToEdgeFloatingDialogWindowTheme = 2131361794;

    private style() {}
  }
}
