/*
 * Handles the positive button of the first delete dialog that ArchiveFragment.confirmDelete shows
 * after an archive run, by opening a second confirmation whose positive button passes this
 * listener to DeleteConfirmListener. The fields carry the calendar, progress listener and adapter
 * from that run, so the delete step and its back stack can use them.
 */
package tk.beldavio.ical.archive;

import android.content.DialogInterface;

import tk.beldavio.icalimportexport.R;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.tools.DialogFactory;

class ArchiveConfirmListener implements DialogInterface.OnClickListener {
    final ArchiveFragment owner;
    final AndroidCalendar calendar;
    final CountingProcessListener listener;
    final CredentialInputAdapter adapter;

    ArchiveConfirmListener(ArchiveFragment fragmentOwner, AndroidCalendar calendar, CountingProcessListener listener, CredentialInputAdapter adapter) {
        this.owner = fragmentOwner;
        this.calendar = calendar;
        this.listener = listener;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only this second dialog's positive button starts deletion, and its negative listener is
        // null.
        DialogFactory.createConfirmDialog(this.owner.getContext(), R.string.dialog_archive_dialog_delete_title, R.string.dialog_archive_dialog_delete_message, R.string.dialog_archive_dialog_delete_reallydelete, 17039360, new DeleteConfirmListener(this), (DialogInterface.OnClickListener)null);
    }
}
