/*
 * Maps view and option names to int identifiers as public static final fields. Most fields are
 * literal-initialized compile-time constants. The six view_loading fields are blank finals
 * assigned in the static initializer, so they are read from this class at run time rather than
 * copied into callers. Because case labels require constant expressions, those six cannot serve as
 * switch case labels, while the others can.
 */
package app.res;

public final class Id {
    public static final int action0 = 2131296262;
    public static final int action_container = 2131296270;
    public static final int action_divider = 2131296272;
    public static final int action_image = 2131296273;
    public static final int action_text = 2131296279;
    public static final int actions = 2131296280;
    public static final int async = 2131296331;
    public static final int blocking = 2131296334;
    public static final int bottom = 2131296335;
    public static final int cancel_action = 2131296338;
    public static final int chronometer = 2131296343;
    public static final int end = 2131296398;
    public static final int end_padder = 2131296399;
    public static final int fill_parent = 2131296407;
    public static final int forever = 2131296411;
    public static final int icon = 2131296563;
    public static final int icon_group = 2131296564;
    public static final int info = 2131296567;
    public static final int italic = 2131296568;
    public static final int keyboard = 2131296570;
    public static final int left = 2131296573;
    public static final int line1 = 2131296574;
    public static final int line3 = 2131296575;
    public static final int match_parent = 2131296665;
    public static final int media_actions = 2131296666;
    public static final int none = 2131296685;
    public static final int normal = 2131296686;
    public static final int notification_background = 2131296687;
    public static final int notification_main_column = 2131296688;
    public static final int notification_main_column_container = 2131296689;
    public static final int right = 2131296698;
    public static final int right_icon = 2131296699;
    public static final int right_side = 2131296700;
    public static final int start = 2131296736;
    public static final int status_bar_latest_event_content = 2131296737;
    public static final int tag_transition_group = 2131296742;
    public static final int tag_unhandled_key_event_manager = 2131296743;
    public static final int tag_unhandled_key_listeners = 2131296744;
    public static final int text = 2131296745;
    public static final int text2 = 2131296746;
    public static final int time = 2131296754;
    public static final int title = 2131296755;
    public static final int top = 2131296760;
    /**
     * Each of these six needs exactly one assignment in the static block below, and leaving one
     * unassigned is a compile error.
     */
    public static final int view_loading_cancel;
    public static final int view_loading_container_button;
    public static final int view_loading_error;
    public static final int view_loading_progressbar;
    public static final int view_loading_text;
    public static final int view_loadingpanel_container;
    public static final int wrap_content = 2131296877;

    static {
        // None of these assignments reads another field, so their order inside the block does not
        // matter.
        view_loading_cancel = 2131296845;
        view_loading_container_button = 2131296846;
        view_loading_error = 2131296847;
        view_loading_progressbar = 2131296848;
        view_loading_text = 2131296849;
        view_loadingpanel_container = 2131296850;
    }
}
