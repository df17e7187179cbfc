/*
 * Holds int identifiers for text entries, one public static final int each. Two of them,
 * intent_utils_error and version_information, are blank finals given their values in the static
 * initializer. The rest are compile-time constants whose literals are copied into classes that
 * name them, so changing one means recompiling those users, while the two static-initialized
 * values are fetched from here at run time.
 */
package app.res;

public final class Strings {
    public static final int app_name = 2131624132;
    public static final int dialog_enable_gps_message = 2131624237;
    public static final int dialog_enable_gps_no = 2131624238;
    public static final int dialog_enable_gps_title = 2131624239;
    public static final int dialog_enable_gps_yes = 2131624240;
    public static final int dialog_error_connection_error = 2131624247;
    public static final int dialog_error_no_internet_connection = 2131624249;
    public static final int dialog_error_ok = 2131624250;
    public static final int dialog_error_report = 2131624251;
    public static final int dialog_error_title = 2131624253;
    public static final int dialog_information_ok = 2131624277;
    public static final int dialog_information_title = 2131624278;
    public static final int dialog_progress_message = 2131624302;
    public static final int dialog_progress_title = 2131624303;
    public static final int dialog_uncaught_error_message = 2131624387;
    public static final int dialog_uncaught_error_title = 2131624388;
    public static final int dialog_update_message = 2131624389;
    public static final int dialog_update_message_urgent = 2131624390;
    public static final int dialog_update_title = 2131624391;
    public static final int error_activity_message = 2131624404;
    public static final int error_activity_sendbutton = 2131624405;
    public static final int error_activity_subject = 2131624406;
    public static final int hello = 2131624588;
    /**
     * Not a constant expression, because it has no initializer here, so it cannot appear as a
     * switch case label.
     */
    public static final int intent_utils_error;
    public static final int no = 2131624670;
    public static final int status_bar_notification_info_overflow = 2131624783;
    public static final int version_information;
    public static final int view_loadingpanel_default_cancel = 2131624961;
    public static final int view_loadingpanel_default_error = 2131624962;
    public static final int view_loadingpanel_default_loadingmessage = 2131624963;
    public static final int view_loadingpanel_default_retry = 2131624964;
    public static final int yes = 2131625004;

    static {
        // Runs once on first use of the class; each blank final must be assigned exactly once
        // here.
        intent_utils_error = 2131624590;
        version_information = 2131624851;
    }
}
