/*
 * Forwards a dialog click to the wrapped listener, replacing the button index with the rating
 * bar's value truncated to int, so 3.5 stars arrive as 3.
 */
package tk.beldavio.ical.tools;

import android.content.DialogInterface;
import android.widget.RatingBar;

class RatingResultClickListener implements DialogInterface.OnClickListener {
    final DialogInterface.OnClickListener listener;
    final RatingBar ratingBar;

    RatingResultClickListener(DialogInterface.OnClickListener listener, RatingBar ratingBar) {
        this.listener = listener;
        this.ratingBar = ratingBar;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        listener.onClick(dialog, (int) ratingBar.getRating());
    }
}
