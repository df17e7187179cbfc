/*
 * Lets the user pick a network condition (all, WLAN or no roaming) and, for WLAN, keep a list of
 * pinned networks. The spinner holds the type and the filter container holds one WlantListItem row
 * per pinned network after a first unbound row. setFilter loads the state, and refreshFilterItems
 * rebuilds rows whenever pinnedNetworks changes. Tapping the unbound row calls onRetry, which
 * reads the current WLAN and opens a pick dialog. A picked network is appended through
 * PinnedItemAddListener, and a confirmed delete removes it through RemoveItemClickListener.
 */
package tk.beldavio.ical.views.network;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import tk.beldavio.ical.adapters.WlanListAdapter;
import tk.beldavio.ical.exceptions.CoarseLocationException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.network.LocationPermissionHelper;
import tk.beldavio.ical.tools.network.NetworkUtils;
import tk.beldavio.icalimportexport.R;

public class NetworkTypeWidget extends LinearLayout implements WlantListItem.FilterItemListener {
    ViewGroup filterContainer;
    private WifiManager wifiManager;
    private List<WlanItem> scannedItems = new LinkedList<>();
    ArrayList<WlanItem> pinnedNetworks = new ArrayList<>();
    private WlanListAdapter listAdapter;
    private Spinner typeSpinner;
    private LocationPermissionHelper fragmentHelper;

    public NetworkTypeWidget(Context context) {
        super(context);
        initViews();
    }

    /**
     * Spinner positions map as ALL 0, WLAN 1, NOT_ROAMING 2; NONE has no position and is reported
     * only when the widget is GONE.
     */
    public enum NETWORK_TYPE {
        ALL,
        WLAN,
        NONE,
        NOT_ROAMING
    }


    /**
     * Call before relying on onRetry or the permission forwards, since this creates
     * fragmentHelper. NONE becomes ALL, and NOT_ROAMING (ordinal 3) goes to position 2 because
     * NONE takes ordinal 2. The list is copied into pinnedNetworks, so later edits do not touch
     * the caller's list; null leaves it empty.
     */
    public void setFilter(NETWORK_TYPE filterType, List<WlanItem> filterItems, Fragment fragment) {
        this.fragmentHelper = new LocationPermissionHelper(fragment);
        if (filterType == NETWORK_TYPE.NONE) {
            filterType = NETWORK_TYPE.ALL;
        }
        pinnedNetworks.clear();

        if (filterItems != null) {
            pinnedNetworks.addAll(filterItems);
        }
        if (filterType.ordinal() == 3) {
            typeSpinner.setSelection(2);
        } else {
            typeSpinner.setSelection(filterType.ordinal());
        }

        refreshFilterItems();
    }

    /**
     * Inverse of setFilter's mapping: position 2 gives NOT_ROAMING and any other position than 1
     * or 2 gives ALL.
     */
    public NETWORK_TYPE getNetworkType() {
        if (getVisibility() == GONE) {
            return NETWORK_TYPE.NONE;
        } else {
            int typeIndex = typeSpinner.getSelectedItemPosition();
            switch (typeIndex) {
                case 1: {
                    return NETWORK_TYPE.WLAN;
                }
                case 2: {
                    return NETWORK_TYPE.NOT_ROAMING;
                }
                default: {
                    return NETWORK_TYPE.ALL;
                }
            }
        }
    }

    /**
     * Every container child must be a WlantListItem, or the casts fail. Child i+1 shows pinned
     * network i. Example: one child and two pinned networks inflates and binds children 1 and 2,
     * then stops at i=2. Three children and one pinned network binds child 1, then removes child 2
     * at i=1 and stops.
     */
    final void refreshFilterItems() {
        for (int i = 0; i < filterContainer.getChildCount(); i++) {
            WlantListItem child = (WlantListItem) filterContainer.getChildAt(i);
            child.setFilterItemListener(this);
        }

        // the first child of the container is not bound to a pinned network
        int i = 0;
        while (i < filterContainer.getChildCount() - 1 || i < pinnedNetworks.size()) {
            if (i >= pinnedNetworks.size()) {
                // remove surplus item view
                filterContainer.removeViewAt(i + 1);
                // Skips i++ because removal shifts the next surplus view into slot i+1.
                continue;
            } else {
                if (i >= filterContainer.getChildCount() - 1) {
                    // inflate a new item view into the container
                    LayoutInflater.from(getContext()).inflate(R.layout.layout_list_item_wlan, filterContainer, true);
                }

                WlantListItem item = (WlantListItem) filterContainer.getChildAt(i + 1);
                item.bind(pinnedNetworks.get(i), true, true);
                item.setFilterItemListener(this);
            }
            i++;
        }
    }


