/*
 * Writes reminder rows through the provider inherited from AbstractMicroProcessor.
 */
package tk.beldavio.ical.processor._import;

import android.content.ContentValues;
import android.net.Uri;

import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.tools.UriTools;
import tk.beldavio.ical.tools.provider.BaseProvider;

public class ReminderProcessor extends AbstractMicroProcessor {

    public ReminderProcessor(BaseProvider provider, EventImporter processor, ImportConfiguration configuration) {
        super(provider, processor, configuration);
    }

    /**
     * Returns the new row id parsed from the last segment of the URI the provider returns, or 0
     * when it returns null.
     */
    public long insertReminder(long eventId, ContentValues values) {
        long reminderId = 0;
        Uri uri = getProvider().insert(
                Reminder.CONTENT_URI, values);
        if (uri != null) {
            reminderId = UriTools.lastSegmentId(uri);
        }

        return reminderId;
    }

    /**
     * Addresses one row by appending the given id to the reminder URI, uses no selection, and
     * returns the provider's count of updated rows.
     */
    public int updateReminder(long eventId, ContentValues values) {
        Uri target = UriTools.appendId(Reminder.CONTENT_URI, eventId);
        return getProvider().update(target, values, null, null);
    }
}
