/*
 * Dialog button handler that marks the disclaimer accepted in the preference store and then passes
 * the same click on to a wrapped listener.
 */
package tk.beldavio.ical.tools;

import android.content.Context;
import android.content.DialogInterface;

import tk.beldavio.ical.model.PreferenceStore;

/**
 * Accepts the disclaimer before forwarding, so the delegate already sees it accepted.
 */
class RefreshThenForwardListener implements DialogInterface.OnClickListener {

    final Context context;
    final DialogInterface.OnClickListener delegate;

    RefreshThenForwardListener(Context pContext, DialogInterface.OnClickListener pDelegate) {
        this.context = pContext;
        this.delegate = pDelegate;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // This must stay ahead of the delegate call; swapping them would let the delegate run
        // before the acceptance is stored.
        PreferenceStore.getInstance(this.context).acceptDisclaimer();
        this.delegate.onClick(dialog, which);
    }
}
