/*
 * Collects a CalDAV server address, username and password, checks them and starts a connection in
 * the background. The address is split between a ProtocolView that supplies the scheme and a text
 * field that holds the rest, and getUrl joins the two. Providers loaded in onCreate are matched to
 * the current address by URL prefix in findProvider, and the match decides both the validation
 * rules and which views updateProviderViews shows. onViewCreated reads the arguments built by
 * createUriArguments or createProviderArguments, fills the fields and, when "caldavuri" was given,
 * presses the proceed button itself, so the path runs onClick, then validateInput, then
 * connectAsync.
 */
package tk.beldavio.ical.caldav.setup;

import android.accounts.Account;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.ralrenor.sardine.impl.SardineException;

import java.io.FileNotFoundException;
import java.util.List;

import app.util.ViewUtils;
import tk.beldavio.ical.exceptions.ICloudTwoStepException;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;
import tk.beldavio.ical.model.CalDAVProvider;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.tasks.CalendarLoadTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.ical.tools.url.PathEncoder;
import tk.beldavio.ical.views.ProtocolView;
import tk.beldavio.icalimportexport.R;

public class CalDavConnectFragment extends BaseCalendarFragment implements View.OnClickListener {
  static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.fragments.caldav.CalDavConnectFragment");
  EditText urlInput;
  EditText usernameInput;
  TextView passwordInput;
  AccountHelper accountHelper;
  /**
   * Assigned only when the arguments carry "caldavuri", from the initial URI and username, and it
   * stays null otherwise; removeUnusedAccount and the delete dialog use it.
   */
  Account account;
  /**
   * Set only for "caldavuri" arguments; it makes onViewCreated run the proceed click once, after
   * the fields are filled.
   */
  boolean autoConnect = false;
  private View proceedButton;
  private View knownUrlsButton;
  private View leavePasswordBlankView;
  private View urlContainer;
  private TextView providerTitleView;
  private TextView providerUrlView;
  /**
   * Filled in onCreate, which runs before onViewCreated, so findProvider already has a list when
   * the fields are first set.
   */
  private List<CalDAVProvider> providers;
  private String initialUri;
  private String initialPassword;
  private String initialUsername;
  private ProtocolView protocolView;
  View deleteButton;


  /**
   * Checks every field in one pass and puts an error on each bad one, but moves focus only to the
   * first failure, because focus is requested only while isValid is still true. Returns true only
   * if all checks pass, and it can change the fields: it trims the username and may rewrite the
   * URL through the provider's formatter.
   */
  private boolean validateInput() {

    String trimmedUsername = usernameInput.getText().toString().trim();
    // The trimmed value is written back with the cursor at the end, so " bob " becomes "bob" and
    // every later read of usernameInput sees the trimmed text.
    if (!TextUtils.equals(usernameInput.getText().toString(), trimmedUsername)) {
      usernameInput.setText(trimmedUsername);
      usernameInput.setSelection(usernameInput.getText().length());
    }

    String uri = getUrl();
    boolean isValid = true;
    // Rejects an empty address, one that ends in "://" with nothing after the scheme, and any
    // address PathEncoder refuses.
    if (TextUtils.isEmpty(uri) || uri.endsWith("://") || !PathEncoder.isValid(uri)) {
      isValid = false;
      urlInput.setError(getString(R.string.activity_caldavconnect_error_wrong_url));
      urlInput.requestFocus();
    }

    CalDAVProvider provider = findProvider(uri);

    CalDAVProvider.Validator validator = null;
    CalDAVProvider.Formatter formatter = null;
    // A matched provider's validator is used even when the URL failed, so username errors still
    // appear, but its formatter is taken only for a valid URL.
    if (null != provider) {
      if (isValid) {
        formatter = provider.getFormatter();
      }
      validator = provider.getValidator();
    }

    if (validator != null) {
      try {
        validator.validate(usernameInput.getText());
      } catch (Exception e) {
        usernameInput.setError(e.getMessage());
        if (isValid) {
          usernameInput.requestFocus();
        }
        isValid = false;
      }
    } else {
      // With no provider validator, an empty username is an error only when the URL container is
      // hidden, which happens for providers whose URL type is NONE.
      if (TextUtils.isEmpty(usernameInput.getText()) && urlContainer.getVisibility() == View.GONE) {
        usernameInput.setError(getString(R.string.activity_caldavconnect_error_wrong_username));
        if (isValid) {
          usernameInput.requestFocus();
        }
        isValid = false;
      }
    }

    // The password follows the same rule: a blank one is allowed while the URL field is visible,
    // the same state in which leavePasswordBlankView is shown.
    if (TextUtils.isEmpty(passwordInput.getText()) && urlContainer.getVisibility() == View.GONE) {
      passwordInput.setError(getString(R.string.activity_caldavconnect_error_wrong_password));
      if (isValid) {
        passwordInput.requestFocus();
      }
      isValid = false;
    }

    if (isValid && formatter != null) {
      // The formatted address replaces the field text and passes through ProviderUrlWatcher like
      // any other edit.
      urlInput.setText(formatter.format(uri, usernameInput.getText(), passwordInput.getText()));
    }

    return isValid;
  }

