/*
 * On click, flag chooses between the app's own settings fragment and the system settings page for
 * this app. For the in-app case it uses the host directly when it is a NavigationActivity, and
 * otherwise starts StartActivity with a back stack holding the settings fragment.
 */
package tk.beldavio.ical.tools;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.util.IntentUtils;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.settings.SettingsFragment;
import tk.beldavio.ical.tools.backstack.BackStack;

/**
 * Opens either the settings screen of the app or the app's system settings.
 */
class ProceedDialogListener implements DialogInterface.OnClickListener {

    final boolean flag;
    final Activity activity;

    ProceedDialogListener(boolean pNavigationActivity, Activity pActivity) {
        flag = pNavigationActivity;
        this.activity = pActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (flag) {
            if (this.activity instanceof NavigationActivity) {
                // just start it.
                ((NavigationActivity) this.activity).startFragment(SettingsFragment.class, new Bundle(), 0, true);
            } else {
                // Other activities cannot show the fragment themselves, so a BackStack holding
                // only SettingsFragment is put into the intent that starts StartActivity.
                Intent mActivityIntent = new Intent(this.activity, StartActivity.class);
                BackStack mBackStack = new BackStack();
                mBackStack.addFragment(SettingsFragment.class);
                mBackStack.putInto(mActivityIntent);
                this.activity.startActivity(mActivityIntent);
            }
        } else {
            IntentUtils.openOwnAppSettings(this.activity);
        }

    }
}
