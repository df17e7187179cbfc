/*
 * Steps a rating bar up or down by whole stars from two buttons, and hides whichever button would
 * leave the range 1 to 5. A click on any other view does nothing. The rating is truncated to int
 * before stepping, so a half star is dropped first.
 */
package tk.beldavio.ical.tools;

import android.view.View;
import android.widget.RatingBar;

class RatingStepperClickListener implements View.OnClickListener {
    final RatingBar ratingBar;
    final View decreaseButton;
    final View increaseButton;

    RatingStepperClickListener(RatingBar ratingBar, View decreaseButton,
                                      View increaseButton) {
        this.ratingBar = ratingBar;
        this.decreaseButton = decreaseButton;
        this.increaseButton = increaseButton;
    }

    @Override
    public void onClick(final View v) {
        int rating = (int) ratingBar.getRating();

        if (v == decreaseButton) {
            // The floor keeps a rating of 1 from being reduced; from 3 a click gives 2.
            if (rating >= 2) {
                rating--;
                ratingBar.setRating(rating);
            }

            // Visibility is recomputed even when the rating did not change, so at 1 the decrease
            // button goes invisible.
            this.increaseButton.setVisibility(rating == 5 ? View.INVISIBLE : View.VISIBLE);
            this.decreaseButton.setVisibility(rating == 1 ? View.INVISIBLE : View.VISIBLE);

        } else if (v == increaseButton) {

            // Capped at 5; from 4 a click gives 5 and hides the increase button.
            if (rating < 5) {
                rating++;
                ratingBar.setRating(rating);
            }

            this.increaseButton.setVisibility(rating == 5 ? View.INVISIBLE : View.VISIBLE);
            this.decreaseButton.setVisibility(rating == 1 ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
