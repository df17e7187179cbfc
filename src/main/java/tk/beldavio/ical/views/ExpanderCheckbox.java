/*
 * A vertical expander header whose checked state shows or hides the layout's second child and
 * rotates an arrow icon. A title or arrow click, or toggle, flips the state and animates the arrow
 * over 250 ms. setChecked and attaching to a window apply the state with a 0 ms animation, so the
 * arrow jumps to its final angle.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import tk.beldavio.icalimportexport.R;

public class ExpanderCheckbox extends LinearLayout implements Checkable, View.OnClickListener {
    private TextView titleView;
    private ImageView arrowView;
    /**
     * Both rotations turn about the arrow's center and keep their end angle through fillAfter:
     * expand turns 0 to 90 degrees and collapse 90 to 0.
     */
    private RotateAnimation collapseAnimation;
    private RotateAnimation expandAnimation;
    private boolean checked = false;

    public ExpanderCheckbox(Context context) {
        super(context);
        initView(null);
    }

    public ExpanderCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public ExpanderCheckbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }

    public ExpanderCheckbox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Syncs the content and arrow with the stored state once the view and its children are in
        // place.
        updateContent(false);
    }

    @Override
    public void onClick(View v) {
        checked = !checked;
        updateContent(true);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateContent(false);
    }

    @Override
    public void toggle() {
        checked = !checked;
        updateContent(true);
    }

    private void animateArrow(boolean animate) {
        arrowView.clearAnimation();

        Animation animation;

        if (isChecked()) {
            animation = expandAnimation;
        } else {
            animation = collapseAnimation;
        }

        // Duration 0 still runs the animation, so fillAfter leaves the arrow at the right angle
        // without visible motion.
        if (animate) {
            animation.setDuration(250);
        } else {
            animation.setDuration(0);
        }

        arrowView.startAnimation(animation);
    }

    private void initView(AttributeSet attrs) {
        expandAnimation = new RotateAnimation(0, 90, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setFillAfter(true);

        collapseAnimation = new RotateAnimation(90, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        collapseAnimation.setFillAfter(true);

        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_expandercheckbox, this);

        titleView = (TextView) findViewById(R.id.view_expandercheckbox_text);
        arrowView = (ImageView) findViewById(R.id.view_expandercheckbox_image);

        titleView.setOnClickListener(this);
        arrowView.setOnClickListener(this);
        arrowView.setImageResource(R.drawable.ic_arrow_forward_black_24dp);

        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ExpanderCheckBox);

            // The title comes from the first index of the ExpanderCheckBox styleable; a missing
            // value gives null text.
            titleView.setText(typedArray.getString(0));

            typedArray.recycle();
        }
    }

    private void updateContent(boolean animate) {
        // The child at index 1 is the content that expands; with no such child nothing changes,
        // not even the arrow.
        View v = getChildAt(1);

        if (v == null) {
            return;
        }

        if (isChecked()) {
            v.setVisibility(VISIBLE);
        } else {
            v.setVisibility(GONE);
        }

        animateArrow(animate);
    }
}
