/*
 * Confirm-button listener for the dialog that CalDavProvidersFragment shows for providers with a
 * non-zero order; it opens the stored provider through openProvider whichever button value is
 * passed.
 */
package tk.beldavio.ical.caldav.setup;

import android.content.DialogInterface;

import tk.beldavio.ical.model.CalDAVProvider;

class ProviderClickListener2 implements DialogInterface.OnClickListener {
    final CalDavProvidersFragment fragment;
    final CalDAVProvider provider;

    ProviderClickListener2(CalDavProvidersFragment fragment, CalDAVProvider provider) {
        this.fragment = fragment;
        this.provider = provider;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.openProvider(provider);
    }
}
