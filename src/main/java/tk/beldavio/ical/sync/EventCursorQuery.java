/*
 * Builds the cursor that export processing reads, restricted to the current calendar and to a set
 * of event ids. The calendar id is passed as a bound argument, while the event ids are written
 * directly into the selection text.
 */
package tk.beldavio.ical.sync;

import android.database.Cursor;

import com.google.common.base.Joiner;

import java.util.Set;

import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.ExportProcessor;
import tk.beldavio.ical.sync.recurrence.EventRecord;

@SuppressWarnings("Guava")
class EventCursorQuery implements ExportProcessor.CursorSource {
	final ExportSyncUtils syncUtils;
	final Set ids;
	final EventRecord singleId;

	EventCursorQuery(final ExportSyncUtils syncUtils, final Set ids, final EventRecord singleId) {
		this.syncUtils = syncUtils;
		this.ids = ids;
		this.singleId = singleId;
	}

	@Override
	public Cursor query() {
		String eventWhere;

		// With exactly one id, the filter uses the id of singleId rather than the element stored
		// in ids, so the two must describe the same event.
		if (ids.size() == 1) {
			eventWhere = " = " + Long.toString(singleId.getEventId());
		} else {
			// For example, ids {4, 9} gives " IN (4,9)"; an empty set would produce " IN ()".
			eventWhere = " IN (" + Joiner.on(",").join(ids) + ")";
		}

		final String calendarId = Long.toString(syncUtils.getCalendar().getId());
		String[] whereArgs = new String[] { calendarId };
		// getCalendar() must already have been set on the export helper, or this line throws.
		String where = EventColumns.CALENDAR_ID + " = ? AND " + EventColumns.ID + eventWhere;

		Cursor cursor = syncUtils.getDatabase().query(EventColumns.CONTENT_URI, null, where, whereArgs, null);
		return cursor;
	}
}