  /**
   * An initial URI goes through setUrlAndFocus, which refreshes the provider views itself;
   * otherwise the views are refreshed against the empty field. The credentials are set only after
   * that.
   */
  private void initFields() {
    if (!TextUtils.isEmpty(initialUri)) {
      setUrlAndFocus(initialUri);
    } else {
      updateProviderViews();
    }
    usernameInput.setText(initialUsername);
    passwordInput.setText(initialPassword);
  }

  @Override
  protected String getSubtitle() {
    return getString(R.string.fragment_caldavconnect_subtitle);
  }

  @Override
  protected String getTitle() {
    return getString(R.string.fragment_caldav_title);
  }

  @Override
  public void onClick(View v) {
    // Disables the clicked view for a short time so a double tap does not start two connections or
    // two dialogs.
    ClickDebouncer.disableTemporarily(v);
    if (v == proceedButton) {
      if (validateInput()) {
        // getUrl is read again after validateInput, so a URL rewritten by a provider formatter is
        // the one used to connect.
        connectAsync(getUrl(), usernameInput.getText().toString(), passwordInput.getText()
                .toString());
      }
    } else if (v == knownUrlsButton) {
      DialogFactory.showCalDavProviderChooser(
              getActivity(),
              new ProviderClickListener(CalDavConnectFragment.this),
              providers
      );
    } else if (v == deleteButton) {
      DialogFactory.showAccountDeleteDialog(
              getActivity(),
              account,
              new DeleteAccountListener(this)
      );
    }
  }

  public Class<? extends CaldavCreateFragment> deliverResult() {
    return CaldavCreateFragment.class;
  }

  /**
   * The scheme comes from the protocol picker and the rest from the field, which holds no scheme
   * because ProviderUrlWatcher strips it.
   */
  public String getUrl() {
    return protocolView.getSelectedItem()
            .toString() + urlInput.getText().toString();
  }

  /**
   * Builds a Sardine client from the credentials through ConnectionFactory, lists the calendars at
   * url with CaldavHelper and converts the wrappers into CalendarInfo. Note that CaldavHelper
   * takes the username before the URL. Sardine and missing-file errors are passed to the caller.
   */
  final List<CalendarInfo> fetchCalendars(String url, String username, String password)
          throws SardineException, FileNotFoundException
  {

    return CalendarInfo.fromWrappers(
            CaldavHelper.getCalendars(username, url, ConnectionFactory.createSardine(getContext(), username, password))
    );
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    providers = CalDAVProvider.getProviders(getResources());
  }

  /**
   * Wraps the URI as a WEB credential input and runs a calendar load on it with a
   * NoOpElementListener. It returns the adapter when the load finishes or throws
   * ProcessingCancelledException, and null after any other exception, including one thrown by the
   * constructor.
   */
  CredentialInputAdapter tryFindCredentialsAdapter(String uri, String username, String password) {
    CredentialInputAdapter credentialInputAdapter = null;

    try {
      credentialInputAdapter = new CredentialInputAdapter(
              new Resource(Uri.parse(uri)),
              username,
              password,
              CredentialInputAdapter.TYPE.WEB
      );
      CalendarLoadTask.loadCalendarWithListener(
              getContext(),
              credentialInputAdapter,
              new NoOpElementListener(this)
      );
    } catch (Exception e) {
      if (!(e instanceof ProcessingCancelledException)) {
        credentialInputAdapter = null;
      }
    }
    return credentialInputAdapter;
  }

