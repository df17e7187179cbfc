/*
 * Finds the extended-property row that stores the iCal UID of a given event and returns that row's
 * _ID paired with its VALUE, or null when no such row exists.
 */
package tk.beldavio.ical.processor.general;

import android.database.Cursor;
import android.util.Pair;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.ExtendedPropertyHelper;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.provider.BaseProvider;

public class EventQuery {

    public static Pair<Long, String> queryStartAndTitle(BaseProvider fetchProvider, long eventId) {
        Pair<Long, String> startTime = null;

        Cursor queriedUid = null;


        try {
            queriedUid =
                    fetchProvider.query(ExtendedPropertyHelper.contentUri, null,
                                        ExtendedPropertyHelper.NAME + " = ? AND " +
                                        ExtendedPropertyHelper.EVENT_ID + " = ? ",
                                        new String[]{EventColumns.ICAL_UID, Long.toString(
                                                eventId)}, null);

            // Only the first matching row is read.
            if (queriedUid.moveToNext()) {
                CursorTool cursorTool = new CursorTool(queriedUid);
                startTime = new Pair<>(cursorTool.getLong(ExtendedPropertyHelper._ID),
                                       cursorTool.getString(ExtendedPropertyHelper.VALUE));
            }
        } finally {
            // The finally block closes the cursor even when reading it throws.
            IoUtils.close(queriedUid);
        }

        return startTime;
    }


}
