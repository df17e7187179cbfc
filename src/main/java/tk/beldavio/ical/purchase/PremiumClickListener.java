/*
 * A dialog button listener that asks the given ToolbarActivity for its default unlock listener on
 * each click and passes the dialog and button index straight to it.
 */
package tk.beldavio.ical.purchase;

import android.content.DialogInterface;

import tk.beldavio.ical.ToolbarActivity;

/**
 * Opens the premium purchase: the activity's unlock flow.
 */
public class PremiumClickListener implements DialogInterface.OnClickListener {

    private final ToolbarActivity activity;

    public PremiumClickListener(ToolbarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.createDefaultUnlockListener().onClick(dialog, which);
    }
}
