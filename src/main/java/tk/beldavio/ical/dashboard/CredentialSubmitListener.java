package tk.beldavio.ical.dashboard;

import android.content.DialogInterface;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

/**
 * Dialog listener that continues the import with the adapter captured at construction,
 * whichever button was pressed.
 */
class CredentialSubmitListener implements DialogInterface.OnClickListener {
    private final InsertFragment insertFragment;

    private final CredentialInputAdapter adapter;

    CredentialSubmitListener(InsertFragment insertFragment,
            CredentialInputAdapter adapter) {
        this.insertFragment = insertFragment;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        insertFragment.confirmThenImport(adapter);
    }
}
