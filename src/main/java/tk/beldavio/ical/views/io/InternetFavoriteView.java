/*
 * Builds the form for choosing where a calendar is read from or written to (local file, email,
 * web, WebDAV, FTP or system document), and turns it into a CredentialInputAdapter. The protocol
 * spinner selects a TYPE: updateForType then shows the matching fields through updateButtons,
 * applyVisibility and updateHeader, and createAdapter hands those fields to the validator kept for
 * that TYPE in handlers. Going the other way, setBasicInputAdapter and setInputUrlText copy a
 * saved adapter back into the fields, and UrlTextWatcher sends pasted URLs through the same path.
 * Saved favorites are loaded in the background after attach, filtered by export mode, picked from
 * a dialog and written back as a whole list by SaveFavoritesTask. The host must call attach before
 * browsing, searching or using favorites, and call enableExport before use if the form is meant
 * for writing.
 */
package tk.beldavio.ical.views.io;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.NavigationActivity;
import tk.beldavio.ical.adapters.CredentialFavoritesAdapter;
import tk.beldavio.ical.adapters.ProtocolAdapter;
import tk.beldavio.ical.dashboard.BaseCalendarFragment;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.DocumentConnectionHandle;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.ClickDebouncer;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.crypto.EncryptionManager;
import tk.beldavio.ical.tools.dialog.FileChooserLauncher;
import tk.beldavio.ical.tools.dialog.LocalFile;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.ical.views.ProtocolView;
import tk.beldavio.ical.views.io.validators.DocumentSaveInputValidator;
import tk.beldavio.ical.views.io.validators.EmailInputValidator;
import tk.beldavio.ical.views.io.validators.FileImportInputValidator;
import tk.beldavio.ical.views.io.validators.FileInputValidator;
import tk.beldavio.ical.views.io.validators.FtpInputValidator;
import tk.beldavio.ical.views.io.validators.InputValidator;
import tk.beldavio.ical.views.io.validators.WebDavInputValidator;
import tk.beldavio.ical.views.io.validators.WebInputValidator;
import tk.beldavio.icalimportexport.R;

/**
 * Acts as its own checkbox, click and spinner listener; each callback works out which control
 * fired by comparing the source against the fields below.
 */
