package tk.beldavio.ical.tools;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public class ExtraLineHeightSpan implements LineHeightSpan {

    private final int padding;

    /**
     * padding is in pixels, like the FontMetricsInt fields it is added to. A negative value
     * tightens the lines.
     */
    public ExtraLineHeightSpan(int padding) {
        this.padding = padding;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanTop,
                             int lineHeight, Paint.FontMetricsInt fm) {
        // Extend the descent, which increases the spacing to the next line.
        fm.bottom += padding;
        // Bottom and descent grow by the same amount, so the gap between them is kept.
        fm.descent += padding;
    }
}
