/*
 * Positive handler of the second delete dialog, which starts the fragment's
 * CalendarEventsDeleteTask for the calendar and progress listener kept in ArchiveConfirmListener.
 */
package tk.beldavio.ical.archive;

import android.content.DialogInterface;

import tk.beldavio.ical.tasks.CalendarEventsDeleteTask;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final ArchiveConfirmListener confirmListener;

    DeleteConfirmListener(ArchiveConfirmListener listener) {
        this.confirmListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The back stack's day is read from the picker when this click happens.
        this.confirmListener.owner.startProcessing(this.confirmListener.owner.createDeleteTask(), CalendarEventsDeleteTask.createArguments(this.confirmListener.calendar, this.confirmListener.listener), this.confirmListener.owner.createArchiveTask(this.confirmListener.adapter, this.confirmListener.owner.getSelectedTime()));
    }
}
