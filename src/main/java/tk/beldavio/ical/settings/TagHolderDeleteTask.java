/*
 * Deletes every device calendar with the tag-holder name off the UI thread, then hides the
 * settings screen's delete option and reports how many calendars were removed. The count passes
 * from doInBackground to onSuccess as the task's Integer result.
 */
package tk.beldavio.ical.settings;

import android.support.v4.app.Fragment;
import android.view.View;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.icalimportexport.R;

class TagHolderDeleteTask extends BaseProgressTask<Void, Integer> {
    final TagHolderDeleteClickListener outer;

    TagHolderDeleteTask(final TagHolderDeleteClickListener outer, final Fragment context,
                        final LoadingPanelView loadingPanelView) {
        super(context, loadingPanelView);
        this.outer = outer;
    }

    @Override
    protected Integer doInBackground(Void aVoid) {
        QueryBuilder queryBuilder = new QueryBuilder(AndroidCalendar.CONTENT_URI);
        // Uses the same name filter as TagHolderCountLoader, so the rows removed are the ones that
        // were counted, plus any created since.
        queryBuilder.whereClause(AndroidCalendar.NAME, "iCalImportExportTagHolderCalendarDontUseDontDelete");
        int count = queryBuilder.deleteWith(BaseProvider.forResolver(getContext().getContentResolver()));
        SettingsFragment.log.info("Deleted {}, tagholders", count);
        return count;
    }

    @Override
    protected void onSuccess(final Integer count) {
        super.onSuccess(count);
        outer.owner.deleteTagHolderView.setVisibility(View.GONE);
        // The deleted count fills the message format and can be 0 if the calendars are already
        // gone; the option is hidden either way.
        DialogFactory.showInfoDialog(outer.owner.getString(R.string.fragment_settings_tag_holder_deleted, count), getContext());
    }
}
