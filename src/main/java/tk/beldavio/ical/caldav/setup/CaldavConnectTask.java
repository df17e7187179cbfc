/*
 * Runs the CalDAV connection attempt off the UI thread for CalDavConnectFragment and sends the
 * outcome back to it. The background step fetches the calendar list and retries once with https
 * when an http URL fails. If that still fails, it asks the fragment for a credentials adapter
 * before rethrowing. In the result pair the background step fills either the calendars half or the
 * adapter half, and onSuccess branches on which one is set. onError and reportError decide which
 * error is shown, and when an account exists they offer to continue with its stored data.
 */
package tk.beldavio.ical.caldav.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.impl.handler.caldav.InvalidResponseException;

import java.io.FileNotFoundException;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.dashboard.InputFragment;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.R;

class CaldavConnectTask extends BaseProgressTask<Void, Pair<List<CalendarInfo>, CredentialInputAdapter>> {
    final String url;
    final String username;
    final String password;
    final CalDavConnectFragment calDavConnectFragment;

    /**
     * Set only when the https retry succeeded; onSuccess then writes it into the URL field, so the
     * field shows the address that worked.
     */
    private String resolvedUrl = null;

    CaldavConnectTask(CalDavConnectFragment calDavConnectFragment, Fragment context, LoadingPanelView loadingPanel, String url, String username, String password) {
        super(context, loadingPanel);
        this.calDavConnectFragment = calDavConnectFragment;
        this.url = url;
        this.username = username;
        this.password = password;
    }

    @Override protected Pair<List<CalendarInfo>, CredentialInputAdapter> doInBackground(Void aVoid) throws SardineException, FileNotFoundException {
        try {
            List<CalendarInfo> calendars;
            try {
                calendars = calDavConnectFragment.fetchCalendars(url, username, password);
            } catch (Exception e) {
                // Only http URLs get a second try; for any other URL the first failure goes
                // straight to the outer catch.
                if (!url.startsWith("http://")) {
                    throw e;
                }
                CalDavConnectFragment.LOG.info("Trying https intead of http");
                try {
                    String newUrl = "https://" + url.substring("http://".length());
                    calendars = calDavConnectFragment.fetchCalendars(newUrl, username, password);
                    resolvedUrl = newUrl;
                }
                catch (Exception ignored) {
                    // Report the error of the original url
                    throw e;
                }
            }
            return new Pair<>(calendars, null);
        } catch (Exception firstException) {
            // Any fetch failure, including one after the https retry, gets one more chance: if the
            // fragment can supply a credentials adapter for these inputs, the task succeeds with
            // that adapter and no calendars.
            CredentialInputAdapter credentialInputAdapter = calDavConnectFragment.tryFindCredentialsAdapter(url, username, password);
            if (credentialInputAdapter != null) {
                return new Pair<>(null, credentialInputAdapter);
            } else {
                throw firstException;
            }
        }
    }

    @Override protected void onSuccess(Pair<List<CalendarInfo>, CredentialInputAdapter> calendarInfos) {
        super.onSuccess(calendarInfos);

        // A set adapter half means the fetch failed but another input path exists. The dialog's
        // two buttons open the credentials screen, one without sync and one with it, which becomes
        // the withSync flag.
        if (calendarInfos.second != null) {
            DialogInterface.OnClickListener clickListener = (dialogInterface, i) -> openCredentialsScreen(calendarInfos.second, false);
            DialogInterface.OnClickListener importListener = (dialogInterface, i) -> openCredentialsScreen(calendarInfos.second, true);
            DialogFactory.createCalDavImportDialog(getContext(), clickListener, importListener);
        } else {
            if (resolvedUrl != null) {
                calDavConnectFragment.urlInput.setText(resolvedUrl);
            }
            // With autoConnect set, the fetched list, possibly empty, is handed to
            // removeUnusedAccount before the chooser or the toast.
            if (calDavConnectFragment.autoConnect) {
                calDavConnectFragment.removeUnusedAccount(calendarInfos.first);
            }

            // A null or empty list shows a toast instead of opening an empty chooser.
            if (calendarInfos.first != null && calendarInfos.first.size() > 0) {
                calDavConnectFragment.openCalendarChooser(username, password, calendarInfos.first);
            } else {
                Toast.makeText(getActivity(), R.string.activity_caldavconnect_no_calendars_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openCredentialsScreen(CredentialInputAdapter credentialInputAdapter, boolean withSync) {
        // Pops the back stack first, then starts the input fragment for a result with request code
        // 0, passing the base calendar and the adapter.
        calDavConnectFragment.popBackStackAndReturn();
        calDavConnectFragment.startFragmentForResult(InputFragment.class,
            InputFragment.createArguments(true, calDavConnectFragment.getBaseCalendar(), withSync, credentialInputAdapter),
            0, true);
    }

    @Override protected void onError(Exception e) {
        // If the message built for this exception contains the generic default error text, the
        // error is reported wrapped in InvalidResponseException. Otherwise it goes through the
        // fragment's localizeException.
        if (ExceptionToString.getErrorMessage(e, getContext()).contains(getContext().getString(R.string.error_default))) {
            super.onError(new InvalidResponseException(e));
        } else {
            super.onError(calDavConnectFragment.localizeException(e));
        }

        // If something went wrong we probably don't want to have the account
        if (calDavConnectFragment.autoConnect) {
            // Shows the delete button so the auto-connected account can be removed after a
            // failure.
            calDavConnectFragment.deleteButton.setVisibility(View.VISIBLE);
        }
    }

    @Override protected void reportError(Activity activity, Exception e) {
        // Without an existing account, the base error report is used. With one, the error dialog
        // gets a continue-anyway button that opens the calendar chooser using the username,
        // password and calendar list stored on that account.
        if (calDavConnectFragment.account == null) {
            super.reportError(activity, e);
        } else {
            DialogInterface.OnClickListener ignoreListener = (dialogInterface, i) -> {
                calDavConnectFragment.openCalendarChooser(calDavConnectFragment.accountHelper.getUsername(calDavConnectFragment.account), calDavConnectFragment.accountHelper.getPassword(calDavConnectFragment.account), calDavConnectFragment.accountHelper.getCalendarInfos(calDavConnectFragment.account));
            };

            DialogFactory.showErrorDialog(activity, e, null, calDavConnectFragment.getString(R.string.continue_anyways), ignoreListener);
        }
    }
}
