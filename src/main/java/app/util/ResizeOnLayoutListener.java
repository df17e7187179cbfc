/*
 * Keeps a view's height at a fraction of the display height on each global layout pass, picking
 * the portrait or landscape fraction by the current orientation.
 * ViewUtils.setHeightToScreenFraction sets the first height and registers this listener, handing
 * over the metrics object that is refilled here.
 */
package app.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Re-applies the height fraction for the current orientation on every global layout pass (might be called multiple times).
 */
class ResizeOnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final Context context;

    final Display display;
    final DisplayMetrics metrics;
    final View view;
    final float portraitFraction;
    final float landscapeFraction;

    ResizeOnLayoutListener(Display display, DisplayMetrics metrics, View view,
                           Context context, float portraitFraction, float landscapeFraction) {
        super();
        this.display = display;
        this.metrics = metrics;
        this.view = view;
        this.context = context;
        this.portraitFraction = portraitFraction;
        this.landscapeFraction = landscapeFraction;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onGlobalLayout() {
        display.getMetrics(metrics);

        ViewGroup.LayoutParams para = view.getLayoutParams();
        // Example: 1920 px high in portrait with fraction 0.5 gives 960; the cast drops any
        // fractional part.
        int newHeight = (int)(metrics.heightPixels * ViewUtils.selectByOrientation(context, portraitFraction, landscapeFraction));
        // A new layout is requested only when the height changed; without this check each layout
        // pass would request another.
        if (newHeight != para.height) {
            para.height = newHeight;
            view.requestLayout();
        }
    }

}
