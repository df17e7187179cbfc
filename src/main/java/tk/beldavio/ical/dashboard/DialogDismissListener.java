/*
 * Dialog click listener that, for whichever button was pressed, finishes the navigation activity
 * directly only when constructed with finishActivity true. Otherwise the click has no effect here.
 */
package tk.beldavio.ical.dashboard;

import android.content.DialogInterface;

import tk.beldavio.ical.NavigationActivity;

class DialogDismissListener implements DialogInterface.OnClickListener {
    private final InsertFragment fragment;
    private final boolean finishActivity;
    private final NavigationActivity activity;

    /**
     * The fragment is stored but not read by onClick.
     */
    public DialogDismissListener(final InsertFragment fragment,
            boolean finishActivity,
            NavigationActivity activity) {
        this.fragment = fragment;
        this.finishActivity = finishActivity;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, final int which) {
        // Finish activity only if requested
        if (finishActivity) {
            activity.finishDirectly();
        }
    }
}
