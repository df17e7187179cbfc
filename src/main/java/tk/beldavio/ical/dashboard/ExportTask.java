/*
 * Runs once writing to the calendar is allowed. A root ExportFragment either opens the schedule
 * export screen with the calendar, adapter and configuration, or starts the export at once,
 * depending on its in-schedule flag. A non-root fragment hands the adapter and configuration back
 * to the screen that opened it.
 */
package tk.beldavio.ical.dashboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.schedule.ScheduleExportFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.tasks.CalendarWriteAction;

class ExportTask extends CalendarWriteAction {

    final AndroidCalendar exportCalendar;
    final ExportConfiguration exportConfiguration;
    final ExportFragment owner;

    ExportTask(ExportFragment owner, CredentialInputAdapter adapter, AndroidCalendar source,
               Fragment destination, LoadingPanelView loadingPanel, AndroidCalendar exportCalendar,
               ExportConfiguration exportConfiguration
    ) {
        super(adapter, source, destination, loadingPanel);
        this.owner = owner;
        this.exportCalendar = exportCalendar;
        this.exportConfiguration = exportConfiguration;
    }

    @Override
    public void onWriteAllowed() {
        // isRoot and inputAdapter are read from the owner when the callback fires, not when the
        // task was built.
        if (owner.isRoot) {
            if (owner.isInSchedule()) {
                Bundle args = ScheduleExportFragment.createExportArgs(exportCalendar, owner.inputAdapter,
                        exportConfiguration
                );

                owner.startFragmentForResult(ScheduleExportFragment.class, args, 0, true);
            } else {

                owner.runExport(owner.inputAdapter, exportConfiguration);
            }
        } else {

            // The result intent carries the adapter under "adapter" plus the configuration's own
            // extras. returnResult then pops the back stack and reports to the activity.
            Intent intent = new Intent();
            intent.putExtra("adapter", owner.inputAdapter);

            exportConfiguration.saveToIntent(intent);

            owner.returnResult(intent);
        }
    }
}
