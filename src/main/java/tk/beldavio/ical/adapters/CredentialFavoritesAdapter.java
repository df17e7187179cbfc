/*
 * Lists saved credential input adapters as rows, each showing a profile name and a data-source
 * description, plus a compression note when compression is enabled. In editable mode the bound
 * holder is set as the tag of the remove and profile-name views. A single onClick handler reads it
 * back to find the input adapter. The remove view opens a delete confirmation and the profile name
 * opens a rename dialog. Any other click reports a selection to the listener. In read-only mode
 * the remove view is hidden and only the row's own click listener is set.
 */
package tk.beldavio.ical.adapters;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import tk.beldavio.android.deprecatedutils.views.adapters.ViewHolderAdapter;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.views.DataSourceView;
import tk.beldavio.icalimportexport.R;

public class CredentialFavoritesAdapter extends ViewHolderAdapter<CredentialInputAdapter, CredentialFavoritesAdapter.FavoriteHolder> implements View.OnClickListener {

    /**
     * Receives row selections; onClick calls it directly for any click that is not on the remove
     * or profile-name view.
     */
    FavoriteListener listener;
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.adapters.FavoriteAdapter");
    /**
     * Fixed at construction; it decides whether the remove and profile-name views get click
     * listeners and holder tags.
     */
    private boolean editable;

    public interface FavoriteListener {
        void onSelect(CredentialInputAdapter adapter);

        void onDelete(CredentialInputAdapter adapter, CredentialFavoritesAdapter favoritesAdapter);

        void onChanged(CredentialInputAdapter inputAdapter);
    }

    @Override
    public void onClick(View v) {
        // Runs before anything else so the clicked view is handled by the debouncer before any
        // dialog opens or callback runs.
        ClickDebouncer.disableTemporarily(v);

        // Expects the clicked view's tag to be a FavoriteHolder; bindView sets this tag on the
        // remove and profile-name views when editable.
        FavoriteHolder holder = (FavoriteHolder) v.getTag();

        // The holder field is typed BasicInputAdapter, but bindView only ever stores
        // CredentialInputAdapter elements, so this cast holds.
        final CredentialInputAdapter inputAdapter = (CredentialInputAdapter) holder.adapter;
        if (v.getId() == R.id.list_item_favorites_remove) {
            // Only shows a confirmation; the deletion is left to CredentialDeleteListener, which
            // receives this adapter and the input adapter.
            DialogFactory.showDeleteGenericDialog(v.getContext(), inputAdapter.getProfileName(), new CredentialDeleteListener(this, inputAdapter), null);
        } else if (v.getId() == R.id.list_item_favorites_profilename) {
            // Rename dialog prefilled with the current profile name; CredentialCallbackListener
            // receives the result together with this adapter.
            DialogFactory.showFavoriteInputDialog(v.getContext(), inputAdapter.getProfileName(), new CredentialCallbackListener(this, inputAdapter));
        } else {
            listener.onSelect(inputAdapter);
        }
    }

    public CredentialFavoritesAdapter(List<CredentialInputAdapter> elements, FavoriteListener listener, boolean editable) {
        super(elements, R.layout.list_item_favorites);
        this.listener = listener;
        this.editable = editable;
    }

    @Override
    public void initViewHolder(View view, FavoriteHolder holder) {
        holder.profileName = (TextView) view.findViewById(R.id.list_item_favorites_profilename);
        holder.text = (TextView) view.findViewById(R.id.list_item_favorites_text);
        // Set in both modes, so selecting a row works even when the list is read-only.
        view.setOnClickListener(this);

        holder.removeButton = view.findViewById(R.id.list_item_favorites_remove);

        if (!editable) {
            holder.removeButton.setVisibility(View.GONE);
        } else {
            holder.removeButton.setOnClickListener(this);
            holder.profileName.setOnClickListener(this);
        }
    }

    @Override
    public void bindView(CredentialInputAdapter element, int position, FavoriteHolder holder) {
        Resources resources = holder.text.getResources();
        // The description comes from DataSourceView, and the optional compression note is appended
        // after it.
        SpannableStringBuilder description = DataSourceView.buildDescription(holder.text, element);
        if (element.isCompressionEnabled()) {
            description.append(HtmlText.fromHtml(resources.getString(R.string.activity_import_dialog_compression)));
        }
        // The text always ends with a newline and a space, which adds one extra line below the
        // description.
        description.append("\n ");

        holder.text.setText(description);

        // The tag is the holder itself, and its adapter field is refreshed below, so onClick
        // always sees the element bound most recently.
        if (editable) {
            holder.removeButton.setTag(holder);
            holder.profileName.setTag(holder);
        }

        holder.adapter = element;

        LOG.debug("Profilename: [{}]", element.getProfileName());

        // A null or empty profile name shows the default label; otherwise the name is inserted
        // into the formatted template.
        if (TextUtils.isEmpty(element.getProfileName())) {
            holder.profileName.setText(HtmlText.fromHtml(resources.getString(R.string.activity_import_dialog_favorites_profilename_default)));
        } else {
            holder.profileName.setText(HtmlText.fromHtml(resources.getString(R.string.activity_import_dialog_favorites_profilename, element.getProfileName())));
        }
    }

    @Override
    public FavoriteHolder createViewHolder() {
        return new FavoriteHolder();
    }

    class FavoriteHolder {
        private TextView text;
        private TextView profileName;
        private View removeButton;
        private BasicInputAdapter adapter;
    }
}