  /**
   * Try to establish a connection to the given {@code uri}
   *
   * @param uri      the caldav uri to connect to
   * @param username the username to connect with
   * @param password the password to connect with
   */
  private void connectAsync(
          final String uri,
          final String username,
          final String password
  ) {
    new CaldavConnectTask(this, this, getLoadingPanel(), uri, username, password).execute();

  }

  /**
   * Only a SardineException with HTTP status 401 is changed. It becomes an ICloudTwoStepException
   * when the address currently in the fields matches the provider named "iCloud"; every other
   * exception is returned unchanged.
   */
  Exception localizeException(final Exception e) {
    Exception result = e;
    if (e instanceof SardineException) {

      if (((SardineException) e).getStatusCode() == 401) {
        CalDAVProvider provider = findProvider(getUrl());
        if (provider != null && "iCloud".equals(provider.getName())) {
          result = new ICloudTwoStepException(e);
        }
      }
    }
    return result;
  }

  /**
   * Writes the current address, username, password and the given calendar list into the account
   * found in onViewCreated.
   */
  void removeUnusedAccount(final List<CalendarInfo> ci) {

    LOG.info("Updateing account information");
    accountHelper.updateAccount(
            account,
            getUrl(),
            usernameInput.getText().toString(),
            passwordInput.getText().toString(),
            ci
    );
  }

  void setUrlAndFocus(String url) {
    urlInput.setText(url);

    // The text is read back after setText because ProviderUrlWatcher may have stripped a scheme
    // from it.
    String val = urlInput.getText().toString();
    int start = val.indexOf('[');
    int end = val.indexOf(']');
    // A bracketed placeholder is selected with both brackets, so typing replaces it. For "a[b]c",
    // start is 1 and end is 3, so the selection is 1 to 4, which is "[b]". A ']' before the first
    // '[' gives no selection.
    if (start > -1 && start < end) {
      urlInput.setSelection(start, end + 1);
      urlInput.requestFocus();
      ViewUtils.showKeyboardDelayed(urlInput);
    } else {
      // With no placeholder, focus moves to the first empty credential field, and the keyboard is
      // hidden when both are filled.
      if (TextUtils.isEmpty(usernameInput.getText())) {
        usernameInput.requestFocus();
      } else if (TextUtils.isEmpty(passwordInput.getText())) {
        passwordInput.requestFocus();
      } else {
        ViewUtils.hideKeyboardDelayed(urlInput);
      }
    }
    updateProviderViews();
  }

  private void updateProviderViews() {
    // The generic URL layout is kept unless a provider matches with URL type NONE; no match, FULL
    // and any other type all show the URL field and the blank-password hint.
    boolean isAlternative = true;
    CalDAVProvider provider = findProvider(getUrl());
    if (provider != null) {
      switch (provider.getUrlType()) {
        case FULL:
          urlContainer.setVisibility(View.VISIBLE);
          break;
        case NONE:
          urlContainer.setVisibility(View.GONE);
          isAlternative = false;
          break;
      }
    }
    if (isAlternative) {
      providerUrlView.setVisibility(View.GONE);
      providerTitleView.setText(R.string.activity_caldavconnect_url);
      leavePasswordBlankView.setVisibility(View.VISIBLE);
      urlContainer.setVisibility(View.VISIBLE);
    } else {
      // provider is not null here, because isAlternative becomes false only inside the provider
      // branch.
      providerTitleView.setText(provider.getName());
      providerUrlView.setVisibility(View.VISIBLE);
      providerUrlView.setText(provider.getWebsite());
      urlContainer.setVisibility(View.GONE);
      leavePasswordBlankView.setVisibility(View.GONE);
    }
  }

