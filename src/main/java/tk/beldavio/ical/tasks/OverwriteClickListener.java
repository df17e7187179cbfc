package tk.beldavio.ical.tasks;

import android.content.DialogInterface;

/**
 * The Class OverwriteClickListener.
 */
class OverwriteClickListener implements DialogInterface.OnClickListener {

        /**
         * The owner.
         */
        final CheckExistsTask owner;

        /**
         * Instantiates a new overwrite click listener.
         *
         * @param owner the owner
         */
        OverwriteClickListener(CheckExistsTask owner) {
            super();
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is not checked, so every button given this listener continues with the write.
            owner.dismissDialog();
        }
    }
