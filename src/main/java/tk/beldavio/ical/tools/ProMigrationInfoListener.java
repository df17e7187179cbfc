/*
 * On click, shows an info dialog with the pro migration message and holds back the stored listener
 * until that dialog is dismissed, through MigrationDismissListener reading this object's listener
 * field. The original which is not passed on, and the listener later receives 0.
 */
package tk.beldavio.ical.tools;

import android.content.Context;
import android.content.DialogInterface;

import tk.beldavio.icalimportexport.R;

class ProMigrationInfoListener implements DialogInterface.OnClickListener {
    final Context context;
    final DialogInterface.OnClickListener listener;

    ProMigrationInfoListener(Context context, DialogInterface.OnClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        DialogFactory.showInfoDialog(context.getString(R.string.dialog_donate_pro_migration_info_message),
                context,
                new MigrationDismissListener(this));
    }
}
