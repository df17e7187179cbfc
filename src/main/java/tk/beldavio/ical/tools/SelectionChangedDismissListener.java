package tk.beldavio.ical.tools;

import android.content.DialogInterface;

import java.util.Arrays;

class SelectionChangedDismissListener implements DialogInterface.OnDismissListener {
    final boolean[] before;
    final boolean[] after;
    final DialogFactory.CheckableGroupCallback callback;

    SelectionChangedDismissListener(boolean[] before, boolean[] after,
                                           DialogFactory.CheckableGroupCallback callback) {
        this.before = before;
        this.after = after;
        this.callback = callback;
    }


    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Arrays.equals compares element by element. The callback fires only on a difference and
        // receives after, not before.
        if (!Arrays.equals(before, after)) {
            callback.onCheckedStatesChanged(after);
        }
    }
}
