/*
 * Background thread that counts device calendars carrying the tag-holder name. When at least one
 * exists, it posts a TagHolderCountUpdater to the settings screen's delete view, so the UI change
 * runs on that view's thread.
 */
package tk.beldavio.ical.settings;

import android.database.Cursor;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.tools.query.QueryBuilder;

class TagHolderCountLoader extends Thread {
    final SettingsFragment owner;

    TagHolderCountLoader(final SettingsFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Cursor cursor = null;
        try {
            try {
                QueryBuilder query = new QueryBuilder(AndroidCalendar.CONTENT_URI);

                query.whereClause(AndroidCalendar.NAME, "iCalImportExportTagHolderCalendarDontUseDontDelete");
                cursor = query.queryWith(BaseProvider.forResolver(owner.getContext().getContentResolver()));
                int count = cursor.getCount();

                // With no match nothing is posted, so the delete view keeps whatever visibility it
                // already had.
                if (count > 0) {
                    owner.deleteTagHolderView.post(new TagHolderCountUpdater(this, count));
                }
            } finally {
                // The cursor is closed even if counting or posting throws, and it is still null if
                // the query itself failed.
                IoUtils.closeQuietly(cursor);
            }
        } catch (Exception e) {
            // Counting is optional; failures are ignored.
        }
    }
}
