/*
 * Copies each float value from a ValueAnimator into the guide view's offset and posts a redraw, so
 * the highlight boundary slides smoothly to the selected entry.
 */
package tk.beldavio.ical.fragments.workflow;

import android.animation.ValueAnimator;

class WorkflowAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    final WorkflowView view;

    WorkflowAnimationListener(WorkflowView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        Float value = (Float) animation.getAnimatedValue();
        view.offset = value;
        view.postInvalidate();
    }
}
