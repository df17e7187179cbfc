/*
 * A checked exception that stores a string resource id instead of message text and builds the
 * localized message only when getMessage(Context) is called. Subclasses add format arguments by
 * overriding getStringParams.
 */
package tk.beldavio.ical.exceptions;

import android.content.Context;
import android.text.TextUtils;

import net.fortuna.ical4j.data.ParserException;

import tk.beldavio.icalimportexport.R;

public class ResourceException extends Exception {
    private int errorRes;

    public ResourceException(int errorRes) {
        super();
        this.errorRes = errorRes;
    }

    public ResourceException(int errorRes, Throwable cause) {
        super(cause);
        this.errorRes = errorRes;
    }

    /**
     * By default the resource gets no format arguments.
     */
    protected Object[] getStringParams() {
        return new Object[]{};
    }

    public String getMessage(Context context) {
        final Throwable cause = getCause();

        StringBuilder sb = new StringBuilder(context.getString(errorRes, getStringParams()));

        // Only a ParserException cause appends its last input lines after the error_event_data
        // label; other causes, and no cause, add nothing.
        if (cause != null && cause instanceof ParserException) {
            String lastLines = ((ParserException) cause).getLastLines();
            if (!TextUtils.isEmpty(lastLines)) {
                sb.append(context.getString(R.string.error_event_data));
                sb.append(lastLines);
            }
        }

        return sb.toString();
    }


}
