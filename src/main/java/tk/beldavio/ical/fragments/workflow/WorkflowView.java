/*
 * Draws a workflow progress guide: a line from the first entry to the last, a filled circle for
 * each entry with its number or a bitmap inside, and two additive rectangles that tint the area
 * before and after a movable offset differently. layoutEntries spaces the entries evenly along the
 * long axis and is called from setEntries and from every onMeasure. The axis depends on whether
 * the layout width is WRAP_CONTENT. selectEntry moves offset to the chosen entry, either at once
 * or through a ValueAnimator whose WorkflowAnimationListener writes offset and posts redraws.
 * WorkflowEntry holds each entry's number, display mode, value and computed position.
 */
package tk.beldavio.ical.fragments.workflow;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.icalimportexport.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WorkflowView extends View {
    private static final org.slf4j.Logger LOG                = org.slf4j.LoggerFactory.getLogger(WorkflowView.class.getName());
    private              boolean hasEntries         = false;
    private              float   viewWidth;
    private              float   viewHeight;
    private              float   entrySpacing;
    /**
     * Pixel position along the entry axis where the red overlay ends and the gray tint begins;
     * package-visible so WorkflowAnimationListener can write it.
     */
    float                        offset;
    /**
     * -1 while nothing is selected; kept so layoutEntries can move offset after a resize.
     */
    private              int     selectedIndex      = -1;
    private              Paint   circlePaint;
    private              int     circleRadius;
    /**
     * Side length of the square, centred on each entry, into which its number or bitmap is drawn.
     */
    private              int     circleInset;
    private              Paint   linePaint;
    private              Paint   overlayPaint;
    private              Paint   textPaint;
    private              Paint   dimPaint;
    private OnEntryClickListener listener;
    /**
     * <p>
     * End points of the line connecting the first and the last entry.
     * </p>
     */
    private RectF                                  contentBounds = new RectF();
    /**
     * Holds the same WorkflowEntry objects the caller passed, so layout writes point and bounds
     * straight into them.
     */
    private List<WorkflowEntry<?> >                entries       = new ArrayList<>();
    /**
     * True when the layout width is not WRAP_CONTENT; then entries run along x and offset is an x
     * position, otherwise they run along y.
     */
    private boolean                                vertical      = true;
    private ValueAnimator                          animator;

    public WorkflowView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        Resources resources = getResources();
        circleRadius = resources.getDimensionPixelSize(R.dimen.workflow_guide_circle_radius);
        circleInset = resources.getDimensionPixelSize(R.dimen.workflow_guide_circle_inset);
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setColor(Color.BLACK);
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStrokeWidth(resources.getDimensionPixelSize(R.dimen.workflow_guide_stroke));
        linePaint.setColor(Color.BLACK);
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setColor(Color.RED);
        // Both tint paints use PorterDuff ADD, so their rectangles add colour to the line and
        // circles underneath instead of covering them.
        overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.text_size_large));
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setColor(Color.WHITE);
        dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dimPaint.setColor(Color.LTGRAY);
        dimPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
    }

    private boolean hasFixedWidth() {
        LayoutParams layoutParams = getLayoutParams();
        // Any width other than WRAP_CONTENT, including MATCH_PARENT, counts as fixed; layout
        // params must already be set.
        return layoutParams.width != LayoutParams.WRAP_CONTENT;
    }

    private void relayout() {
        // Not forced, so repeated measure passes with the same size and orientation skip the
        // layout work.
        layoutEntries(false);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Only the background is drawn until setEntries has received a non-empty list.
        if (!hasEntries) {
            return;
        }
        RectF co = contentBounds;
        canvas.drawLine(co.left, co.top, co.right, co.bottom, linePaint);
        for (WorkflowEntry<?> entry : entries) {
            // Draw Dot
            canvas.drawCircle(entry.point.x, entry.point.y, circleRadius, circlePaint);
            if (entry.showsNumber) {
                // offsetX holds half of ascent plus descent (a vertical correction) and offsetY
                // half the text width (a horizontal one). Example: ascent -30, descent 8 and width
                // 20 give -11 and 10, so the text starts at centreX - 10 with its baseline at
                // centreY + 11.
                int offsetX = (int) ((textPaint.descent() + textPaint.ascent()) / 2);
                int offsetY = (int) (textPaint.measureText(Integer.toString(entry.number)) / 2);
                canvas.drawText(Integer.toString(entry.number), entry.bounds.centerX() - offsetY, entry.bounds.centerY() - offsetX, textPaint);
            } else {
                // Entries without a number draw the bitmap made in setEntries, scaled into their
                // bounds square.
                canvas.drawBitmap(entry.bitmap, null, entry.bounds, null);
            }
        }
        // The overlay spans from the start of the axis to offset and the dim tint from offset to
        // the end.
        if (vertical) {
            canvas.drawRect(0, 0, offset, viewHeight, overlayPaint);
            canvas.drawRect(offset, 0, viewWidth, viewHeight, dimPaint);
        } else {
            canvas.drawRect(0, 0, viewWidth, offset, overlayPaint);
            canvas.drawRect(0, offset, viewWidth, viewHeight, dimPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Recycles entry bitmaps and empties the list when the view leaves its window; nothing but
        // the line is drawn until setEntries is called again.
        clearEntries();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The cross axis is forced to workflow_guide_dimen (the width when the layout width is
        // WRAP_CONTENT, otherwise the height); the long axis keeps the parent's spec, and layout
        // then uses the new measured size.
        int d = getResources().getDimensionPixelSize(R.dimen.workflow_guide_dimen);
        int size = MeasureSpec.makeMeasureSpec(d, MeasureSpec.EXACTLY);
        if (!hasFixedWidth()) {
            widthMeasureSpec = size;
        } else {
            heightMeasureSpec = size;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        relayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float touchPos;
            float viewSize;
            if (vertical) {
                touchPos = event.getX();
                viewSize = getWidth();
            } else {
                touchPos = event.getY();
                viewSize = getHeight();
            }
            // Scales the release position along the entry axis to an entry index; for example, x =
            // 250 in a 600 px wide row of 3 entries gives (int)(250 / 600 * 3) = 1.
            int entry = (int) (touchPos / viewSize * entries.size());
            OnEntryClickListener listener = this.listener;
        }
        // Returning true consumes every event, so ACTION_UP keeps arriving after ACTION_DOWN.
        return true;
    }

    /**
     * Recycles the previous entries' bitmaps and takes over the new entries. Each entry that shows
     * no number gets a bitmap rendered from its number used as a drawable resource id. Layout is
     * then forced, because the entry count may differ at an unchanged size.
     */
    public void setEntries(List<WorkflowEntry<?>> entries) {
        clearEntries();
        this.entries.clear();
        this.entries.addAll(entries);
        for (WorkflowEntry<?> entry : entries) {
            if (!entry.showsNumber) {
                entry.bitmap = loadBitmap(getContext(), entry.number);
            }
        }
        layoutEntries(true);
        hasEntries = entries.size() > 0;
        invalidate();
    }

    public void setOnEntryClickListener(OnEntryClickListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels any running animation first, so two animators never write offset at the same time.
     */
    public void selectEntry(WorkflowEntry entry, boolean animate) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        selectedIndex = entries.indexOf(entry);
        float currentPosition = offset;
        // The target is the entry centre plus circleRadius, the far edge of its circle; spacing
        // 200, index 1 and radius 20 give 200 + 100 + 20 = 320.
        float newPosition = entrySpacing * selectedIndex + entrySpacing / 2 + circleRadius;
        if (animate) {
            // Starts from the current offset, so an interrupted slide continues from where it
            // stopped.
            animator = ValueAnimator.ofFloat(currentPosition, newPosition);
            animator.setDuration(getResources().getInteger(R.integer.workflow_guide_animation_duration));
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addUpdateListener(new WorkflowAnimationListener(this));
            animator.start();
        } else {
            this.offset = newPosition;
            invalidate();
        }

    }

    interface OnEntryClickListener {
    }

    public WorkflowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public WorkflowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Skips all work when the measured size and orientation are unchanged since the last call,
     * unless force is set.
     */
    private void layoutEntries(boolean force) {
        float oldWidth = viewWidth;
        float oldHeight = viewHeight;
        boolean oldVertical = vertical;
        // Orientation and size are stored before the early return, so the next call compares
        // against current values.
        vertical = hasFixedWidth();
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        if (!force && oldWidth == viewWidth && oldHeight == viewHeight && oldVertical == vertical) {
            return;
        }
        if (vertical) {
            float vCenter = viewHeight / 2;
            // Each entry gets an equal slot and sits at the slot's centre; a width of 600 with 3
            // entries gives spacing 200 and x = 100, 300, 500. With no entries the spacing is not
            // finite, but the loops do nothing.
            entrySpacing = viewWidth / entries.size();
            for (int i = 0; i < entries.size(); i++) {
                PointF point = entries.get(i).point;
                point.x = i * entrySpacing + entrySpacing / 2;
                point.y = vCenter;
            }
        } else {
            float hCenter = viewWidth / 2;
            entrySpacing = viewHeight / entries.size();
            for (int i = 0; i < entries.size(); i++) {
                PointF point = entries.get(i).point;
                point.x = hCenter;
                point.y = i * entrySpacing + entrySpacing / 2;
            }
        }
        for (WorkflowEntry<?> entry : entries) {
            // bounds is a circleInset square centred on the entry point.
            entry.bounds.left = entry.point.x - circleInset / 2.0F;
            entry.bounds.right = entry.bounds.left + circleInset;
            entry.bounds.top = entry.point.y - circleInset / 2.0F;
            entry.bounds.bottom = entry.bounds.top + circleInset;
        }
        if (entries.isEmpty()) {
            return;
        }
        // The guide line runs from the first entry's centre to the last one's.
        contentBounds.left = entries.get(0).point.x;
        contentBounds.top = entries.get(0).point.y;
        contentBounds.right = entries.get(entries.size() - 1).point.x;
        contentBounds.bottom = entries.get(entries.size() - 1).point.y;
        // Repeats the selection without animation, so offset follows the selected entry to its new
        // position.
        if (selectedIndex != -1 && selectedIndex < entries.size()) {
            selectEntry(entries.get(selectedIndex), false);
        }
    }

    /**
     * Recycled bitmaps cannot be drawn, so entries must go through setEntries again before
     * drawing.
     */
    private void clearEntries() {
        for (WorkflowEntry<?> entry : entries) {
            if (entry.bitmap != null) {
                entry.bitmap.recycle();
            }
        }
        entries.clear();
    }

    /**
     * Treats number as a drawable resource id and renders it at its intrinsic size into a new
     * ARGB_8888 bitmap that the caller owns. Below Lollipop the drawable is wrapped and mutated
     * through DrawableCompat first. Drawables without an intrinsic size report -1, which makes
     * createBitmap throw.
     */
    public static Bitmap loadBitmap(Context context, int number) {
        Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(context, number);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Equality and hash use only value, so number and showsNumber play no part in indexOf matches.
     * layoutEntries fills point and bounds, and setEntries sets bitmap only for entries that show
     * no number.
     */
    public static class WorkflowEntry<E> {
        private int                                    number;
        private boolean                                showsNumber;
        private E                                      value;
        private Bitmap bitmap;
        private PointF                                 point         = new PointF();
        private RectF                                  bounds        = new RectF();

        WorkflowEntry(int number, boolean showsNumber, E value) {
            this.value = value;
            this.number = number;
            this.showsNumber = showsNumber;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Requires the exact class, so a subclass instance never equals a WorkflowEntry.
            if (o == null || WorkflowEntry.class != o.getClass()) {
                return false;
            }
            WorkflowEntry that = (WorkflowEntry) o;
            return Objects.equal(value, that.value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }

        public E getValue() {
            return value;
        }
    }
}
