/*
 * Shows one network as a row with a label, a remove button, a name-only checkbox and a header
 * hidden by default. bind sets the network and which controls show, and updateText builds the
 * label from the checkbox. setFilterItemListener wires both controls to ItemClickListener and
 * ItemCheckedListener, which call back into the listener and this row.
 */
package tk.beldavio.ical.views.network;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.icalimportexport.R;

public class WlantListItem extends LinearLayout {
    private TextView text;
    private TextView header;
    /**
     * Null until bind; ItemClickListener treats null as the row that starts a rescan.
     */
    WlanItem item;
    private ImageView removeButton;
    private CheckBox nameOnlyCheckBox;

    public TextView getHeader() {
        return header;
    }

    public interface FilterItemListener {
        void onRetry();

        void onItemClick(WlanItem item);

        void onItemCheckedChange(WlanItem item, boolean checked);
    }

    public WlantListItem(Context context) {
        super(context);
        initViews();
    }

    /**
     * Makes fresh wrappers on each call, replacing any listeners the controls had before.
     */
    public void setFilterItemListener(FilterItemListener listener) {

        removeButton.setOnClickListener(new ItemClickListener(this, listener));
        nameOnlyCheckBox.setOnCheckedChangeListener(new ItemCheckedListener(this, listener));
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.list_item_wlan, this);
        text = (TextView) findViewById(R.id.list_item_wlan_text);
        removeButton = (ImageView) findViewById(R.id.list_item_wlan_button);
        header = (TextView) findViewById(R.id.list_item_wlan_header);
        nameOnlyCheckBox = (CheckBox) findViewById(R.id.list_item_wlan_check_name_only);
        // Hidden until bind asks for it, so an unbound row shows neither checkbox nor header.
        nameOnlyCheckBox.setVisibility(GONE);

        header.setVisibility(GONE);
    }

    /**
     * Needs a bound item, since both branches read its name. A checked box gives the name-only
     * text, and an unchecked one the text with name and BSSID.
     */
    final void updateText() {
        if (nameOnlyCheckBox.isChecked()) {
            text.setText(HtmlText.fromHtml(text.getResources().getString(R.string.view_networktype_item_wlan_no_address, item.getName())));
        } else {
            text.setText(HtmlText.fromHtml(text.getResources().getString(R.string.view_networktype_item_wlan, item.getName(), item.getBssid())));
        }
    }

    public WlantListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public WlantListItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Setting the checkbox while a listener is attached fires it, so the item's flag is written
     * back with the same value.
     */
    public void bind(WlanItem item, boolean removable, boolean nameOnlyCheckable) {
        this.item = item;
        if (removable) {
            removeButton.setVisibility(VISIBLE);
            removeButton.setImageResource(R.drawable.ic_remove_circle_outline_black_24dp);
        } else {
            removeButton.setVisibility(GONE);
        }

        if (nameOnlyCheckable) {
            nameOnlyCheckBox.setVisibility(VISIBLE);
            // Restores the box from the item's stored flag, so a rebuilt row keeps the user's
            // choice.
            nameOnlyCheckBox.setChecked(item.isNameOnly());

        } else {
            nameOnlyCheckBox.setVisibility(GONE);
        }

        updateText();


    }


}
