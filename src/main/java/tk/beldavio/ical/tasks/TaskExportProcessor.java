/*
 * ExportProcessor bound to an ExportTask. When the processor reports a created calendar, it
 * forwards that calendar to the task's onCalendarReady, where task subclasses can receive it.
 */
package tk.beldavio.ical.tasks;

import android.content.Context;

import net.fortuna.ical4j.model.Calendar;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.ExportProcessor;
import tk.beldavio.ical.tools.provider.BaseProvider;

class TaskExportProcessor extends ExportProcessor {
    final ExportTask owner;

    TaskExportProcessor(ExportTask task, Context context, BaseProvider contentProvider, AndroidCalendar calendar, CountingProcessListener listener) {
        super(context, contentProvider, calendar, listener);
        this.owner = task;
    }

    @Override
    protected void onCalendarCreated(Calendar calendar) {
        owner.onCalendarReady(calendar);
    }
}
