/*
 * Wraps a single EditText child in a layout that adds overlay clear and paste buttons. The child
 * is found when inflation finishes, or at the first layout if it was added later, and
 * attachEditText records its padding and hooks a text watcher. Each text change, enable change or
 * visibility change recomputes which buttons show, and the field's right padding grows by
 * buttonPadding while either is visible so text does not run under them. Multiline children get
 * the "next" IME action, and with paste enabled their minimum lines grow to 3 while the clear
 * button shows and shrink to 1 otherwise.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;


import tk.beldavio.ical.tools.ClipboardUtils;
import tk.beldavio.icalimportexport.R;

public class CoolEditText extends RelativeLayout implements View.OnClickListener {
    /**
     * Static minimum line count applied when both buttons and paste are enabled.
     */
    private static int defaultMinLines = 2;
    private EditText editText;
    /**
     * Original padding of the child, captured in attachEditText so the button padding can be added
     * and removed without stacking up.
     */
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;
    private int buttonPadding;
    private View clearButton;
    private View pasteButton;
    /**
     * Last value passed through setMinLines; calls with the same count are skipped.
     */
    private int minLines = 0;
    private boolean showButtons = false;
    private boolean pasteEnabled = false;
    private boolean multiline = false;

    public CoolEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttributes(attrs);
    }

    public CoolEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(attrs);
    }

    private void updatePadding() {
        if (editText == null) {
            return;
        }
        // Extra right padding is added while either button shows; buttonPadding stays 0 unless
        // buttons or paste were enabled at attach.
        if (clearButton.getVisibility() == VISIBLE || pasteButton.getVisibility() == VISIBLE) {
            editText.setPadding(paddingLeft, paddingTop, paddingRight + buttonPadding, paddingBottom);
        } else {
            editText.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    private void updatePasteVisibility() {
        if (editText == null) {
            return;
        }

        // Paste shows only when enabled by attribute and the child field, not this container, is
        // enabled and visible.
        if (pasteEnabled && editText.isEnabled() && editText.getVisibility() == VISIBLE) {
            pasteButton.setVisibility(VISIBLE);
        } else {
            pasteButton.setVisibility(GONE);
        }

        updatePadding();
    }

    /**
     * Returns the first direct child that is an EditText, or null when none exists.
     */
    private EditText getEditText() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof EditText) {
                return (EditText) child;
            }
        }

        return null;
    }

    private void setMinLines(int lines) {
        if (minLines != lines) {
            editText.setMinLines(lines);
            minLines = lines;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == clearButton) {
            // Clearing the text also drops any error so a stale message does not remain on an
            // empty field.
            editText.setText(null);
            editText.setError(null);
        } else if (v == pasteButton) {
            CharSequence data = ClipboardUtils.getClipboardText(getContext());

            if (TextUtils.isEmpty(data)) {
                Toast.makeText(getContext(), getResources().getText(R.string.clipboard_no_content), Toast.LENGTH_SHORT).show();
            } else {
                editText.setText(data);
                // Moves the cursor to the end of the pasted text.
                editText.setSelection(editText.getText().length());
                editText.setError(null);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        EditText editText = getEditText();

        if (editText != null) {
            attachEditText(editText);
        }
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Fallback for an EditText added after inflation; once attached, editText is non-null and
        // this no longer runs.
        if (editText == null && getEditText() != null) {
            attachEditText(getEditText());
        }

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Container enable and visibility changes only refresh the buttons; the buttons still read
        // the child field's own state.
        updateClearButton();
        updatePasteVisibility();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateClearButton();
        updatePasteVisibility();
    }

    private void initAttributes(AttributeSet attrs) {
        // Inflation runs before attributes are read, so both buttons exist when click listeners
        // are set.
        LayoutInflater.from(getContext()).inflate(R.layout.view_cooledittext, this);

        clearButton = findViewById(R.id.view_cooledittext_clear);
        clearButton.setOnClickListener(this);

        pasteButton = findViewById(R.id.view_cooledittext_paste);
        pasteButton.setOnClickListener(this);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CoolEditText);

        // The first styleable index, defaulting to true, decides whether the clear button can
        // show; the second, defaulting to false, enables paste.
        showButtons = typedArray.getBoolean(0, true);
        pasteEnabled = typedArray.getBoolean(1, false);

        typedArray.recycle();
    }

    protected void attachEditText(EditText editText) {
        this.editText = editText;

        // A multiline child is switched to the "next" action so its keyboard key moves focus
        // instead of only adding lines.
        if (this.editText instanceof EditTextMultiline) {
            multiline = true;
            ((EditTextMultiline) this.editText).setImeActions(EditorInfo.IME_ACTION_NEXT);
        }

        editText.addTextChangedListener(new ButtonStateWatcher());

        if (showButtons && pasteEnabled) {
            editText.setMinLines(defaultMinLines);
        }

        if (showButtons || pasteEnabled) {
            buttonPadding = getResources().getDimensionPixelSize(R.dimen.cooledittext_button_padding);
        }

        // Captured after any min-lines change and before the buttons adjust padding, so these are
        // the child's own values.
        paddingLeft = editText.getPaddingLeft();
        paddingRight = editText.getPaddingRight();
        paddingTop = editText.getPaddingTop();
        paddingBottom = editText.getPaddingBottom();

        // Brought to front so the buttons draw over the EditText child.
        pasteButton.bringToFront();
        clearButton.bringToFront();

        updatePasteVisibility();
        updateClearButton();
    }

    private void updateClearButton() {
        if (editText == null) {
            return;
        }
        // Below KitKat, every refresh, including each text change, clears the field's error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            editText.setError(null);
        }

        // Clear shows only with buttons enabled and a visible, enabled field holding at least one
        // character.
        if (showButtons && editText.getVisibility() == VISIBLE && editText.isEnabled() && editText.getText().length() > 0) {
            clearButton.setVisibility(VISIBLE);

            if (pasteEnabled && multiline) {
                setMinLines(3);
            }
        } else {
            clearButton.setVisibility(GONE);

            if (pasteEnabled && multiline) {
                setMinLines(1);
            }
        }

        updatePadding();
    }

    /**
     * Only afterTextChanged reacts; the other two callbacks are left empty.
     */
    private class ButtonStateWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            updateClearButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
