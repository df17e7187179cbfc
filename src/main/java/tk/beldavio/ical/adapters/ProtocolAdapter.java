/*
 * Offers the connection types a user can pick, one row per CredentialInputAdapter.TYPE showing its
 * label and icon. The constructor chooses one of two lists. With withImport set, the list starts
 * with EMAIL and may add a document-create and a tree-save entry. Otherwise it includes WEB and
 * may add only the document-open entry. Document entries need KitKat or newer and
 * DocumentConnectionHandle reporting the matching action as available. positionOf maps a type back
 * to its row.
 */
package tk.beldavio.ical.adapters;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.adapters.ViewHolderAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.connectionhandles.DocumentConnectionHandle;
import tk.beldavio.icalimportexport.R;

public class ProtocolAdapter extends ViewHolderAdapter<CredentialInputAdapter.TYPE, ProtocolAdapter.ProtocolHolder> {


    public ProtocolAdapter(Context context, boolean withImport) {
        super(R.layout.list_item_protocol);

        // withImport selects the list built by createProtocols; otherwise openProtocols is used.
        if (withImport) {
            setItems(createProtocols(context));
        } else {
            setItems(openProtocols(context));
        }
    }

    /**
     * Returns FILE, FTP, WEB and WEBDAV in that order, plus DOCUMENT at the end when opening
     * documents is possible; before KitKat this is 4 entries.
     */
    private List<CredentialInputAdapter.TYPE> openProtocols(final Context context) {
        List<CredentialInputAdapter.TYPE> protocols = new LinkedList<>();
        protocols.add(CredentialInputAdapter.TYPE.FILE);
        protocols.add(CredentialInputAdapter.TYPE.FTP);
        protocols.add(CredentialInputAdapter.TYPE.WEB);
        protocols.add(CredentialInputAdapter.TYPE.WEBDAV);

        // The SDK check comes first, so isAvailable is only called on KitKat or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentConnectionHandle.isAvailable(context, DocumentConnectionHandle.DOCUMENT_TYPE.OPEN)) {
            protocols.add(CredentialInputAdapter.TYPE.DOCUMENT);
        }

        return protocols;
    }


    /**
     * Up to six entries: EMAIL, FILE, FTP and WEBDAV always, then DOCUMENT and DOCUMENT_SAVE.
     */
    private List<CredentialInputAdapter.TYPE> createProtocols(final Context context) {
        List<CredentialInputAdapter.TYPE> protocols = new LinkedList<>();

        protocols.add(CredentialInputAdapter.TYPE.EMAIL);

        protocols.add(CredentialInputAdapter.TYPE.FILE);
        protocols.add(CredentialInputAdapter.TYPE.FTP);

        protocols.add(CredentialInputAdapter.TYPE.WEBDAV);

        // The two document checks are independent, so either entry can appear without the other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (DocumentConnectionHandle.isAvailable(context, DocumentConnectionHandle.DOCUMENT_TYPE.CREATE)) {
                protocols.add(CredentialInputAdapter.TYPE.DOCUMENT);
            }

            if (DocumentConnectionHandle.isAvailable(context, DocumentConnectionHandle.DOCUMENT_TYPE.OPEN_TREE)) {
                protocols.add(CredentialInputAdapter.TYPE.DOCUMENT_SAVE);
            }
        }

        return protocols;
    }

    @Override
    public void initViewHolder(View view, ProtocolHolder holder) {
        holder.text = (TextView) view.findViewById(R.id.list_item_protocol_text);
        holder.image = (ImageView) view.findViewById(R.id.list_item_protocol_image);
    }

    @Override
    public void bindView(CredentialInputAdapter.TYPE element, int position, ProtocolHolder holder) {
        // Both resource ids come from the enum constant itself.
        holder.text.setText(element.getTextRes());
        holder.image.setImageResource(element.getDrawableRes());
    }

    /**
     * Linear scan comparing enum identity. A type not in the list returns 0, the same as the first
     * row; for example, WEB in the import list maps to the EMAIL row.
     */
    public int positionOf(CredentialInputAdapter.TYPE type) {
        for (int i = 0; i < getCount(); i++) {
            if (itemAt(i) == type) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public ProtocolHolder createViewHolder() {
        return new ProtocolHolder();
    }

    class ProtocolHolder {
        private TextView text;
        private ImageView image;
    }
}
