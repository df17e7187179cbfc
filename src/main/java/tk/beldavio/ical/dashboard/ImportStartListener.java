/*
 * Dialog listener that, for any button, starts the fragment's adapter task with the fragment's
 * input adapter as read at click time.
 */
package tk.beldavio.ical.dashboard;

import android.content.DialogInterface;

class ImportStartListener implements DialogInterface.OnClickListener {
    private final InsertFragment fragment;

    public ImportStartListener(InsertFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        fragment.startAdapterTask(fragment.inputAdapter);
    }
}
