/*
 * Overlay panel that covers its area with a progress bar, status text, an error message and a
 * retry or cancel button. Settings come either from XML style attributes or from a Config passed
 * in code. Every constructor then calls applyConfig, which inflates the child layout, looks up its
 * views and builds the button; all other methods read config. showLoading and showError switch
 * between the progress and error presentations, and hide makes the panel invisible. A panel from
 * create is disabled: its state fields still change, but no views are created or touched.
 */
package tk.beldavio.android.deprecatedutils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.res.Attr;
import app.res.Id;
import app.res.Layout;
import tk.beldavio.icalimportexport.R;

public class LoadingPanelView extends FrameLayout {

    /**
     * Incremented by each showLoading and reset to zero by hide.
     */
    private int loadingCount = 0;
    private ViewGroup buttonContainer;
    private TextView retryButton;
    private TextView errorText;
    private TextView loadingText;
    private ProgressBar progressBar;
    private View cancelView;
    private Config config;
    /**
     * Set by showLoading and cleared by showError and hide; isLoading reports it even when the
     * panel is disabled.
     */
    private boolean isLoading = false;
    private OnClickListener onRetryListener;
    private OnClickListener onCancelListener;

    public LoadingPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, Attr.loadingPanelStyle);
    }

    /**
     * disabled is set before applyConfig runs, which then returns before inflating anything, so
     * this panel has no child views.
     */
    public static LoadingPanelView create(Context context) {
        Config config = new Config();
        config.disabled = true;
        return new LoadingPanelView(context, config);
    }

    /**
     * A layout from buttonLayoutRes must have a TextView or a subclass as its root, or the cast
     * fails. It is inflated with attachToRoot false so it gets the container's layout params, then
     * added explicitly.
     */
    private void initRetryButton() {
        buttonContainer = (ViewGroup) findViewById(Id.view_loading_container_button);
        if (config.buttonLayoutRes != 0) {
            retryButton = (TextView) LayoutInflater.from(getContext())
                .inflate(config.buttonLayoutRes, buttonContainer, false);
        } else {
            retryButton = new Button(getContext());
        }
        if (config.buttonTextStyle != 0) {
            retryButton.setTextAppearance(getContext(), config.buttonTextStyle);
        }
        buttonContainer.addView(retryButton);
    }

    /**
     * Shows the cancel view only when a cancel listener is set; it never hides that view.
     */
    private void makeVisible() {
        if (config.disabled) return;
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }

        if (onCancelListener != null) {
            if (cancelView.getVisibility() != View.VISIBLE) {
                cancelView.setVisibility(View.VISIBLE);
            }
        }
    }

    public synchronized void showLoading() {
        showLoading(null, null, null);
    }

    /**
     * Uses INVISIBLE rather than GONE, so the panel keeps its space in the layout. The counters
     * reset even when the panel is disabled.
     */
    public synchronized void hide() {
        loadingCount = 0;
        isLoading = false;

        if (config.disabled) return;

        cancelView.setVisibility(View.GONE);
        setVisibility(View.INVISIBLE);
    }

    public OnClickListener getOnCancelListener() {
        return onCancelListener;
    }

    /**
     * With no retry listener stored, showError falls back to the default cancel text and a button
     * that hides the panel; otherwise it uses the default retry text.
     */
    public void setError(Spanned errorText) {
        showError(errorText, null, onRetryListener);
    }

    public void setLoadingText(CharSequence text) {
        if (config.disabled) return;

        makeVisible();

        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(text);
    }

    /**
     * A null listener hides the cancel view; a non-null one shows it and receives its clicks.
     */
    public void setOnCancelListener(OnClickListener onCancelListener) {
        this.onCancelListener = onCancelListener;
        if (config.disabled) return;

        cancelView.setVisibility(onCancelListener == null ? View.GONE : View.VISIBLE);
        cancelView.setOnClickListener(onCancelListener);
    }

    public void setRetryListener(OnClickListener onRetryListener) {
        this.onRetryListener = onRetryListener;
    }

    public void setTextColor(int textColor) {
        if (config.disabled) return;

        errorText.setTextColor(textColor);
        loadingText.setTextColor(textColor);
    }

    public LoadingPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Config config = new Config();

        // Reads the LoadingPanel attributes, falling back to the style in the defStyle theme
        // attribute. Unset resource ids read as 0, which applyConfig and initRetryButton treat as
        // keeping the layout's own value.
        TypedArray attributeArray =
            context.obtainStyledAttributes(attrs, R.styleable.LoadingPanel, defStyle, 0);
        config.backgroundRes = attributeArray.getResourceId(R.styleable.LoadingPanel_loadingpanelBackgroundRes, 0);
        config.buttonTextStyle = attributeArray.getResourceId(R.styleable.LoadingPanel_loadingpanelButtonTextStyle, 0);
        config.buttonLayoutRes = attributeArray.getResourceId(R.styleable.LoadingPanel_loadingpanelButtonLayoutRes, 0);
        config.errorTextStyle = attributeArray.getResourceId(R.styleable.LoadingPanel_loadingpanelErrorTextStyle, 0);
        config.loadingTextStyle = attributeArray.getResourceId(R.styleable.LoadingPanel_loadingpanelLoadingTextStyle, 0);
        config.defaultRetryTextRes = attributeArray.getResourceId(R.styleable.LoadingPanel_loadingpanelDefaultButtonRetryTextRes,
            0);
        config.defaultCancelTextRes =
            attributeArray.getResourceId(R.styleable.LoadingPanel_loadingpanelDefaultButtonCancelTextRes, 0);
        config.defaultErrorTextRes = attributeArray.getResourceId(R.styleable.LoadingPanel_loadingpanelDefaultErrorTextRes, 0);
        // Defaults to true, so the panel swallows taps unless the attribute turns this off.
        config.catchClicks = attributeArray.getBoolean(R.styleable.LoadingPanel_loadingpanelCatchClicks, true);
        // 0 leaves the inflated panel's size alone; MATCH_PARENT and WRAP_CONTENT are negative, so
        // they still apply.
        config.width = attributeArray.getLayoutDimension(R.styleable.LoadingPanel_loadingpanelWidth, 0);
        config.height = attributeArray.getLayoutDimension(R.styleable.LoadingPanel_loadingpanelHeight, 0);
        attributeArray.recycle();

        applyConfig(config);
    }

    /**
     * The errorText argument is shown in the loading-text view beside the progress bar, not in the
     * error view. The button appears only when both retryText and retryListener are non-null.
     */
    public synchronized void showLoading(CharSequence errorText, CharSequence retryText, OnClickListener retryListener) {
        loadingCount++;
        isLoading = true;

        if (config.disabled) return;

        makeVisible();
        if (retryText != null && retryListener != null) {
            buttonContainer.setVisibility(View.VISIBLE);
            retryButton.setText(retryText);
            retryButton.setOnClickListener(retryListener);
        } else {
            buttonContainer.setVisibility(View.GONE);
        }

        this.errorText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(errorText)) {
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText(errorText);
        } else {
            loadingText.setVisibility(View.GONE);
        }
    }

    private void applyConfig(Config config) {
        this.config = config;
        if (config.disabled) return;

        // Setting an OnClickListener makes the panel clickable, so taps on it are consumed instead
        // of reaching the views underneath.
        if (config.catchClicks) {
            setOnClickListener(new NoOpClickListener(this));
        }
        // Passing this as the parent with attachToRoot false gives the inflated root proper layout
        // params, which the width and height below adjust before addView.
        View view = LayoutInflater.from(getContext()).inflate(Layout.view_loadingpanel, this,
            false);

        View panel = view.findViewById(Id.view_loadingpanel_container);
        if (config.width != 0) {
            panel.getLayoutParams().width = config.width;
        }
        if (config.height != 0) {
            panel.getLayoutParams().height = config.height;
        }
        addView(view);
        // These lookups search this view's children, so they only succeed after addView.
        this.errorText = (TextView) findViewById(Id.view_loading_error);
        this.progressBar = (ProgressBar) findViewById(Id.view_loading_progressbar);
        this.loadingText = (TextView) findViewById(Id.view_loading_text);
        this.cancelView = findViewById(Id.view_loading_cancel);


        setVisibility(View.INVISIBLE);

        initRetryButton();

        if (config.backgroundRes != 0) {
            view.setBackgroundResource(config.backgroundRes);
        }
        if (config.errorTextStyle != 0) {
            this.errorText.setTextAppearance(getContext(), config.errorTextStyle);
        }
        if (config.loadingTextStyle != 0) {
            loadingText.setTextAppearance(getContext(), config.loadingTextStyle);
        }
    }

    public void setLoadingText(int resId) {
        if (config.disabled) return;

        makeVisible();

        loadingText.setVisibility(View.VISIBLE);
        loadingText.setText(resId);
    }

    public LoadingPanelView(Context context, Config config) {
        super(context);
        applyConfig(config);
    }

    /**
     * Goes through showLoading, so the text appears with the progress bar and no button.
     */
    public synchronized void showErrorText(int errorTextResId) {
        showErrorWithButton(errorTextResId, 0, null);
    }

    /**
     * A resource id of 0 means none. showErrorWithButton(id, 0, listener) passes a null retry
     * text, so the button stays hidden even though a listener is given.
     */
    public synchronized void showErrorWithButton(int errorTextResId, int buttonRetryTextResId,
                                                 OnClickListener retryListener) {
        showLoading(errorTextResId == 0 ? null : getContext().getString(errorTextResId),
            buttonRetryTextResId == 0 ? null : getContext().getString(buttonRetryTextResId), retryListener);
    }

    public synchronized void showError(CharSequence text, CharSequence buttonText,
                                       OnClickListener listener) {
        isLoading = false;

        if (config.disabled) return;

        // When both buttonText and listener are null, the default cancel text is used; a listener
        // without text gets the default retry text. The matching default id must name a string,
        // because getString throws Resources.NotFoundException for an id of 0.
        if (buttonText == null && listener == null) {
            buttonText = getResources().getString(config.defaultCancelTextRes);
        } else if (buttonText == null) {
            buttonText = getResources().getString(config.defaultRetryTextRes);
        }
        retryButton.setText(buttonText);
        if (text == null) {
            text =
                Html.fromHtml(getResources().getString(config.defaultErrorTextRes));
        }
        cancelView.setVisibility(View.GONE);
        setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        buttonContainer.setVisibility(View.VISIBLE);
        errorText.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.GONE);
        errorText.setText(text);
        // With no listener, the button just hides the panel.
        retryButton.setOnClickListener(listener == null ? new HideClickListener() : listener);
        requestLayout();
    }

    public synchronized boolean isLoading() {
        return isLoading;
    }

    /**
     * Used by showError when no listener is supplied; it calls the outer panel's hide.
     */
    private class HideClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            hide();
        }
    }

    /**
     * A zero in any id or size field means not set. disabled is private, so only the enclosing
     * class, as in create, can turn it on.
     */
    public static class Config {
        public int loadingTextStyle;
        public int buttonTextStyle;
        public int buttonLayoutRes;
        public int errorTextStyle;
        public int backgroundRes;
        public int defaultErrorTextRes;
        public int defaultRetryTextRes;
        public int defaultCancelTextRes;
        public boolean catchClicks;
        public int width;
        private boolean disabled = false;
        public int height;
    }

}
