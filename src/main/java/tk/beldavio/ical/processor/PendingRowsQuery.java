/*
 * Builds the cursor that export reads from: every column of the non-deleted event rows of the
 * owner's calendar, sorted by start time ascending.
 */
package tk.beldavio.ical.processor;

import android.database.Cursor;

import tk.beldavio.ical.model.models.EventColumns;

class PendingRowsQuery implements ExportProcessor.CursorSource {

    final ExportProcessor owner;
    PendingRowsQuery(ExportProcessor owner) {
        this.owner = owner;
    }

    @Override
    public Cursor query() {
        final String selection = EventColumns.CALENDAR_ID + " = ? AND "
                + EventColumns.DELETED + " = 0";
        // The calendar id is bound as a selection argument rather than concatenated into the
        // selection text.
        final String[] args = {
                owner.calendar.getIdAsString()
        };
        return owner.resolver.query(EventColumns.CONTENT_URI, null, selection, args,
                EventColumns.DTSTART + " ASC");
    }
}
