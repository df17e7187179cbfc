/*
 * Shows a data source as an icon, a type label and indented detail lines, plus an edit button
 * whose clicks go to an outside listener. The static buildDescription does the text work and can
 * be called for any TextView: the icon and its spacing scale from that view's line height, network
 * types show a URL and non-network types a path, and e-mail sources show file name, recipient and
 * subject. When a username is set a masked password line follows it, and the real password is
 * never placed in the text.
 */
package tk.beldavio.ical.views;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.tools.ExtraLineHeightSpan;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.icalimportexport.R;

public class DataSourceView extends LinearLayout implements View.OnClickListener {
    private TextView infoView;
    /**
     * Receives clicks from the edit button only, with this view as the source.
     */
    private OnClickListener externalClickListener;
    private View editButton;

    public DataSourceView(Context context) {
        super(context);

        initView();
    }

    public DataSourceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public DataSourceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    public static SpannableStringBuilder buildDescription(TextView parent, CredentialInputAdapter credentialInputAdapter) {
        return buildDescription(parent, credentialInputAdapter, 0);
    }

    @Override
    public void onClick(View v) {
        if (externalClickListener != null) {
            externalClickListener.onClick(this);
        }
    }

    public void setCredentialInputAdapter(CredentialInputAdapter credentialInputAdapter) {
        infoView.setText(buildDescription(infoView, credentialInputAdapter));
    }

    /**
     * Only stores the listener and never passes it to the superclass, so the layout itself is not
     * wired for clicks and only the edit button triggers it.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        externalClickListener = l;
    }

    public static SpannableStringBuilder buildDescription(TextView parent, CredentialInputAdapter credentialInputAdapter,
                                                          int bottomMargin) {
        // A null adapter yields just the invalid-adapter message, with no icon.
        if (credentialInputAdapter == null) {
            return new SpannableStringBuilder(parent.getResources().getString(R.string.error_invalid_adapter));
        }

        Drawable drawable = ContextCompat.getDrawable(parent.getContext(), credentialInputAdapter.getType().getDrawableRes());

        // The icon is 90% of the line height: a 40 px line gives a 36 px square.
        int drawableSize = (int) ((double) parent.getLineHeight() * 0.9);
        drawable.setBounds(0, 0, drawableSize, drawableSize);

        // The two leading spaces are placeholders: the first is replaced by the icon, the second
        // carries the extra line height.
        SpannableString markerString = new SpannableString("  " + parent.getResources().getString(credentialInputAdapter.getType().getTextRes()));

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder().append(markerString);

        // Adds one sixth of the line height (integer division, so 40 px gives 6) at the second
        // character to give the icon row extra room.
        spannableStringBuilder.setSpan(new ExtraLineHeightSpan(parent.getLineHeight() / 6), 1, 2, 0);
        spannableStringBuilder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0, 1, 0);

        if (credentialInputAdapter.getType() != CredentialInputAdapter.TYPE.EMAIL) {
            spannableStringBuilder.append("\n\t");

            if (credentialInputAdapter.getType().isNetworkType()) {
                spannableStringBuilder.append(HtmlText.fromHtml(parent.getResources().getString(R.string.view_datasource_url, credentialInputAdapter.getUrl().toString())));
            } else {
                spannableStringBuilder.append(HtmlText.fromHtml(parent.getResources().getString(R.string.view_datasource_path, credentialInputAdapter.getUrl().toString())));
            }

            String username = credentialInputAdapter.getUsername();
            if (!TextUtils.isEmpty(username)) {
                spannableStringBuilder.append("\n\t").append(HtmlText.fromHtml(parent.getResources().getString(R.string.activity_import_dialog_username, username)));
                // A fixed "***" stands in for the password whenever a username exists.
                spannableStringBuilder.append("\n\t").append(HtmlText.fromHtml(parent.getResources().getString(R.string.activity_import_dialog_password, "***")));
            }
        } else {
            spannableStringBuilder.append("\n\t").append(HtmlText.fromHtml(parent.getResources().getString(R.string.view_datasource_filename, credentialInputAdapter.getUrl().getFileName())));
            String emailAddress = credentialInputAdapter.getLoginName();
            // For e-mail sources the adapter's password text is shown as the subject line.
            String emailSubject = credentialInputAdapter.getPasswordText();

            if (!TextUtils.isEmpty(emailAddress)) {
                spannableStringBuilder.append("\n\t").append(HtmlText.fromHtml(parent.getResources().getString(R.string.view_datasource_email_recipient, emailAddress)));
            }

            if (!TextUtils.isEmpty(emailSubject)) {
                spannableStringBuilder.append("\n\t").append(HtmlText.fromHtml(parent.getResources().getString(R.string.view_datasource_email_subject, emailSubject)));
            }
        }

        // A zero-length span at the very end adds the requested bottom spacing; 0 or less adds
        // nothing.
        if (bottomMargin > 0) {
            int spanMarker = spannableStringBuilder.length();

            spannableStringBuilder.setSpan(new ExtraLineHeightSpan(bottomMargin), spanMarker, spanMarker, 0);
        }
        return spannableStringBuilder;
    }

    private void initView() {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_datasource, this);
        infoView = (TextView) findViewById(R.id.view_datasource_info);
        editButton = findViewById(R.id.view_datasource_edit);

        editButton.setOnClickListener(this);
    }
}
