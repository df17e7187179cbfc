/*
 * Finishes the report fragment's activity when the dialog this listener is attached to is
 * dismissed; the fragment attaches it to its error dialog.
 */
package tk.beldavio.ical.sync;

import android.content.DialogInterface;

class ReportDismissListener implements DialogInterface.OnDismissListener {

    final SyncerReportFragment reportFragment;

    ReportDismissListener(SyncerReportFragment reportFragment) {
        this.reportFragment = reportFragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        reportFragment.getActivity().finish();
    }
}