    /**
     * Returns the live list this widget edits, including name-only flags set by the checkboxes.
     */
    public ArrayList<WlanItem> getPinnedNetworks() {
        return pinnedNetworks;
    }

    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_networktype, this);
        filterContainer = (ViewGroup) findViewById(R.id.view_networktype_filtercontainer);
        typeSpinner = (Spinner) findViewById(R.id.view_networktype_type);
        listAdapter = new WlanListAdapter(getContext());


        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, new CharSequence[]{getContext().getString(R.string.view_networktype_type_all),
                getContext().getString(R.string.view_networktype_type_wlan),
                getContext().getString(R.string.view_networktype_type_no_roaming),
        });

        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));

        // pinnedNetworks is still empty here, so this strips every child after the first.
        refreshFilterItems();

        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        scannedItems.clear();
    }

    public NetworkTypeWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();

    }

    public NetworkTypeWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Returns false when setFilter was never called; otherwise reports whatever the helper
     * reports.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions,
                                              int[] grantResults) {
        if (fragmentHelper == null) {
            return false;
        }
        return fragmentHelper.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (fragmentHelper == null) {
            return false;
        }
        return fragmentHelper.onActivityResult(requestCode, resultCode);
    }

    /**
     * scannedItems ends up holding at most the connected network, or nothing when there is none. A
     * connected network without a valid name raises CoarseLocationException, which onRetry turns
     * into a permission prompt. The method either throws or returns true.
     */
    private boolean updateNetworkList() throws CoarseLocationException {
        scannedItems.clear();

        WlanItem connectedItem = NetworkUtils.currentWlan(getContext(), false);
        if (connectedItem != null) {
            if (!connectedItem.hasValidName()) {
                throw new CoarseLocationException(false);
            }
            scannedItems.add(connectedItem);
        }

        ArrayList<WlanItem> items = new ArrayList<>(scannedItems);
        // Pinned networks sort first, by name among themselves.
        Collections.sort(items, (item1, item2) -> {
            boolean available1 = pinnedNetworks.contains(item1);
            boolean available2 = pinnedNetworks.contains(item2);
            if (available1 && available2) {
                return item1.getName().compareTo(item2.getName());
            } else {
                return available1 ? -1 : 1;
            }
        });


        listAdapter.setConnectedItems(new HashSet<>(pinnedNetworks));
        listAdapter.setItems(items);

        return true;
    }

    @Override
    public void onRetry() {
        try {
            if (updateNetworkList()) {
                DialogFactory.showWlanScanDialog(getContext(), listAdapter, pinnedNetworks, new PinnedItemAddListener(this));
            }
        } catch (CoarseLocationException e) {
            String title = getResources().getString(R.string.dialog_error_title);
            String error = ExceptionToString.getErrorMessage(e, getContext());
            String resolution = getResources().getString(R.string.view_sync_resolution_grant_coarse_location_access);
            String cancelText = getResources().getString(R.string.cancel);

            DialogFactory.createConfirmDialog(
                    getContext(),
                    title,
                    error,
                    resolution,
                    cancelText,
                    (dialog, which) -> {
                        // Requests the location permission with a retry as the callback, so the
                        // scan is attempted again after the request.
                        fragmentHelper.request(() -> onRetry());
                    }, null);
        }
    }

    @Override
    public void onItemClick(WlanItem item) {
        DialogFactory.showDeleteGenericDialog(getContext(), item.getName(),
                new RemoveItemClickListener(this, item), null);
    }

    /**
     * The item is an element of pinnedNetworks, so the flag is kept in the list getPinnedNetworks
     * returns.
     */
    @Override
    public void onItemCheckedChange(WlanItem item, boolean checked) {
        item.setNameOnly(checked);
    }
}
