/*
 * Dialog listener that continues an import without attendees. It clears the attendee option on the
 * captured configuration, shows the changed configuration in the fragment's settings view, and
 * then calls confirmThenImport with the captured adapter.
 */
package tk.beldavio.ical.dashboard;

import android.content.DialogInterface;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.processor._import.ImportConfiguration;

class ImportConfirmListener implements DialogInterface.OnClickListener {
    private final InsertFragment fragment;
    private final ImportConfiguration configuration;
    private final CredentialInputAdapter adapter;

    public ImportConfirmListener(final InsertFragment fragment,
            ImportConfiguration configuration,
            CredentialInputAdapter adapter) {
        this.fragment = fragment;
        this.configuration = configuration;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The captured configuration object itself is changed, so every holder of it now has
        // attendees turned off.
        configuration.setUseAttendees(false);
        fragment.settingsView.setImportConfiguration(configuration);
        fragment.confirmThenImport(this.adapter);
    }
}
