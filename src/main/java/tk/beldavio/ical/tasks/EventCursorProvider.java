/*
 * Supplies the export processor with a cursor over one calendar's events whose DELETED column is
 * 1, ordered by start time ascending. ExportTask creates it only when the export configuration
 * asks for deleted events.
 */
package tk.beldavio.ical.tasks;

import android.database.Cursor;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.processor.ExportProcessor;

class EventCursorProvider implements ExportProcessor.CursorSource {
    final ExportTask task;
    final AndroidCalendar calendar;

    EventCursorProvider(ExportTask task, AndroidCalendar calendar) {
        this.task = task;
        this.calendar = calendar;
    }

    @Override
    public Cursor query() {
        final String where = EventColumns.CALENDAR_ID + " = ? AND " + EventColumns.DELETED + " = 1";
        // The calendar id is bound to the single placeholder in the selection rather than
        // concatenated into it.
        final String[] whereArgs = { Long.toString(this.calendar.getId())};
        final String sortOrder = EventColumns.DTSTART + " ASC";
        Cursor ret = task.getContext().getContentResolver().query(EventColumns.CONTENT_URI, null, where, whereArgs, sortOrder);
        return ret;    }
}