  /**
   * Create a bundle to be used as arguments during the creation of this fragment.
   *
   * @param uri      the caldav uri which may be connected to initially
   * @param username the username
   * @param password the password
   */
  public static Bundle createUriArguments(String uri, String username, String password) {
    Bundle args = new Bundle();
    args.putString("username", username);
    args.putString("password", password);
    // The "caldavuri" key is what makes onViewCreated set autoConnect and look up the existing
    // account.
    args.putString("caldavuri", uri);
    return args;
  }

  /**
   * Returns the first provider, in list order, whose non-empty URL is a prefix of url, or null for
   * an empty url or no match. When one provider URL is a prefix of another, the earlier entry in
   * the list wins.
   */
  private CalDAVProvider findProvider(String url) {
    CalDAVProvider provider = null;

    if (!TextUtils.isEmpty(url)) {
      for (CalDAVProvider calDAVProvider : providers) {
        if (!TextUtils.isEmpty(calDAVProvider.getUrl()) && url.startsWith(calDAVProvider.getUrl
                ())) {
          provider = calDAVProvider;
          break;
        }
      }
    }
    return provider;
  }

  /**
   * Create a bundle to be used as arguments during the creation of this fragment.
   */
  public static Bundle createProviderArguments(CalDAVProvider provider) {
    Bundle args = new Bundle();
    // The provider URL becomes the initial URI, without auto-connect and without the known-URLs
    // button being hidden.
    args.putString("provider", provider.getUrl());
    return args;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_caldavconnect, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    accountHelper = new AccountHelper(getActivity());

    proceedButton = view.findViewById(R.id.fragment_caldavconnection_proceed);
    deleteButton = view.findViewById(R.id.fragment_caldavconnection_delete);
    urlInput = (EditText) view.findViewById(R.id.fragment_caldavconnect_url);
    // The watcher is attached before initFields sets any text, so an initial URI is stripped of
    // its scheme as well.
    urlInput.addTextChangedListener(new ProviderUrlWatcher());
    usernameInput = (EditText) view.findViewById(R.id.fragment_caldavconnection_username);
    passwordInput = (TextView) view.findViewById(R.id.fragment_caldavconnection_password);
    knownUrlsButton = view.findViewById(R.id.fragment_caldavconnect_knownurls);
    protocolView = (ProtocolView) view.findViewById(R.id.fragment_caldavconnect_protocol);

    urlContainer = view.findViewById(R.id.fragment_caldavconnect_url_container);
    providerTitleView = (TextView) view.findViewById(R.id.fragment_caldavconnect_provider_title);
    providerUrlView = (TextView) view.findViewById(R.id.fragment_caldavconnect_provider_url);
    leavePasswordBlankView = view.findViewById(R.id.fragment_caldavconnect_leave_password_blank);

    knownUrlsButton.setOnClickListener(this);
    proceedButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);

    if (getArguments() != null) {
      // "caldavuri" is checked first, so it wins when both keys are present.
      if (getArguments().containsKey("caldavuri")) {
        autoConnect = true;
        initialUri = getArguments().getString("caldavuri");
        initialPassword = getArguments().getString("password");
        initialUsername = getArguments().getString("username");
        account = accountHelper.getAccount(initialUri, initialUsername);
        knownUrlsButton.setVisibility(View.GONE);
      } else if (getArguments().containsKey("provider")) {
        initialUri = getArguments().getString("provider");
      }
    }

    initFields();

    if (autoConnect) {
      // The automatic click still goes through validateInput, so incomplete stored credentials
      // stop it with field errors.
      onClick(proceedButton);
    }
  }

  void openCalendarChooser(String username, String password, List<CalendarInfo> ci) {

    // Passes getUrl(), so the address in the fields at this moment is handed on with the
    // calendars.
    Bundle args = CaldavCreateFragment.createArguments(getUrl(), ci, username, password);
    getStartActivity().startFragment(deliverResult(), args, 0, true);
  }

  private class ProviderUrlWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

    }

    @Override
    public void afterTextChanged(final Editable s) {
      // When stripProtocol returns a value, it replaces the whole text. Replacing the text runs
      // this method again, and the loop ends once stripProtocol returns null.
      String newUrl = protocolView.stripProtocol(s.toString());
      if (newUrl != null) {
        s.replace(0, s.length(), newUrl);
      }
    }
  }
}
