package tk.beldavio.ical.tools;

import android.net.Uri;

import tk.beldavio.ical.model.models.AndroidCalendar;

/**
 * appendQueryParams sets the caller-is-sync-adapter flag together with account name and type. The
 * calendar provider expects both account parameters on sync-adapter calls.
 */
public class UriTools extends app.util.UriUtils {


    /**
     * Returns a uri with an appended id derived by {@link String#valueOf(long)} to the given uri.
     *
     * @param uri Uri to append the id to.
     * @param id  Id to append to the uri.
     * @return Appended uri.
     */
    public static Uri appendId(Uri uri, long id) {
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }


    /**
     * Sets the sync adapter parameter and appends query parameters used to identify a single
     * account.
     *
     * @param uri         Uri to build upon.
     * @param accountName Name of account.
     * @param type        Type of account.
     * @return Matching uri.
     */
    public static Uri withQueryParams(Uri uri, String accountName,
                                      String type) {
        return UriTools.appendQueryParams(uri.buildUpon(), accountName, type).build();
    }

    /**
     * Sets the sync adapter parameter and appends query parameters used to identify a single
     * account.
     *
     * @param builder     Builder to append query params to.
     * @param accountName Name of account.
     * @param type        Type of account.
     * @return Builder with query params appended.
     */
    public static Uri.Builder appendQueryParams(Uri.Builder builder, String accountName,
                                                String type) {
        // The same keys are checked by hasRequiredParams, so changing a key here means changing it
        // there too.
        return builder.appendQueryParameter(AndroidCalendar.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(
                        AndroidCalendar.ACCOUNT_NAME,
                        accountName).appendQueryParameter(AndroidCalendar.ACCOUNT_TYPE,
                        type);
    }

    /**
     * Only account name and type are checked. The sync-adapter flag is not required for this to
     * return true.
     */
    public static boolean hasRequiredParams(Uri url) {
        return url.getQueryParameter(AndroidCalendar.ACCOUNT_NAME) != null
                && url.getQueryParameter(AndroidCalendar.ACCOUNT_TYPE) != null;
    }

    /**
     * Returns 0 when the last segment is missing or not numeric, so 0 must never be used as a real
     * id.
     */
    public static long lastSegmentId(Uri url) {
        try {
            return Long.parseLong(url.getLastPathSegment());
        } catch (Exception e) {
            return 0;
        }
    }

}
