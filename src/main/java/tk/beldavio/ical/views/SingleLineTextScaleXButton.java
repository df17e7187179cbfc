/*
 * Button that shrinks its text horizontally to stay on one line. On the first draw after a size
 * change, it compares the upper-cased text width with the available width and adjusts the text
 * scale. onSizeChanged clears the flag so the check runs again for the new size.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class SingleLineTextScaleXButton extends AppCompatButton {
    private boolean textScaleChecked = false;

    public SingleLineTextScaleXButton(Context context) {
        super(context);
    }

    public SingleLineTextScaleXButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SingleLineTextScaleXButton(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!this.textScaleChecked) {
            this.textScaleChecked = true;
            // Only text that wraps or is already compressed is adjusted. The available width is
            // the inner width times 0.975: 200 px inside the padding gives 195 px, so 260 px of
            // text gets scale 0.75.
            if (getLineCount() > 1 || getTextScaleX() < 1.0f) {
                float measureText = getPaint().measureText(getText().toString().toUpperCase());
                float measuredWidth = ((float) (getMeasuredWidth() - (getTotalPaddingLeft() + getTotalPaddingRight()))) * 0.975f;
                // Compressed text that now fits within 95% of the available width is restored to
                // full scale. Wider text is only shrunk from scale 1, so an existing compression
                // is never shrunk further.
                if (getTextScaleX() >= 1.0f || ((double) measureText) >= ((double) measuredWidth) * 0.95d) {
                    if (measureText > measuredWidth && getTextScaleX() == 1.0f) {
                        setTextScaleX(measuredWidth / measureText);
                    }
                } else {
                    setTextScaleX(1.0f);
                    super.draw(canvas);
                    return;
                }
            }
        }
        super.draw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.textScaleChecked = false;
    }
}
