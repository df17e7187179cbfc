/*
 * Lists layout identifiers as int constants. view_loadingpanel alone is a blank final assigned in
 * the static initializer, so it is not a constant expression, and reading it initializes this
 * class.
 */
package app.res;

public final class Layout {
    public static final int input = 2131492966;
    public static final int notification_action = 2131492999;
    public static final int notification_action_tombstone = 2131493000;
    public static final int notification_media_action = 2131493001;
    public static final int notification_media_cancel_action = 2131493002;
    public static final int notification_template_big_media = 2131493003;
    public static final int notification_template_big_media_custom = 2131493004;
    public static final int notification_template_big_media_narrow = 2131493005;
    public static final int notification_template_big_media_narrow_custom = 2131493006;
    public static final int notification_template_custom_big = 2131493007;
    public static final int notification_template_icon_group = 2131493008;
    public static final int notification_template_lines_media = 2131493009;
    public static final int notification_template_media = 2131493010;
    public static final int notification_template_media_custom = 2131493011;
    public static final int notification_template_part_chronometer = 2131493012;
    public static final int notification_template_part_time = 2131493013;
    public static final int view_loadingpanel;

    static {
        // The single required assignment of the blank final view_loadingpanel.
        view_loadingpanel = 2131493032;
    }
}
