/*
 * Finishes the progress text's fade-out by setting it GONE when the animation ends, since
 * setTextVisibility leaves it visible while fading.
 */
package tk.beldavio.ical.views.progress;

import android.view.View;
import android.view.animation.Animation;

class FadeOutListener implements Animation.AnimationListener {
    final ProgressRefreshLayout layout;

    FadeOutListener(ProgressRefreshLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        layout.progressText.setVisibility(View.GONE);

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
