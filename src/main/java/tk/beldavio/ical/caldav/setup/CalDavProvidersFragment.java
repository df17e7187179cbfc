/*
 * Lists the CalDAV providers from the app resources and sends a tap on one to the next setup
 * screen. onViewCreated fills a ListView through CalDavProviderAdapter, which gets this fragment
 * as its click listener. onClick reads the tapped provider from the view tag and either opens it
 * at once or asks for confirmation first, with ProviderClickListener2 calling back into
 * openProvider if the user agrees.
 */
package tk.beldavio.ical.caldav.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import tk.beldavio.android.deprecatedutils.views.adapters.ItemListAdapter;
import tk.beldavio.ical.adapters.CalDavProviderAdapter;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.dashboard.OAuthFragment;
import tk.beldavio.ical.model.CalDAVProvider;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.R;

public class CalDavProvidersFragment extends BaseCalendarFragment implements View.OnClickListener {
    @Override
    protected String getSubtitle() {
        return getString(R.string.fragment_caldavproviders_subtitle);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.fragment_caldav_title);
    }

    @Override
    public void onClick(View v) {
        // The tag must hold a CalDAVProvider; any other tag makes this cast fail.
        CalDAVProvider provider = (CalDAVProvider) v.getTag();

        // An order of 0 opens the provider directly; any other value goes into a confirmation
        // dialog, and only its confirm button opens the provider.
        if (provider.getOrder() == 0) {
            openProvider(provider);
        } else {
            DialogFactory.createConfirmDialog(getContext(), R.string.fragment_caldavproviders_dialog_experimental_title,
                    provider.getOrder(), R.string.fragment_caldavproviders_dialog_experimental_yes,
                    R.string.dialog_certificate_cancel, new ProviderClickListener2(this, provider), null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView list = (ListView) view.findViewById(R.id.fragment_caldavproviders_list);
        ItemListAdapter<CalDAVProvider> adapter = new CalDavProviderAdapter(this);

        adapter.setItems(CalDAVProvider.getProviders(getResources()));
        list.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_caldavproviders, container, false);
    }

    /**
     * Package-private so ProviderClickListener2 can call it. OAuth providers start OAuthFragment
     * with an empty bundle; all others pass the provider to CalDavConnectFragment as arguments.
     */
    void openProvider(CalDAVProvider provider) {
        if (provider.getUrlType() == CalDAVProvider.URL_TYPE.OAUTH) {
            getStartActivity().startFragment(OAuthFragment.class, new Bundle(), 0, true);
        } else {
            getStartActivity().startFragment(CalDavConnectFragment.class, CalDavConnectFragment.createProviderArguments(
                    provider), 0, true);
        }
    }
}
