/*
 * Pairs a CheckBox with a help button in one inflated row, and acts as a Checkable by delegating
 * check state, enabling and the change listener to the inner CheckBox. Styled attributes choose
 * the label. Index 2 is used as a plain text resource. If it is absent, index 1 is rendered as
 * HTML. If both are absent, the checkbox is hidden. Index 0 is kept as the resource passed to the
 * info dialog opened by the help button.
 */
package tk.beldavio.ical.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;


import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.icalimportexport.R;

public class HelpCheckBox extends LinearLayout implements View.OnClickListener, Checkable {

	private CheckBox checkBox;

	private View helpButton;

	private int helpResId;

	public HelpCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HelpCheckBox);

		LayoutInflater.from(getContext()).inflate(R.layout.view_help_checkbox, this);

		this.helpButton = findViewById(R.id.view_help_checkbox_help);
		this.helpButton.setOnClickListener(this);

		this.checkBox = findViewById(R.id.view_help_checkbox_checkbox);

		// The plain label takes priority. For example, with index 2 unset and index 1 set, the
		// index 1 string is passed through HtmlText.fromHtml before being shown.
		int resId = a.getResourceId(2, 0);

		if (resId == 0) {
			resId = a.getResourceId(1, 0);
			if (resId == 0) {
				checkBox.setVisibility(GONE);
			} else {
				CharSequence text = HtmlText.fromHtml(getResources().getString(resId));
				checkBox.setText(text);
			}
		} else {
			checkBox.setText(resId);
		}

		// Stays 0 when the attribute is absent, and that 0 is still passed on to showInfoDialog
		// when the button is clicked.
		this.helpResId = a.getResourceId(0, 0);

		a.recycle();
	}

	/**
	 * Callers compare listener callbacks against this object, because buttonView is always the
	 * inner CheckBox.
	 */
	public CheckBox getCheckBox() {
		return checkBox;
	}

	@Override
	public boolean isChecked() {
		return this.checkBox.isChecked();
	}

	/**
	 * Only the help button is registered with this listener, so a click here always opens the info
	 * dialog.
	 */
	@Override
	public void onClick(View v) {
		ClickDebouncer.disableTemporarily(v);
		DialogFactory.showInfoDialog(this.helpResId, getContext());
	}

	@Override
	public void setChecked(boolean checked) {
		this.checkBox.setChecked(checked);
	}

	/**
	 * Only the inner CheckBox is disabled. The help button stays clickable, and the wrapper's own
	 * enabled flag is not changed, since super is not called.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		this.checkBox.setEnabled(enabled);
	}

	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		this.checkBox.setOnCheckedChangeListener(listener);
	}

	@Override
	public void toggle() {
		setChecked(!isChecked());
	}

	public HelpCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
}