public class InternetFavoriteView extends LinearLayout implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.views.InternetFavoriteView");

    private View addFavoriteButton;

    /**
     * Stays null until LoadFavoritesTask finishes. addFavorite and the delete callback change it
     * in place, and every save writes the whole list.
     */
    private List<CredentialInputAdapter> favorites;

    private Preferences settings;

    /**
     * False until enableExport runs. It decides which favorites are listed, how file names and the
     * auto-timestamp box behave, and the header and browse labels.
     */
    private boolean exportMode;

    /**
     * Feeds BasicInputAdapter.buildFileName when an auto-timestamp name is made; may be null until
     * setCalendar is called with a calendar.
     */
    private AndroidCalendar calendar;

    private HelpCheckBox compressionCheckBox;

    private HelpCheckBox rollingCheckBox;

    /**
     * Holds the last chooser built by showFavorites so that FavoritesListener can close it after a
     * pick or after the last entry is deleted.
     */
    private Dialog favoritesDialog;

    private CheckBox requiresAuthCheckBox;

    private EditText urlEditText;

    private EditText sdUrlEditText;

    private EditText documentUrlEditText;

    private EditText documentFolderEditText;

    private View fileNameGroup;

    private EditText fileNameEditText;

    private EditText fileNameSdEditText;

    private CheckBox autoTimestampCheckBox;

    private View credentialsView;

    private EditText passwordEditText;

    private EditText usernameEditText;

    private TextView browseButton;

    private View searchButton;

    /**
     * Only attach sets this field and the two below. They are null before that, and browse,
     * pickPath, the favorite tasks and resetAfterAdd all use them.
     */
    private AppCompatActivity hostActivity;

    private Fragment fragment;

    private LoadingPanelView progressHandler;

    private TextView headerTextView;

    private Spinner protocolSpinner;

    private ProtocolView protocolView;

    /**
     * Maps spinner positions to TYPE values; enableExport swaps in an export variant, so a
     * position means something different in each mode.
     */
    private ProtocolAdapter typeAdapter;

    private View mailGroup;

    private EditText subjectEditText;

    private EditText recipientEditText;

    /**
     * Holds one validator per TYPE, filled by initHandlers. createAdapter uses the lookup result
     * without a null check, so every type the spinner offers needs an entry.
     */
    private Map<TYPE, InputValidator> handlers = new HashMap<>();

    /**
     * With no attribute set the styled header id stays 0, so initViews hides the protocol group
     * header.
     */
    public InternetFavoriteView(Context context) {
        super(context);
        initViews(null);
    }

    public InternetFavoriteView(Context context, AttributeSet set) {
        super(context, set);
        initViews(set);
    }

    /**
     * Saves the host references before anything else, because both branches lead to code that uses
     * them. If the encryption manager reports it is locked, a dialog offers the two listeners;
     * otherwise favorites load right away.
     */
    public void attach(NavigationActivity activity, BaseCalendarFragment fragment, LoadingPanelView progressHandler) {
        this.hostActivity = activity;
        this.progressHandler = progressHandler;
        this.fragment = fragment;

        if (EncryptionManager.getInstance(activity).isLocked()) {
            DialogFactory.showEncryptionBrokenDialog(activity, new ShowFavoritesListener(this, fragment), new RefreshListener(this, fragment));
        } else {
            new LoadFavoritesTask(fragment).execute();
        }
    }

    /**
     * Returns a new list each call, empty when favorites are not loaded yet. Callers therefore
     * work on a snapshot, so the delete path filters again after each removal. The predicate used
     * depends on exportMode.
     */
    private List<CredentialInputAdapter> getFiltered() {
        if (favorites == null) {
            return new ArrayList<>();
        }

        if (exportMode) {
            return Lists.newArrayList(Collections2.filter(favorites, new NotWebPredicate(this)));
        } else {
            return Lists.newArrayList(Collections2.filter(favorites, new NotEmailOrSavePredicate(this)));
        }
    }

    /**
     * Local files, email and document-save share the second file-name field; web, WebDAV, FTP and
     * document use fileNameEditText. For example, FTP returns fileNameEditText.
     */
    private EditText getInputFileEditText() {
        return getType() == TYPE.FILE || getType() == TYPE.EMAIL || getType() == TYPE.DOCUMENT_SAVE
                ? fileNameSdEditText
                : fileNameEditText;
    }

    private String getInputFileText() {
        return getInputFileEditText().getText().toString();
    }

    /**
     * Selects the path field for the current spinner type. Web, WebDAV and FTP fall through to
     * urlEditText.
     */
    private EditText getInputPathEditText() {
        if (getType() == TYPE.FILE || getType() == TYPE.EMAIL) {
            return sdUrlEditText;
        } else if (getType() == TYPE.DOCUMENT) {
            return documentUrlEditText;
        } else if (getType() == TYPE.DOCUMENT_SAVE) {
            return documentFolderEditText;
        } else {
            return urlEditText;
        }
    }

    private String getInputPathText() {
        return getInputPathEditText().getText().toString();
    }

    /**
     * Runs on the search button. WebDAV and FTP open a remote chooser from the adapter's URL, and
     * FILE lists local storage roots; other types do nothing.
     */
    private void pickPath(CredentialInputAdapter input) {

        TYPE type = getType();
        if (type == TYPE.WEBDAV || type == TYPE.FTP) {
            try {
                if (type == TYPE.WEBDAV) {
                    // WebDAV needs a java.net.URL, and that conversion is what can throw
                    // MalformedURLException. The catch turns the failure into a toast.
                    FileChooserLauncher.showUrlChooserFromFragment(fragment, input, input.getUrl().toUrl(), this,
                            progressHandler
                    );
                } else if (type == TYPE.FTP) {
                    FileChooserLauncher.showResourceChooserFromFragment(fragment, input, input.getUrl(), this,
                            progressHandler
                    );
                }
            } catch (MalformedURLException e) {
                log.error("Failed parsing url.", e);

                Toast.makeText(getContext(), R.string.view_internet_favorite_toast_invalid_url,
                        Toast.LENGTH_LONG
                ).show();

            }
        } else if (type == TYPE.FILE) {
            // We want to use the file list chooser here, so we need to fetch the external storage.
            List<File> potentialFolders = new ArrayList<>();
            // getExternalFilesDirs can hold null entries for unmounted volumes, so those are
            // skipped. Each remaining app-specific path is cut back to its volume root, e.g.
            // "/storage/sdcard1/Android/data/app/files" becomes "/storage/sdcard1/".
            for (File rawFile : ContextCompat.getExternalFilesDirs(getContext(), null)) {
                if (rawFile != null && rawFile.getAbsolutePath() != null) {
                    potentialFolders.add(new File(rawFile.getAbsolutePath().replaceFirst("Android/data/.*", "")));
                }
            }

            File defaultFolder = Environment.getExternalStorageDirectory();
            // java.io.File drops a trailing separator, so "/storage/emulated/0/" from the strip
            // above equals the default directory, and the root is not listed twice.
            if (!potentialFolders.contains(defaultFolder)) {
                potentialFolders.add(defaultFolder);
            }

            FileChooserLauncher.showFileListChooserFromFragment(fragment,
                    LocalFile.toFileList(potentialFolders.toArray(new File[potentialFolders.size()]),
                            null
                    ), this, progressHandler);
        }
    }

    /**
     * Enables or disables both file-name fields together, whichever of them is currently visible.
     */
    private void setFileFieldEnabled(boolean enabled) {
        fileNameEditText.setEnabled(enabled);
        fileNameSdEditText.setEnabled(enabled);
    }

    /**
     * This method returns a CredentialInputAdapter storing the path and credentials entered in this
     * view.
     *
     * @return a new CredentialInputAdapter holding all the preference settings from this view.
     */
    public CredentialInputAdapter getBasicInputAdapter() {
        // Passes false for both createAdapter flags, whereas the search and browse buttons pass
        // true for checkData.
        return createAdapter(false, false);
    }

    /**
     * Depends on typeAdapter matching the spinner's current adapter; enableExport replaces both
     * together.
     */
    public TYPE getType() {
        int selectedProtocol = protocolSpinner.getSelectedItemPosition();
        return typeAdapter.getItem(selectedProtocol);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The credentials panel follows the auth box; applyVisibility also forces the panel hidden
        // while the box itself is hidden.
        if (buttonView == requiresAuthCheckBox) {
            setCredentialsVisible(isChecked);
        }

        if (buttonView == autoTimestampCheckBox) {
            // Stores the choice in preferences, refills the file names through setCalendar (which
            // writes only while the box is checked), and locks the manual file-name fields while
            // auto naming is on.
            settings.setAutoFileName(isChecked);
            setCalendar(calendar);
            setFileFieldEnabled(!isChecked);

            updateRollingVisibility();
        }
    }

    @Override
    public void onClick(View view) {
        ClickDebouncer.disableTemporarily(view);

        if (view == addFavoriteButton) {
            addToFavorites();
        } else if (view == searchButton) {

            // For FILE the adapter may be null and pickPath still runs, because the FILE branch
            // does not read it. For other types a null adapter stops the action.
            CredentialInputAdapter adapter = createAdapter(true, getType() == TYPE.FILE);

            if (getType() == TYPE.FILE || adapter != null) {
                pickPath(adapter);
            }
        } else if (view == browseButton) {
            TYPE type = getType();
            // Document types open the system picker and need no adapter, so validation is skipped
            // for them.
            if (type == TYPE.DOCUMENT || type == TYPE.DOCUMENT_SAVE) {
                browse(null);
            } else {
                CredentialInputAdapter adapter = createAdapter(true,  type == TYPE.FILE);

                if (type == TYPE.FILE || adapter != null) {
                    browse(adapter);
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        updateForType(typeAdapter.getItem(position));
    }

    /**
     * This sets the previously loaded Favorites adapter.
     *
     * @param input the previously loaded favorites adapter.
     */
    public void setBasicInputAdapter(CredentialInputAdapter input) {
        // Copies a stored adapter into the form. The two document types return early, but the
        // finally block still runs for them.
        try {
            TYPE type = input.getType();
            compressionCheckBox.setChecked(input.isCompressionEnabled());
            rollingCheckBox.setChecked(input.hasFileRoller());

            if (type == TYPE.DOCUMENT) {
                protocolSpinner.setSelection(typeAdapter.positionOf(TYPE.DOCUMENT));

                getInputPathEditText().setText(input.getUrl().toString());

                return;
            } else if (type == TYPE.DOCUMENT_SAVE) {
                protocolSpinner.setSelection(typeAdapter.positionOf(TYPE.DOCUMENT_SAVE));

                // Document-save splits the stored URL into folder and file name. The
                // "[autotimestamp]" marker becomes a freshly built name and checks the
                // auto-timestamp box.
                getInputPathEditText().setText(input.getUrl().getParentPath());
                if (TextUtils.equals(input.getUrl().getFileName(),"[autotimestamp]")) {
                    autoTimestampCheckBox.setChecked(true);
                    getInputFileEditText().setText(BasicInputAdapter.buildFileName(calendar));
                } else {
                    getInputFileEditText().setText(input.getUrl().getFileName());
                }

                return;
            }

            // In export mode a stored WEB favorite is shown as WebDAV.
            if (exportMode && type == TYPE.WEB) {
                type = TYPE.WEBDAV;
            }

            TYPE currentType = getType();

            // Leaves the spinner alone when the input is WEB while WebDAV is selected; in every
            // other case it selects the input's type and rebuilds the layout.
            if (type != TYPE.WEB || currentType != TYPE.WEBDAV) {
                protocolSpinner.setSelection(typeAdapter.positionOf(type));
                updateForType(type);
            }

            if (type == TYPE.FTP) {
                // Runs after updateForType has loaded the FTP protocol list: index 1 for an ftps
                // scheme, 0 for anything else.
                if (input.getUrl().getScheme().equals("ftps")) {
                    protocolView.setSelection(1);
                } else {
                    protocolView.setSelection(0);
                }
            }

            if (type == TYPE.WEB || type == TYPE.WEBDAV) {
                // Index 1 when the scheme is plain http, 0 otherwise, using the list updateForType
                // loaded for web types.
                if (input.getUrl().getScheme().equals("http")) {
                    protocolView.setSelection(1);
                } else {
                    protocolView.setSelection(0);
                }
            }

            if (type == TYPE.EMAIL) {
                setInputUrlText(input.getResource().getExternalForm());
            } else {
                String plainUrl = input.getUrl().getExternalForm().replaceFirst(".*?://?", "");
                if (TextUtils.equals(plainUrl, input.getUrl().getScheme() + ":")) {
                    plainUrl = "";
                }
                setInputUrlText(plainUrl);
            }

            // Email never uses the credential fields. In every other case, a favorite without
            // credentials clears them, so values from the previously shown favorite do not carry
            // over.
            if (input.hasCredentials() && type != TYPE.EMAIL) {
                requiresAuthCheckBox.setChecked(true);
                usernameEditText.setText(input.getUsername());
                passwordEditText.setText(input.getPassword());
            } else {
                requiresAuthCheckBox.setChecked(false);
                usernameEditText.setText("");
                passwordEditText.setText("");
            }

            if (type == TYPE.EMAIL) {
                // Email adapters keep the recipient in the login name and the subject in the
                // password text, so the fields are filled from those.
                recipientEditText.setText(input.getLoginName());
                subjectEditText.setText(input.getPasswordText());
            }
        } finally {
            // Runs even after the early document returns. It can only hide the rolling box when
            // auto-timestamp is off; making it visible is left to updateRollingVisibility.
            if (!autoTimestampCheckBox.isChecked()) {
                rollingCheckBox.setVisibility(GONE);
            }
        }
    }

    /**
     * This is not really private. Don't use directly - use {@link #setBasicInputAdapter(tk.beldavio.ical.inputAdapters.CredentialInputAdapter)} instead.
     * @param newText the url or path to split into path and file name
     */
    public void setInputUrlText(String newText) {
        // Splits the text at its last slash into a path and a file name, e.g. "host/dir/cal.ics"
        // gives "host/dir/" and "cal.ics"; text without a slash is treated as a file name only.
        String filepart = "";
        String urlPart = "";
        boolean filenameWasTimestamp = false;

        if (!TextUtils.isEmpty(newText)) {
            int lastSlashPosition = newText.lastIndexOf("/");
            if (lastSlashPosition >= 0) {
                urlPart = newText.substring(0, lastSlashPosition + 1);

                if (lastSlashPosition < newText.length()) {
                    filepart = newText.substring(lastSlashPosition + 1,newText.length());
                }
            } else {
                filepart = newText;
            }
        }

        if (TextUtils.isEmpty(filepart)) {
            filepart = "";
        }

        if (TextUtils.isEmpty(urlPart)) {
            urlPart = "";
        }

        // Export mode: an empty name with auto-timestamp on, or the "[autotimestamp]" marker, gets
        // a generated name and checks the box; any other name unchecks it. In import mode the
        // marker is simply dropped.
        if (exportMode) {
            if (TextUtils.isEmpty(filepart) && autoTimestampCheckBox.isChecked()) {
                filepart = BasicInputAdapter.buildFileName(calendar);
                filenameWasTimestamp = true;
            } else if (!"[autotimestamp]".equals(filepart)){
                autoTimestampCheckBox.setChecked(false);
            } else {
                autoTimestampCheckBox.setChecked(true);
                filepart = BasicInputAdapter.buildFileName(calendar);
                filenameWasTimestamp = true;
            }

        } else if ("[autotimestamp]".equals(filepart)) {
            filepart = "";
        }

        // Import mode puts path and name back together into the path field. In export mode a bare
        // name with no path and no timestamp is moved into the path field, e.g. "cal.ics" gives
        // path "cal.ics" and an empty name.
        if (!exportMode) {
            urlPart += filepart;
        } else if (TextUtils.isEmpty(urlPart) && !filenameWasTimestamp) {
            urlPart = filepart;
            filepart = "";
        }

        // Email has no path field of its own here, so only the file name is written for it.
        if (getType() != TYPE.EMAIL) {
            setTextAndSelect(getInputPathEditText(),urlPart);
        }

        // An empty name leaves the current file-name field untouched instead of clearing it.
        if (!TextUtils.isEmpty(filepart)) {
            setTextAndSelect(getInputFileEditText(),filepart);
        }
    }

    /**
     * Runs on the browse button: remote types open a chooser with credentials, FILE opens a local
     * chooser, and document types start the system document picker.
     */
    private void browse(CredentialInputAdapter input) {
        try {
            TYPE type = getType();

            if (type == TYPE.WEBDAV || type == TYPE.FTP) {
                try {
                    if (type == TYPE.WEBDAV) {
                        FileChooserLauncher.showUrlChooserWithCredentials(hostActivity, input,
                                input.getUrl().toUrl(), this, exportMode
                        );
                    } else {
                        FileChooserLauncher.showResourceChooserWithCredentials(hostActivity, input,
                                input.getUrl(), this,exportMode
                        );
                    }
                } catch (Exception e) {/* The host may be missing or the URL invalid; an error is shown then. */
                    DialogFactory.showErrorDialog(hostActivity, e);
                    log.error("Opening browser failed…", e);
                }
            } else if (type == TYPE.FILE) {
                File path = null;

                if (input != null) {
                    // input is null only when FILE validation failed, so the chooser then starts
                    // from the external storage root.
                    path = new File(input.getResource().getParentPath());
                }

                if (path == null || !path.exists() || !path.canRead()) {
                    path = Environment.getExternalStorageDirectory();
                }

                FileChooserLauncher.showFileChooserForFile(hostActivity, path, this, exportMode);
            } else if (type == TYPE.DOCUMENT) {
                // Export creates a new document and import opens an existing one. Both document
                // types use request code 1023, and handleActivityResult takes the returned Uri
                // without checking the code.
                fragment.startActivityForResult(DocumentConnectionHandle.createIntent(exportMode? DocumentConnectionHandle.DOCUMENT_TYPE.CREATE: DocumentConnectionHandle
                        .DOCUMENT_TYPE
                        .OPEN), 1023);
            } else if (type == TYPE.DOCUMENT_SAVE) {
                fragment.startActivityForResult(DocumentConnectionHandle.createIntent(DocumentConnectionHandle
                        .DOCUMENT_TYPE
                        .OPEN_TREE), 1023);
            }
        } catch (Exception e) {
            DialogFactory.showErrorDialog(hostActivity, e);
            log.error("Opening browser failed…",e);
        }
    }

    /**
     * initViews calls this before registering the checkbox listener, so restoring the saved value
     * does not write it back or change the layout.
     */
    private void loadAutoTimestamp() {
        autoTimestampCheckBox.setChecked(settings.isAutoFileName());
    }

    /**
     * Each validator receives the fields its type reads. Document import gets null as its second
     * field, and web, WebDAV and FTP share one set of URL, name, credential and protocol fields.
     * The fields must already be looked up, which is why initViews calls this last.
     */
    private void initHandlers() {
        handlers.put(CredentialInputAdapter.TYPE.DOCUMENT, new FileImportInputValidator(getContext(),
                documentUrlEditText, null
        ));
        handlers.put(CredentialInputAdapter.TYPE.DOCUMENT_SAVE, new DocumentSaveInputValidator(getContext(),
                documentFolderEditText, fileNameSdEditText
        ));
        handlers.put(CredentialInputAdapter.TYPE.EMAIL, new EmailInputValidator(getContext(),
                fileNameSdEditText, recipientEditText, subjectEditText
        ));
        handlers.put(CredentialInputAdapter.TYPE.FILE, new FileInputValidator(getContext(),
                sdUrlEditText, fileNameSdEditText
        ));
        handlers.put(CredentialInputAdapter.TYPE.WEBDAV, new WebDavInputValidator(getContext(), urlEditText,
                fileNameEditText, requiresAuthCheckBox, usernameEditText, passwordEditText, protocolView));
        handlers.put(CredentialInputAdapter.TYPE.WEB, new WebInputValidator(getContext(), urlEditText,
                fileNameEditText, requiresAuthCheckBox, usernameEditText, passwordEditText, protocolView
        ));
        handlers.put(CredentialInputAdapter.TYPE.FTP, new FtpInputValidator(getContext(), urlEditText,
                fileNameEditText, requiresAuthCheckBox, usernameEditText, passwordEditText, protocolView
        ));
    }

    /**
     * The rolling box shows only when auto-timestamp is on and the type is neither email nor
     * document, e.g. FTP with the timestamp checked shows it.
     */
    private void updateRollingVisibility() {
        CredentialInputAdapter.TYPE type = getType();
        if (type == TYPE.EMAIL || type == TYPE.DOCUMENT) {
            rollingCheckBox.setVisibility(GONE);
        } else if (!autoTimestampCheckBox.isChecked()) {
            rollingCheckBox.setVisibility(GONE);
        } else {
            rollingCheckBox.setVisibility(VISIBLE);
        }
    }

    /**
     * The dialog receives a filtered snapshot, so later changes to favorites reach it only through
     * setItems in onDelete.
     */
    private void showFavorites() {
        favoritesDialog = DialogFactory.createCredentialChooser(getContext(), getFiltered(),
                new FavoritesListener()
        );
        favoritesDialog.show();
    }

    /**
     * Each case passes flags in applyVisibility's parameter order. For FILE and EMAIL,
     * "!exportMode||checked ? false : true" enables the name field only in export mode with
     * auto-timestamp off.
     */
    private void updateButtons() {

        TYPE type = getType();
        log.debug("Updateing buttons...{}",getType());

        switch (type) {
            case FILE:
                applyVisibility(false,false,true,true,false,false,
                        false,!exportMode||autoTimestampCheckBox.isChecked()?false:true,
                        false,true,true);
                break;
            case EMAIL:
                applyVisibility(false,false,false,true,false,false,
                        false,!exportMode||autoTimestampCheckBox.isChecked()?false:true,
                        false,false,false);
                break;
            case WEB:
                // For the internet types the name field is enabled in import mode, or in export
                // mode while auto-timestamp is off.
                applyVisibility(true,true,false,false,false,false,
                        true,!exportMode||!autoTimestampCheckBox.isChecked(),
                        true,false,false);
                break;
            case WEBDAV:
            case FTP:
                applyVisibility(true,true,false,false,false,false,
                        true,!exportMode||!autoTimestampCheckBox.isChecked(),
                        true,true,true);
                break;
            case DOCUMENT:
                // DOCUMENT passes null for the name flag, so the file-name field keeps whatever
                // enabled state it had.
                applyVisibility(false,false,false,false,true,false,false,null,false,true,false);
                break;
            case DOCUMENT_SAVE:
                applyVisibility(false,false,false,true,false,true,false,!autoTimestampCheckBox.isChecked(),false,true,false);
                break;
            default:
                break;
        }

        // Only export mode shows the timestamp box and relabels browse, with a create-file label
        // for document types.
        if (exportMode) {
            autoTimestampCheckBox.setVisibility(VISIBLE);

            if (type == TYPE.DOCUMENT || type == TYPE.DOCUMENT_SAVE) {
                browseButton.setText(R.string.view_favorite_internet_create_file);
            } else {
                browseButton.setText(R.string.view_favorite_internet_browse_folderfile);
            }
        }
    }

    /**
     * The checkbox sync runs before exportMode becomes true, so setCalendar and the rolling update
     * act on the current check state. The export protocol adapter then replaces the import one,
     * and the local path is prefilled with the storage root.
     */
    public void enableExport() {
        autoTimestampCheckBox.setVisibility(VISIBLE);
        onCheckedChanged(autoTimestampCheckBox, autoTimestampCheckBox.isChecked());

        typeAdapter = new ProtocolAdapter(getContext(), true);
        protocolSpinner.setAdapter(typeAdapter);

        this.exportMode = true;

        if (Environment.getExternalStorageDirectory() != null) {
            sdUrlEditText.setText(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        fileNameGroup.setVisibility(VISIBLE);
        compressionCheckBox.setVisibility(VISIBLE);
    }

    /**
     * Writes the generated name only when a calendar is given and auto-timestamp is on. It fills
     * both file-name fields and clears their errors, since either field may be the visible one.
     */
    public void setCalendar(AndroidCalendar calendar) {
        this.calendar = calendar;
        if (calendar != null && autoTimestampCheckBox.isChecked()) {
            String fileName = BasicInputAdapter.buildFileName(calendar);
            fileNameEditText.setText(fileName);
            fileNameEditText.setError(null);
            fileNameSdEditText.setText(fileName);
            fileNameSdEditText.setError(null);
        }
    }

    /**
     * The order matters here. The layout is inflated before any lookup, the saved timestamp is
     * restored before its listener is attached, and the add button stays disabled until favorites
     * load and resetAfterAdd enables it.
     */
    private void initViews(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_favorite_internet, this);
        setOrientation(VERTICAL);

        settings = PreferenceStore.getInstance(getContext());

        requiresAuthCheckBox = (CheckBox) findViewById(R.id.view_input_internet_requires_authentication);
        credentialsView = findViewById(R.id.view_input_internet_credentials);

        urlEditText = (EditText) findViewById(R.id.view_input_internet_url);
        urlEditText.addTextChangedListener(new UrlTextWatcher());

        sdUrlEditText = (EditText) findViewById(R.id.view_input_internet_url_sd);
        sdUrlEditText.addTextChangedListener(new UrlTextWatcher());
        documentUrlEditText = (EditText) findViewById(R.id.view_input_internet_url_document);
        documentFolderEditText = (EditText) findViewById(R.id.view_input_internet_url_documentfolder);

        fileNameGroup = findViewById(R.id.view_favorite_internet_filenamegroup);
        fileNameEditText = (EditText) findViewById(R.id.view_internet_favorite_filename);

        fileNameSdEditText = (EditText) findViewById(R.id.view_internet_favorite_filename_sd);
        autoTimestampCheckBox = (CheckBox) findViewById(R.id.view_favorite_internet_useautotimestamp);

        compressionCheckBox = (HelpCheckBox) findViewById(R.id.view_favorite_internet_compression);
        rollingCheckBox = (HelpCheckBox) findViewById(R.id.view_favorite_internet_filerolling);

        TextView protocolGroupHeader = (TextView) findViewById(R.id.view_favorite_internet_protocol_group_header);
        headerTextView = (TextView) findViewById(R.id.view_favorite_internet_header_text);

        usernameEditText = (EditText) findViewById(R.id.view_input_internet_username);
        passwordEditText = (EditText) findViewById(R.id.view_input_internet_pwd);

        browseButton = (TextView) findViewById(R.id.view_input_internet_browse);
        searchButton = findViewById(R.id.view_input_internet_search);

        protocolView = (ProtocolView) findViewById(R.id.view_favorite_internet_protocol_spinner);
        protocolSpinner = (Spinner) findViewById(R.id.view_favorite_internet_protocol_group);
        mailGroup = findViewById(R.id.view_favorite_internet_mail_group);

        addFavoriteButton = findViewById(R.id.view_favorite_internet_add_to_favorites);
        addFavoriteButton.setEnabled(false);
        recipientEditText = (EditText) findViewById(R.id.view_favorite_internet_email_recipient);
        subjectEditText = (EditText) findViewById(R.id.view_favorite_internet_email_subject);

        typeAdapter = new ProtocolAdapter(getContext(), false);
        protocolSpinner.setAdapter(typeAdapter);
        protocolSpinner.setOnItemSelectedListener(this);

        loadAutoTimestamp();

        autoTimestampCheckBox.setOnCheckedChangeListener(this);

        addFavoriteButton.setOnClickListener(this);
        browseButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        requiresAuthCheckBox.setOnCheckedChangeListener(this);
        // Calls the handler by hand so the credentials panel matches the box's initial state
        // without waiting for a change.
        onCheckedChanged(requiresAuthCheckBox, requiresAuthCheckBox.isChecked());

        int id = 0;
        if (attrs != null) {
            // Index 0 of the styleable holds an optional string resource for the protocol group
            // header; if it is missing or 0, the header is hidden.
            TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs,R.styleable.InternetFavoriteView);
            id = styledAttributes.getResourceId(0, 0);
            styledAttributes.recycle();
        }

        if (id == 0) {
            protocolGroupHeader.setVisibility(GONE);
        } else {
            protocolGroupHeader.setText(id);
        }

        initHandlers();
    }

    private void addToFavorites() {
        // Email skips checkData. Its URL is then replaced with the "[autotimestamp]" marker or the
        // typed file name, which setInputUrlText later reads back.
        CredentialInputAdapter inputAdapter = createAdapter(getType() != TYPE.EMAIL, false);

        if (inputAdapter == null) {
            return;
        }

        if (getType() == TYPE.EMAIL) {
            try {
                inputAdapter.setUrl(autoTimestampCheckBox.isChecked() ? "[autotimestamp]" : getInputFileText());
            } catch (MalformedURLException e) {}
        }

        // Duplicates are found with the list's contains, so equality is whatever
        // CredentialInputAdapter defines.
        if (favorites.contains(inputAdapter)) {
            Toast.makeText(getContext(), R.string.activity_input_toast_already_in_favorites,
                    Toast.LENGTH_SHORT
            ).show();
        } else {
            DialogFactory.showFavoriteInputDialog(getContext(), null, new CredentialCallback(this,
                    inputAdapter
            ));
        }
    }

    /**
     * Appends the favorite, saves the whole list in the background, then re-enables the add button
     * and refreshes the menu so the favorites entry can appear.
     */
    void addFavorite(CredentialInputAdapter inputAdapter) {
        favorites.add(inputAdapter);
        new SaveFavoritesTask(fragment, progressHandler).startTask(favorites);

        Toast.makeText(getContext(), R.string.activity_input_toast_added_to_favorites, Toast.LENGTH_SHORT)
                .show();
        resetAfterAdd();

    }

    /**
     * Enables the add button and invalidates the options menu, which makes inflateMenu check the
     * filtered count again.
     */
    private void resetAfterAdd() {
            addFavoriteButton.setEnabled(true);

            hostActivity.supportInvalidateOptionsMenu();
    }

    /**
     * Clears errors from the main input fields so messages left over from the previous type do not
     * show.
     */
    private void updateForType(TYPE type) {
        fileNameEditText.setError(null);
        fileNameSdEditText.setError(null);
        urlEditText.setError(null);
        sdUrlEditText.setError(null);
        documentUrlEditText.setError(null);
        usernameEditText.setError(null);
        passwordEditText.setError(null);

        // Document types keep the previous protocol list, but updateHeader hides protocolView for
        // them.
        if (type == TYPE.FILE || type == TYPE.EMAIL) {
            protocolView.setProtocols(R.array.protocol_sdcard);
        } else if (type == TYPE.FTP) {
            protocolView.setProtocols(R.array.protocol_ftp);
        } else if (type == TYPE.WEB) {
            protocolView.setProtocols(R.array.protocol_http);
        } else if (type == TYPE.WEBDAV) {
            protocolView.setProtocols(R.array.protocol_http);
        }

        // The rolling box is updated here only in export mode; in import mode it is left alone.
        if (exportMode) {
            updateRollingVisibility();
        }

        updateButtons();
        updateHeader(type);
    }

    private void setCredentialsVisible(boolean isChecked) {
        credentialsView.setVisibility(isChecked ? VISIBLE : GONE);
    }

    /**
     * Puts the cursor after the new text and clears any stale validation error.
     */
    private void setTextAndSelect(EditText editText, String newText) {
        editText.setText(newText);
        editText.setSelection(editText.length());
        editText.setError(null);
    }

    /**
     * Delegates to the validator for the current type and may return null, which callers treat as
     * rejected input. Compression is always copied; rolling is copied only while its box is
     * visible, so a hidden box cannot override the adapter's own value.
     */
    public CredentialInputAdapter createAdapter(boolean checkData, boolean autoFileName) {
        CredentialInputAdapter result = handlers.get(getType())
                .createAdapter(exportMode, autoTimestampCheckBox.isChecked(), checkData, autoFileName);

        if (result != null) {
            result.setCompressionEnabled(compressionCheckBox.isChecked());

            if (rollingCheckBox.getVisibility() == VISIBLE) {
                result.setFileRollerEnabled(rollingCheckBox.isChecked());
            }
        }

        return result;

    }

    /**
     * Email swaps the protocol row and header for the mail group. Other types make the add button
     * visible and choose import or export header wording; the email branch leaves the add button
     * as it is.
     */
    private void updateHeader(TYPE type) {
        if (type == TYPE.EMAIL) {
            protocolView.setVisibility(GONE);
            headerTextView.setVisibility(GONE);
            mailGroup.setVisibility(VISIBLE);
        } else {
            addFavoriteButton.setVisibility(VISIBLE);
            if (type == TYPE.DOCUMENT || type == TYPE.DOCUMENT_SAVE) {
                protocolView.setVisibility(GONE);
            } else {
                protocolView.setVisibility(VISIBLE);
            }
            headerTextView.setVisibility(VISIBLE);
            mailGroup.setVisibility(GONE);

            switch (type) {
                case FILE:
                case DOCUMENT:
                case DOCUMENT_SAVE:
                    if (this.exportMode) {
                        headerTextView.setText(R.string.view_favorite_internet_header_path_export);
                    } else {
                        headerTextView.setText(R.string.view_favorite_internet_header_path);
                    }
                    break;
                case WEB:
                    if (this.exportMode) {
                        headerTextView.setText(R.string.view_favorite_internet_header_url_direct_export);
                    } else {
                        headerTextView.setText(R.string.view_favorite_internet_header_url_direct);
                    }
                    break;
                case WEBDAV:
                case FTP:
                    if (this.exportMode) {
                        headerTextView.setText(R.string.view_favorite_internet_header_url_indirect_export);
                    } else {
                        headerTextView.setText(R.string.view_favorite_internet_header_url_indirect);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The eleven arguments are positional and every updateButtons case depends on their order.
     * fileNameVisible and inputPath set whether a field is enabled, not whether it is shown.
     */
    private void applyVisibility(boolean urlEditVisible, boolean fileNameEditVisible, boolean
            sdEditVisible, boolean sdFileNameEditVisible, boolean documentEditVisible, boolean documentFolderEditVisible,
                               boolean credentialsGroupVisible, Boolean fileNameVisible, boolean inputPath,
                               boolean browseVisible, boolean searchVisible) {
        urlEditText.setVisibility(urlEditVisible ? VISIBLE : GONE);
        fileNameEditText.setVisibility(fileNameEditVisible ? VISIBLE : GONE);

        sdUrlEditText.setVisibility(sdEditVisible ? VISIBLE : GONE);
        fileNameSdEditText.setVisibility(sdFileNameEditVisible ? VISIBLE : GONE);

        documentUrlEditText.setVisibility(documentEditVisible ? VISIBLE : GONE);
        documentFolderEditText.setVisibility(documentFolderEditVisible ? VISIBLE : GONE);

        requiresAuthCheckBox.setVisibility(credentialsGroupVisible ? VISIBLE : GONE);
        // The credentials panel shows only if its group is visible and the auth box is checked.
        setCredentialsVisible(credentialsGroupVisible ? requiresAuthCheckBox.isChecked() : false);

        if (fileNameVisible != null) {
            // getInputFileEditText depends on the spinner type, so the type must already be
            // selected when this runs.
            getInputFileEditText().setEnabled(fileNameVisible);
        }

        getInputPathEditText().setEnabled(inputPath);

        browseButton.setVisibility(browseVisible ? VISIBLE : GONE);
        searchButton.setVisibility(searchVisible ? VISIBLE : GONE);
    }

    public void inflateMenu(Menu menu, MenuInflater inflater) {
        // The favorites menu appears only if at least one entry passes the current mode's filter.
        if (getFiltered().size() > 0) {
            inflater.inflate(R.menu.menu_favorites, menu);
        }
    }

    public boolean onMenuItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_favorites_favorites) {
            showFavorites();
            return true;
        }

        return false;
    }

    /**
     * Writes the picked Uri into the current type's path field and keeps read and write access to
     * it across restarts. A cancelled pick or a result without data changes nothing.
     */
    public void handleActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data.getData() == null) {
                return;
            }

            final Uri returnUri = data.getData();

            getInputPathEditText().setText(data.getDataString());

            final ContentResolver resolver = getContext().getContentResolver();
            resolver.takePersistableUriPermission(returnUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Nothing to do when the spinner loses its selection; the layout stays as it was.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Attached to the internet and local path fields. It recognises pasted URLs and splits them
     * into the form's fields.
     */
    private class UrlTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String editText = editable.toString().trim();

            // webcal is rewritten to http, so the prefix check below accepts it and it parses as a
            // URL.
            if(editText.startsWith("webcal://")) {
                editText = editText.replaceFirst("webcal://","http://");
            }

            if(editText.startsWith("ftp://") || editText.startsWith("http://") || editText.startsWith
                    ("https://")) {
                // We have an URL.
                try {
                    Resource resource;

                    TYPE type = getType();
                    if (type == TYPE.DOCUMENT || type == TYPE.DOCUMENT_SAVE) {
                        // Document types take a content Uri, which need not be a valid
                        // java.net.URL, so they skip the URL parse.
                        resource = new Resource(Uri.parse(editText));
                    } else {
                        resource = new Resource(new URL(editText));
                    }
                    CredentialInputAdapter inputAdapter = new CredentialInputAdapter(resource, null, null,
                            null
                    );
                    // setBasicInputAdapter rewrites this same field without the scheme, so the
                    // watcher runs again on text that fails the prefix check, and the recursion
                    // ends there.
                    setBasicInputAdapter(inputAdapter);
                } catch (MalformedURLException e) {
                    log.error("URL could not be parsed.",e);
                    // On a parse failure the scheme is removed and the rest is still split into
                    // path and file name.
                    setInputUrlText(editText.replaceFirst(".*?://",""));
                }
            }
            updateButtons();
        }
    }

    /**
     * Keeps favorites and the open dialog in step: changes are saved, a pick fills the form and
     * closes the dialog, and a delete updates both.
     */
    private class FavoritesListener implements CredentialFavoritesAdapter.FavoriteListener {
        @Override
        public void onChanged(CredentialInputAdapter adapter) {
            // Saves the whole shared list; the edited adapter is assumed to be an entry of it
            // already.
            new SaveFavoritesTask(fragment, progressHandler).startTask(favorites);
        }

        @Override
        public void onSelect(CredentialInputAdapter adapter) {
            setBasicInputAdapter(adapter);
            dismissDialog();
        }

        @Override
        public void onDelete(CredentialInputAdapter adapter, CredentialFavoritesAdapter dialogAdapter) {
            // Deleting removes the entry and saves. When no filtered entries are left, the dialog
            // closes and the menu is refreshed.
            favorites.remove(adapter);

            new SaveFavoritesTask(fragment, progressHandler).startTask(favorites);

            // The filtered list is computed again after removal, so the dialog closes only when
            // nothing matching the current mode is left.
            if (getFiltered().size() == 0) {
                resetAfterAdd();
                dismissDialog();
            } else {
                dialogAdapter.setItems(getFiltered());
            }
        }

        private void dismissDialog() {
            if (favoritesDialog != null && favoritesDialog.isShowing()) {
                favoritesDialog.dismiss();
            }
        }
    }

    /**
     * Shows its own loading panel made from the fragment's activity instead of the one passed to
     * attach.
     */
    private class LoadFavoritesTask extends BaseProgressTask<Void, List<CredentialInputAdapter>> {

        LoadFavoritesTask(Fragment fragment) {
            super(fragment, LoadingPanelView.create(fragment.getActivity()));
        }

        @Override
        protected List<CredentialInputAdapter> doInBackground(Void voids) {
            // Assigns the shared field from the background step, so favorites is null until this
            // runs.
            favorites = settings.getInputAdapters();

            return favorites;
        }

        @Override
        protected void onSuccess(List<CredentialInputAdapter> result) {
            super.onSuccess(result);

            // Enables the add button and refreshes the menu once the list is available.
            resetAfterAdd();
        }
    }

    /**
     * Writes the whole list in one call; the declared encryption exception reaches
     * BaseProgressTask.
     */
    private class SaveFavoritesTask extends BaseProgressTask<List<CredentialInputAdapter>,Void> {

        SaveFavoritesTask(Fragment fragment, LoadingPanelView progressHandler) {
            super(fragment, progressHandler);
        }

        @Override
        protected Void doInBackground(List<CredentialInputAdapter> data) throws EncryptionMasterPasswordException {
            settings.setInputAdapters(data);
            return null;
        }
    }
}
