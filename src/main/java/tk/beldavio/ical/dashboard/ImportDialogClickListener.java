/*
 * Dialog listener that, on any button press, runs InsertFragment.runImport with the credential
 * adapter it was built with; the pressed button index is ignored.
 */
package tk.beldavio.ical.dashboard;

import android.content.DialogInterface;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;

class ImportDialogClickListener implements DialogInterface.OnClickListener {
    private final InsertFragment fragment;
    private final CredentialInputAdapter adapter;

    ImportDialogClickListener(InsertFragment insertFragment, CredentialInputAdapter a) {
        fragment = insertFragment;

        adapter = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.runImport(adapter);
    }
}
