/*
 * Builds and shows the app's dialogs, plus one snackbar, through static helpers. Screens pass in
 * resource ids, texts and listeners, and get back either nothing or the shown Dialog. Every
 * AlertDialog starts from createBuilder. Messages that may hold markup pass through formatMessage
 * and, once the dialog is shown, through enableLinksInMessage so their links can be tapped. Where
 * input must be checked before the dialog closes, the helper shows the dialog first and then
 * replaces the positive button's click listener. That listener then decides whether the dialog
 * closes. Results go back through the callback interfaces declared at the end, or through listener
 * objects handed to the buttons. One helper, showScheduleImportDialog, blocks its calling thread
 * on a latch while its dialog is shown on the UI thread.
 */
package tk.beldavio.ical.tools;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.common.base.Joiner;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLHandshakeException;

import app.util.ViewUtils;
import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.android.deprecatedutils.views.adapters.ItemListAdapter;
import tk.beldavio.android.utils.UIUserInteraction;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.adapters.CalDavProviderAdapter;
import tk.beldavio.ical.adapters.CalendarListAdapter;
import tk.beldavio.ical.adapters.CredentialFavoritesAdapter;
import tk.beldavio.ical.adapters.FileListAdapter;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.NoCalendarPermission;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.ServerLicense;
import tk.beldavio.ical.model.CalDAVProvider;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.purchase.PremiumClickListener;
import tk.beldavio.ical.tools.dialog.FileChooseDialog;
import tk.beldavio.ical.tools.dialog.FileItem;
import tk.beldavio.ical.tools.settings.SettingsTransfer;
import tk.beldavio.ical.views.CalendarView;
import tk.beldavio.ical.views.DataSourceView;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.ical.views.PasswordView;
import tk.beldavio.icalimportexport.R;

/**
 * Holds no state apart from the logger. Every method is static and builds its dialog only from its
 * arguments, so calls from different screens share nothing. Because these methods create and show
 * views, they belong on the UI thread. The exception is showScheduleImportDialog, which is meant
 * for a worker thread.
 */
public class DialogFactory {
    static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.drlu.ical.tools.DialogFactory");

    /**
     * The dialog is not cancelable, so only a button closes it. The positive button is created
     * without a listener. After show, its click listener is replaced by a ButtonClickListener that
     * wraps a support-email listener tagged "Error". This bypasses the automatic dismiss, so
     * closing is left to that wrapper. The negative button goes straight to the caller's listener.
     */
    public static void showNoProviderFoundDialog(Activity activity, final DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = createBuilder(activity);

        builder.setTitle(R.string.activity_choose_no_provider_title);

        builder.setMessage(R.string.activity_choose_no_provider_message);

        builder.setPositiveButton(R.string.dialog_error_send_log, null);
        builder.setNegativeButton(R.string.activity_choose_no_provider_exit, onClickListener);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.create();

        dialog.show();

        final SupportEmailDialogListener listener = new SupportEmailDialogListener(activity, "Error");

        // getButton returns the button only after show has built the dialog's views, so this line
        // must stay after dialog.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new ButtonClickListener(listener, dialog));
    }

    /**
     * Every AlertDialog in this class starts here. It sets only the launcher icon, so changing it
     * changes the look of all of them. Callers still set title, message and buttons themselves.
     */
    public static AlertDialog.Builder createBuilder(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(R.drawable.ic_launcher);
        return builder;
    }

    /**
     * Makes tapped links inside the text follow their URL spans. A null view is ignored, so
     * callers can pass the result of a lookup that found nothing.
     */
    private static void enableLinkMovement(TextView view) {
        if (view == null) {
            return;
        }

        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A yes/no question without a cancel button. Cancelability is left at the builder default, so
     * a back-press closes the dialog without running either listener.
     */
    public static void showAttendeesImportDialog(Context context, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = createBuilder(context);

        builder.setTitle(R.string.view_insert_settings_import_attendees_title);

        builder.setMessage(R.string.view_insert_settings_import_attendees_msg);

        builder.setPositiveButton(R.string.view_insert_settings_import_attendees_yes, okListener);
        builder.setNegativeButton(R.string.view_insert_settings_import_attendees_no, cancelListener);

        builder.show();
    }

    /**
     * Reuses the generic input dialog. The pattern ".+" matches no empty text, the password input
     * type masks what is typed, and CallbackForwarder adapts the SecretCallback to the
     * InputCallback that showInputDialog expects.
     */
    public static void showPasswordDialog(Context context, final SecretCallback listener) {
        DialogFactory.showInputDialog(context, null, ".+", android.R.string.ok, R.string.dialog_settings_password_title, R.string.view_password_hint, R.string.dialog_settings_password_empty,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                new CallbackForwarder(listener));
    }

    /**
     * Pre-fills the current name and passes ".+", which no empty name matches, together with the
     * Save label and the favourite title.
     */
    public static void showFavoriteInputDialog(Context context, String name, InputCallback callback) {
        showInputDialog(context, name, ".+", R.string.dialog_input_save, R.string.dialog_favorite_title, R.string.dialog_input_hint,
                R.string.dialog_input_error, callback);
    }

    /**
     * The character class admits only ASCII letters, digits, underscore and hyphen. How the
     * pattern is applied to the name is up to ValidatingClickListener.
     */
    public static void showFolderCreateDialog(Context context, String name, InputCallback callback) {
        showInputDialog(context, name, "[a-zA-Z0-9_-]+", R.string.dialog_folder_create_save, R.string.dialog_folder_create_title,
                R.string.dialog_folder_create_hint, R.string.dialog_folder_create_error, callback);
    }

    /**
     * Shorthand that passes inputType 0, which the next overload treats as "keep the layout's own
     * input type".
     */
    public static void showInputDialog(Context context, String text, String regex, int positiveText, int title, int hint, int errorText, InputCallback callback) {
        showInputDialog(context, text, regex, positiveText, title, hint, errorText, 0, callback);
    }

    /**
     * Shorthand that passes a null InputValidator, so ValidatingClickListener receives only the
     * regex and the error text.
     */
    public static void showInputDialog(Context context, String text, String regex, int positiveText, int title, int hint, int errorText, int inputType, InputCallback callback) {
        showInputDialog(context, text, regex, positiveText, title, hint, errorText, inputType, callback, null);
    }

    /**
     * A zero value means "not given": a zero inputType or hint leaves the layout's setting, and a
     * zero title falls back to the favourite title. Cancel goes through ClearAndCancelListener,
     * which receives both the field and the callback. No cancel listener is set on the builder, so
     * a back-press or an outside touch closes the dialog without reaching that listener.
     */
    public static void showInputDialog(Context context, String text, String regex, int positiveText, int title, int hint, int errorText, int inputType, InputCallback callback,
                                       InputValidator validator) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);

        EditText input = (EditText) dialogView.findViewById(R.id.dialog_input_edittext);

        // TextUtils.isEmpty also covers null, so a null text leaves the field blank.
        if (!TextUtils.isEmpty(text)) {
            input.setText(text);
            // Placing the selection at text.length() puts the cursor after the last character. For
            // example, "Work" gives position 4, so editing continues at the end.
            input.setSelection(text.length());
        }
        if (inputType != 0) {
            input.setInputType(inputType);
        }
        if (hint != 0) {
            input.setHint(hint);
        }

        // For example, title 0 becomes R.string.dialog_favorite_title, and any other id is used as
        // it is.
        int titleResource = title == 0 ? R.string.dialog_favorite_title : title;

        AlertDialog.Builder builder = createBuilder(context);

        builder.setTitle(titleResource);
        builder.setView(dialogView);
        // The null listener only makes the builder create the button. The real listener is
        // attached after show.
        builder.setPositiveButton(positiveText, null);
        builder.setNegativeButton(android.R.string.cancel, new ClearAndCancelListener(input, callback));
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();

        // Must come before getButton below, which returns the button only once the dialog is
        // shown.
        dialog.show();

        // validation happens in the button listener, so the dialog stays open on invalid input
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(new ValidatingClickListener(errorText, input, regex, validator, callback, dialog));

        // Runs after show, when the field already belongs to a visible window.
        ViewUtils.showKeyboardDelayed(input);
    }

    /**
     * The dialog is not cancelable, so the user leaves through the email button or cancel. The
     * message passes through formatMessage, so markup in the resource string is rendered. Links
     * are activated after show, because the message view exists only then.
     */
    public static void showSupportDialog(Context context, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = createBuilder(context);

        builder.setTitle(R.string.dialog_support_title);
        builder.setPositiveButton(R.string.dialog_support_email, onClickListener);

        builder.setMessage(formatMessage(context.getString(R.string.dialog_support_message)));
        builder.setNegativeButton(android.R.string.cancel, cancelListener);
        builder.setCancelable(false);

        Dialog dialog = builder.create();

        dialog.show();
        enableLinksInMessage(dialog);
    }

    /**
     * The message is the master-encryption error text. The positive button hands control to the
     * caller's listener, and cancel goes to cancelListener.
     */
    public static void showEncryptionBrokenDialog(Context context, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = createBuilder(context);

        builder.setTitle(R.string.dialog_encryption_broken_title);

        builder.setMessage(R.string.error_encryption_master);
        builder.setPositiveButton(R.string.dialog_encryption_broken_settings, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, cancelListener);
        builder.show();
    }

    /**
     * Picks one of two link strings by app type: the GENERIC type gets the generic link and any
     * other type gets the other. The link is formatted into the changelog text, rendered through
     * formatMessage and made tappable after show. The dismiss listener sits on the dialog itself,
     * so it fires however the dialog closes.
     */
    public static void showChangelogDialog(Context context, DialogInterface.OnDismissListener onDismiss) {
        String url = AppType.getType(context) == AppType.TYPE.GENERIC ?
                context.getString(R.string.linkcatcher_url_generic) :
                context.getString(R.string.linkcatcher_url_playstore);

        final AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle(R.string.dialog_changelog_title);
        dialogBuilder.setPositiveButton(android.R.string.ok, null);
        dialogBuilder.setMessage(formatMessage(context.getString(R.string.dialog_changelog_message, url)));

        final Dialog dialog = dialogBuilder.create();

        dialog.setOnDismissListener(onDismiss);

        dialog.show();
        enableLinksInMessage(dialog);
    }

    public static void showPurgeDialog(Context mActivity, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = createBuilder(mActivity);

        builder.setTitle(R.string.dialog_purge_title);
        builder.setMessage(R.string.dialog_purge_message);
        builder.setPositiveButton(R.string.yes, null);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.no, onClickListener);

        builder.create().show();
    }

    /**
     * The message is HTML from resources. Rate, not-yet and never go to the positive, neutral and
     * negative buttons, each with its own caller listener.
     */
    public static void showRateDialog(Context context, DialogInterface.OnClickListener rateListener, DialogInterface.OnClickListener notYetListener, DialogInterface.OnClickListener neverListener) {
        AlertDialog.Builder builder = createBuilder(context);

        builder.setTitle(R.string.dialog_rate_title);

        builder.setMessage(HtmlText.fromHtml(context.getString(R.string.dialog_rate_message)));
        builder.setPositiveButton(R.string.dialog_rate_rate, rateListener);
        builder.setNeutralButton(android.R.string.ok, null);
        builder.setNeutralButton(R.string.dialog_rate_not_yet, notYetListener);
        builder.setNegativeButton(R.string.dialog_rate_never, neverListener);

        builder.create().show();
    }

    /**
     * Copies the tags into an array because setItems takes a CharSequence[]. The index passed to
     * onTagClick is the tag's index in the list.
     */
    public static void showTagChooserDialog(Context context, List<String> tags, DialogInterface.OnClickListener onTagClick) {
        CharSequence[] items = new CharSequence[tags.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = tags.get(i);
        }

        AlertDialog.Builder builder = createBuilder(context);

        builder.setTitle(R.string.view_insert_settings_tag_dialog_title);
        builder.setCancelable(true);
        builder.setItems(items, onTagClick);
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.show();
    }

    /**
     * An OK-only dialog whose message is HTML from resources.
     */
    public static void showLicenseDialog(Context context) {
        AlertDialog.Builder builder = createBuilder(context);

        builder.setTitle(R.string.dialog_license_title);
        builder.setMessage(HtmlText.fromHtml(context.getString(R.string.dialog_license_message)));
        builder.setNeutralButton(android.R.string.ok, null);

        builder.create().show();
    }

    /**
     * The message depends on the license. A non-null, valid license shows its end date formatted
     * by Constants.dateFormat. A null or invalid license shows the expired text. The negative
     * button takes the premium listener, which the builder accepts as a
     * DialogInterface.OnClickListener.
     */
    public static void showCalDavOverviewDialog(Context context, ServerLicense license, PremiumClickListener onPremiumClick) {
        AlertDialog.Builder builder = createBuilder(context);

        builder.setMessage(license != null && license.isValid()
                ? context.getString(R.string.activity_caldavoverview_dialog_message, Constants.dateFormat.format(license.getValidUntil()))
                : context.getString(R.string.activity_caldavoverview_dialog_expired_message));
        builder.setTitle(R.string.activity_caldavoverview_dialog_title);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(R.string.dialog_donate_premium, onPremiumClick);

        builder.show();
    }

    /**
     * Positive runs onClickListener, and cancel only dismisses.
     */
    public static void showRemoveEventsDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = createBuilder(context);

        builder.setTitle(R.string.activity_insert_remove_events_title);
        builder.setMessage(R.string.activity_insert_remove_events_message);

        builder.setPositiveButton(android.R.string.yes, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.show();
    }

    public static void showCalDAVDeleteDialog(Context mActivity, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = createBuilder(mActivity);

        builder.setTitle(R.string.dialog_schedule_delete_title);
        builder.setMessage(R.string.dialog_schedule_delete_message);

        builder.setPositiveButton(R.string.yes, onClickListener);
        builder.setNegativeButton(R.string.no, null);

        builder.create().show();
    }

    /**
     * Yes runs SyncEnableClickListener, which is built without arguments, and No only dismisses.
     * The dismiss listener fires after either button and after a back-press, so the caller
     * continues in one place.
     */
    public static void showMasterSyncDialog(final Context mActivity, final DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder builder = createBuilder(mActivity);

        builder.setTitle(R.string.dialog_master_sync_title);

        builder.setPositiveButton(R.string.yes, new SyncEnableClickListener());
        builder.setMessage(formatMessage(mActivity.getString(R.string.dialog_master_sync_message)));
        builder.setNegativeButton(R.string.no, null);
        builder.setCancelable(true);

        final Dialog dialog = builder.create();

        dialog.setOnDismissListener(onDismissListener);

        dialog.show();
    }

    public static void showAccountDeleteDialog(Context mActivity, Account account, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = createBuilder(mActivity);

        builder.setTitle(R.string.dialog_account_delete_title);
        builder.setMessage(mActivity.getString(R.string.dialog_account_delete_message));

        builder.setPositiveButton(android.R.string.yes, onClickListener);
        builder.setNegativeButton(android.R.string.no, null);

        builder.create().show();
    }

    /**
     * Only the positive button reaches the caller. The dialog is cancelable by default.
     */
    public static void showOverwriteDialog(Context mActivity, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = createBuilder(mActivity);

        builder.setTitle(R.string.activity_save_overwrite_title);
        builder.setMessage(R.string.activity_save_overwrite_message);

        builder.setPositiveButton(android.R.string.yes, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.create().show();
    }

    /**
     * A count above 1 skips the dialog: the listener runs at once with a null dialog and index 0,
     * so listeners must cope with a null dialog. A count of 0 uses the confirm1 text. Any other
     * count of 1 or less uses confirm2. Both texts insert string. The OK button wraps the listener
     * in ItemSelectionListener together with the context, the count and the name.
     */
    public static void showDeleteChoiceDialog(Context mActivity, int numberOfCalendars, DialogInterface.OnClickListener onClickListener, String string) {
        if (numberOfCalendars > 1) {
            onClickListener.onClick(null, 0);
            return;
        }

        AlertDialog.Builder builder = createBuilder(mActivity);

        builder.setTitle(R.string.activity_choose_dialog_delete_title);

        if (numberOfCalendars == 0) {
            builder.setMessage(mActivity.getString(R.string.activity_choose_dialog_delete_confirm1, string));
        } else {
            builder.setMessage(mActivity.getString(R.string.activity_choose_dialog_delete_confirm2, string));
        }

        builder.setPositiveButton(R.string.activity_choose_dialog_delete_ok, new ItemSelectionListener(mActivity, numberOfCalendars, onClickListener, string));
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.show();
    }

    /**
     * Returns the shown dialog so the caller can dismiss it. Positive runs onSelectClick, negative
     * runs onImportClick, and neutral only cancels. The title is the literal "Info", not a
     * resource.
     */
    public static Dialog createCalDavImportDialog(Context mActivity, DialogInterface.OnClickListener onImportClick, DialogInterface.OnClickListener onSelectClick) {
        AlertDialog.Builder builder = createBuilder(mActivity);

        builder.setTitle("Info");
        builder.setMessage(R.string.dialog_caldavconnect_use_import_message);

        builder.setPositiveButton(R.string.dialog_caldavconnect_use_import_schedule_import, onSelectClick);
        builder.setNegativeButton(R.string.dialog_caldavconnect_use_import_import, onImportClick);
        builder.setNeutralButton(R.string.cancel, null);
        builder.setCancelable(true);

        return builder.show();
    }

    /**
     * Schedule names are joined with ", ", so ["A","B"] becomes "A, B". The result is inserted
     * into an HTML message, so markup characters inside names are parsed as well.
     */
    public static void showUnconnectDialog(Context mActivity, List<String> schedules, DialogInterface.OnClickListener onClickListener) {
        String schedulesJoined = Joiner
                .on(", ").join(schedules);

        AlertDialog.Builder builder = createBuilder(mActivity);

        builder.setTitle(R.string.activity_calcreate_dialog_unconnect_title);
        builder.setMessage(HtmlText.fromHtml(mActivity.getString(R.string.activity_calcreate_dialog_unconnect_message, schedulesJoined)));

        builder.setPositiveButton(android.R.string.yes, onClickListener);
        builder.setNegativeButton(android.R.string.no, null);

        builder.create().show();
    }

    /**
     * The message has only a created part and a deleted part. If both lists are null or empty, no
     * dialog appears and onDismiss is called at once with null, so onDismiss must be non-null and
     * must cope with a null dialog. Example: created ["Work"] and deleted [] give the created line
     * plus the go-to-calendar line. In that case a sync-now button is also added unless
     * isFromImport is set.
     */
    public static void showCalendarUpdateDialog(Account account, Context mActivity, List<String> created, List<String> deleted, List<String> remaining, boolean isFromImport, DialogInterface.OnDismissListener onDismiss) {
        StringBuilder builder = new StringBuilder();

        if (created != null && created.size() > 0) {
            builder.append(mActivity.getString(R.string.activity_calcreate_dialog_update_message_created,
                    Joiner.on(", ").join(created)));
        }
        if (deleted != null && deleted.size() > 0) {
            builder.append(mActivity.getString(R.string.activity_calcreate_dialog_update_message_deleted,
                    Joiner.on(", ").join(deleted)));
        }
        if (builder.length() == 0) {
            onDismiss.onDismiss(null);

            return;
        }
        if (created != null && created.size() > 0) {
            builder.append(mActivity.getString(R.string.activity_calcreate_dialog_update_message_gotocalendar));
        }

        AlertDialog.Builder dialogBuilder = createBuilder(mActivity);

        dialogBuilder.setTitle(R.string.activity_calcreate_dialog_update_title);
        dialogBuilder.setMessage(HtmlText.fromHtml(builder.toString()));

        // The sync-now button receives the account through CaldavSyncDialogListener and appears
        // only for new calendars that did not come from an import.
        if (created != null && created.size() > 0 && !isFromImport) {
            dialogBuilder.setNegativeButton(R.string
                            .activity_calcreate_dialog_sync_now,
                    new CaldavSyncDialogListener(mActivity, account));
        }
        dialogBuilder.setPositiveButton(android.R.string.ok, null);

        final Dialog dialog = dialogBuilder.create();

        // The dismiss listener on the dialog covers OK, sync-now and back-press alike.
        dialog.setOnDismissListener(onDismiss);

        dialog.show();
    }

    /**
     * Returns null and shows nothing in two cases: the device has neither vendor settings screen,
     * or this is a reminder and the preference turns vendor dialogs off. Because && binds tighter
     * than ||, the test reads (no first screen and no second screen) or (reminder and preference
     * off). Example: first screen present, isReminder true, preference off gives null. When both
     * screens exist, the first vendor's texts and component are used. Callers must handle a null
     * result.
     */
    public static Dialog createVendorAutostartDialog(Activity activity, boolean isReminder, DialogInterface.OnDismissListener onDismiss) {
        Preferences preferences = PreferenceStore.getInstance(activity);
        boolean isXiaomi = DeviceInfo.hasXiaomiAutostartActivity(activity);

        if (!isXiaomi && !DeviceInfo.hasHuaweiProtectActivity(activity) || isReminder && !preferences.isShowVendorSpecificDialog()) {
            return null;
        }

        Intent intent = new Intent();
        String title;
        String message;

        if (isXiaomi) {
            title = activity.getString(R.string.dialog_xiaomi_autostart_title);
            message = activity.getString(R.string.dialog_xiaomi_autostart_message);
            // The component names a fixed activity inside the vendor's settings app. Here the
            // intent is only handed to AutostartDialogListener, together with the flags and the
            // preferences.
            intent.setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else {
            title = activity.getString(R.string.dialog_huawei_protected_apps_title);
            message = activity.getString(R.string.dialog_huawei_protected_apps_message);
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        }

        // Reminders append an extra paragraph to the message. The whole text is rendered as HTML,
        // so both resource strings may hold markup.
        String fullMessage = isReminder ? message + activity.getString(R.string.dialog_vendor_specific_permission_message_addition)
                : message;

        AlertDialog.Builder builder = createBuilder(activity);

        builder.setTitle(title);
        builder.setMessage(HtmlText.fromHtml(fullMessage));
        builder.setPositiveButton(R.string.dialog_vendor_specific_permission_settings,
                new AutostartDialogListener(isXiaomi, isReminder, preferences, activity, intent));
        builder.setNegativeButton(R.string.cancel, new VendorPermissionDialogListener(isXiaomi));

        // Only reminders offer "don't show again". Its listener receives the preferences.
        if (isReminder) {
            builder.setNeutralButton(R.string.dialog_vendor_specific_permission_dont_show_again,
                    new OnDemandPermissionDialogListener(isXiaomi, preferences));
        }

        // builder.show returns the already shown dialog. The dismiss listener attached afterwards
        // still fires when the dialog later closes.
        Dialog dialog = builder.show();

        dialog.setOnDismissListener(onDismiss);
        return dialog;
    }

    /**
     * Same layout as the import and delete success dialogs; only the title resource differs.
     */
    public static void showExportSuccessDialog(Spanned importText, Context mActivity, DialogInterface.OnClickListener onCancelClick, DialogInterface.OnClickListener onOkClick, DialogInterface.OnClickListener onGotoClick) {
        showResultDialog(R.string.dialog_export_success_title, importText, mActivity, onCancelClick, onOkClick, onGotoClick);
    }

    public static void showImportSuccessDialog(Spanned importText, Context mActivity, DialogInterface.OnClickListener onCancelClick, DialogInterface.OnClickListener onOkClick, DialogInterface.OnClickListener onGotoClick) {
        showResultDialog(R.string.dialog_import_success_title, importText, mActivity, onCancelClick, onOkClick, onGotoClick);
    }

    public static void showDeleteSuccessDialog(Spanned importText, Context mActivity, DialogInterface.OnClickListener onCancelClick, DialogInterface.OnClickListener onOkClick, DialogInterface.OnClickListener onGotoClick) {
        showResultDialog(R.string.dialog_delete_success_title, importText, mActivity, onCancelClick, onOkClick, onGotoClick);
    }

    /**
     * The dialog is not cancelable. The negative button runs PairedDialogClickListener, which is
     * built from both onCancelClick and onOkClick. The neutral OK button runs onOkClick directly.
     * A positive show-events button exists only when onGotoClick is given.
     */
    private static void showResultDialog(int title, Spanned importText, Context mActivity, DialogInterface.OnClickListener onCancelClick, DialogInterface.OnClickListener onOkClick, DialogInterface.OnClickListener onGotoClick) {
        AlertDialog.Builder builder = createBuilder(mActivity);

        builder.setTitle(title);

        builder.setMessage(importText);

        builder.setNegativeButton(R.string.dialog_success_not_good, new PairedDialogClickListener(mActivity, onCancelClick, onOkClick));

        builder.setNeutralButton(android.R.string.ok, onOkClick);
        builder.setCancelable(false);

        if (onGotoClick != null) {
            // The null listener only creates the button; its handler is attached after show.
            builder.setPositiveButton(R.string.dialog_success_show_events, null);
        }

        final AlertDialog dialog = builder.create();

        dialog.show();

        if (onGotoClick != null) {
            // overwrite the default behaviour, otherwise dialog will be dismissed
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(new ViewToDialogClickAdapter(onGotoClick));
        }
    }

    /**
     * Returns the shown dialog so listener code can close it after a pick. The list is padded at
     * the top by the layout margin and filled with one favourites adapter built from the input
     * adapters.
     */
    public static Dialog createCredentialChooser(Context context, List<CredentialInputAdapter> adapters, final CredentialFavoritesAdapter.FavoriteListener listener) {
        ListView listView = new ListView(context);

        listView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.layout_margin), 0, 0);

        listView.setAdapter(new CredentialFavoritesAdapter(adapters, listener, true));

        AlertDialog.Builder builder = createBuilder(context);

        builder.setView(listView);

        builder.setTitle(R.string.activity_import_dialog_favorites_title);
        builder.setNegativeButton(android.R.string.cancel, null);

        Dialog dialog = builder.create();

        dialog.show();

        return dialog;
    }

    /**
     * The dialog is created before the item-click listener is set, because
     * DismissingItemClickListener needs the dialog instance. The dialog is shown only afterwards.
     * The positive button exists only when anotherButtonListener is non-null. When the adapter has
     * no rows, the empty text takes the list's place.
     */
    public static Dialog createCalendarChooserDialog(Context mActivity, CalendarListAdapter adapter, final AdapterView.OnItemClickListener onItemClickListener, final DialogInterface.OnClickListener anotherButtonListener) {
        AlertDialog.Builder dialogBuilder = createBuilder(mActivity);

        dialogBuilder.setTitle(R.string.activity_choose_calendar_dialog_choose_title);

        LayoutInflater inflater = LayoutInflater.from(mActivity);

        ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.dialog_calendars, null, false);

        final SectionListView calendars = (SectionListView) dialogView.findViewById(R.id.dialog_calendars_listview);

        ViewUtils.setHeightToScreenFraction(calendars, 0.6f, 0.5f);

        calendars.setAdapter(adapter);

        calendars.setEmptyView(dialogView.findViewById(R.id.dialog_calendars_emptytext));

        // The header is inflated against the list so it gets the list's layout params, but it is
        // not attached; setPinnedHeaderView receives it instead.
        View header = LayoutInflater.from(mActivity).inflate(R.layout.list_item_calendar_header, calendars, false);
        calendars.setPinnedHeaderView(header);

        dialogBuilder.setView(dialogView);

        dialogBuilder.setNegativeButton(android.R.string.cancel, new CancelDialogListener());

        if (anotherButtonListener != null) {
            dialogBuilder.setPositiveButton(R.string.dialog_calendars_open_calendar_chooser, anotherButtonListener);
        }

        final Dialog dialog = dialogBuilder.create();

        calendars.setOnItemClickListener(new DismissingItemClickListener(onItemClickListener, dialog));

        dialog.show();

        return dialog;
    }

    /**
     * The list's own item-click listener is EmptyItemClickListener. Provider rows reach
     * onClickListener through the adapter, wrapped in DismissingClickListener together with the
     * dialog, so the dialog must be created before the adapter. Apart from that wrapper, only
     * cancel or back closes the dialog.
     */
    public static void showCalDavProviderChooser(Context activity, final View.OnClickListener onClickListener, List<CalDAVProvider> providers) {
        AlertDialog.Builder dialogBuilder = createBuilder(activity);

        dialogBuilder.setTitle(R.string.activity_caldavconnect_choose);

        ListView providersListView = new ListView(activity);
        providersListView.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.layout_margin), 0, 0);

        dialogBuilder.setView(providersListView);

        dialogBuilder.setNegativeButton(android.R.string.cancel, null);

        Dialog dialog = dialogBuilder.create();

        providersListView.setOnItemClickListener(new EmptyItemClickListener());

        ItemListAdapter<CalDAVProvider> adapter = new CalDavProviderAdapter(new DismissingClickListener(dialog,
                onClickListener));

        adapter.setItems(providers);
        providersListView.setAdapter(adapter);

        dialog.show();
    }

    /**
     * The builder gets the adapter without an item-click listener, so its rows only display and OK
     * closes the dialog. Returns the shown dialog.
     */
    public static Dialog showEventDisplayDialog(Context mActivity, final ItemListAdapter<?> adapter) {
        AlertDialog.Builder dialogBuilder = createBuilder(mActivity);

        dialogBuilder.setTitle(R.string.dialog_event_display_title);

        dialogBuilder.setAdapter(adapter, null);
        dialogBuilder.setNeutralButton(android.R.string.ok, null);
        final Dialog dialog = dialogBuilder.create();

        dialog.show();

        return dialog;
    }

    /**
     * Resolves the string resource and forwards it without a dismiss listener.
     */
    public static void showInfoDialog(int message, Context context) {
        showInfoDialog(context.getString(message), context, null);
    }

    public static void showInfoDialog(String message, Context context) {
        showInfoDialog(message, context, null);
    }

    /**
     * The title is the literal "Info". A null onDismiss is simply not set. The message follows
     * formatMessage: text containing "<" is parsed as HTML, and anything else is shown as it is.
     * Links become tappable after show.
     */
    public static void showInfoDialog(String message, Context context, DialogInterface.OnDismissListener onDismiss) {
        AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle("Info");
        dialogBuilder.setMessage(formatMessage(message));
        dialogBuilder.setNeutralButton(android.R.string.ok, null);

        Dialog dialog = dialogBuilder.create();

        if (onDismiss != null) {
            dialog.setOnDismissListener(onDismiss);
        }
        dialog.show();
        enableLinksInMessage(dialog);
    }

    /**
     * Shows a long snackbar with a fixed "don't show again" action that runs onClickListener.
     * Snackbar.make searches upward from view for a parent it can attach to.
     */
    public static void showSnackbar(View view, int fab_hint, View.OnClickListener onClickListener) {
        final Snackbar snackbar = Snackbar.make(view, fab_hint, Snackbar.LENGTH_LONG);

        snackbar.setAction(R.string.progress_snackbar_dont_show_again, onClickListener);
        snackbar.show();
    }

    /**
     * Premium and free license errors get HTML messages. Any other value, null included, gets the
     * plain invalid text. The send-log button starts a support email tagged "License". A null
     * onDismissListener is skipped.
     */
    public static void showLicenseErrorDialog(Activity activity, LicenseController.LICENSE license, DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder dialogBuilder = createBuilder(activity);

        dialogBuilder.setTitle(R.string.license_error_title);

        if (license == LicenseController.LICENSE.PREMIUM_LICENSE_ERROR) {
            dialogBuilder.setMessage(HtmlText.fromHtml(activity.getString(R.string.license_error)));
        } else if (license == LicenseController.LICENSE.FREE_LICENSE_ERROR) {
            dialogBuilder.setMessage(HtmlText.fromHtml(activity.getString(R.string.license_free_error)));
        } else {
            dialogBuilder.setMessage(R.string.license_invalid);
        }

        dialogBuilder.setCancelable(true);
        dialogBuilder.setNegativeButton(android.R.string.ok, null);
        dialogBuilder.setPositiveButton(R.string.dialog_error_send_log, new SupportEmailDialogListener(activity, "License"));

        Dialog dialog = dialogBuilder.create();

        if (onDismissListener != null) {
            dialog.setOnDismissListener(onDismissListener);
        }
        dialog.show();
    }

    /**
     * The dialog is not cancelable. The send-log button passes the throwable to
     * SupportEmailDialogListener under "App Crash". The dismiss listener fires after either
     * button.
     */
    public static void showAppCrashDialog(Activity activity, Throwable error, DialogInterface.OnDismissListener onDismissListener) {
        final AlertDialog.Builder dialogBuilder = createBuilder(activity);

        dialogBuilder.setTitle(R.string.dialog_appcrash_title);
        dialogBuilder.setMessage(R.string.dialog_appcrash_message);
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.dialog_appcrash_send_log, new SupportEmailDialogListener(activity, "App Crash", error));

        Dialog dialog = dialogBuilder.create();

        dialog.setOnDismissListener(onDismissListener);

        dialog.show();
    }

    /**
     * A stored choice skips the dialog: 1 calls planerListener at once, any other non-zero value
     * calls importListener, and only 0 asks the user. Direct calls pass a null dialog and index 0.
     * When the user is asked, both button listeners also receive the checkbox and the preferences.
     * The dialog cannot be cancelled, so one of the two buttons always answers.
     */
    public static void showImportChoiceDialog(Context context, Preferences preferences, DialogInterface.OnClickListener planerListener, DialogInterface.OnClickListener importListener) {
        int value = preferences.getPlannerOrImport();

        if (value == 1) {
            planerListener.onClick(null, 0);
        } else if (value != 0) {
            importListener.onClick(null, 0);
        } else {
            final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_checkbox, null);

            CheckBox checkBox = (CheckBox) dialogView.findViewById(R.id.dialog_checkbox_checkbox);

            checkBox.setText(HtmlText.fromHtml(context.getString(R.string.dialog_choose_import_message)));

            final AlertDialog.Builder dialogBuilder = createBuilder(context);

            dialogBuilder.setTitle(R.string.dialog_choose_import_title);
            dialogBuilder.setView(dialogView);

            dialogBuilder.setNegativeButton(R.string.dialog_choose_import_planer, new CheckBoxFlagOneListener(checkBox,
                    preferences,
                    planerListener));
            dialogBuilder.setNeutralButton(R.string.dialog_choose_import_import, new CheckBoxFlagTwoListener(checkBox,
                    preferences,
                    importListener));
            dialogBuilder.setCancelable(false);

            dialogBuilder.create().show();
        }
    }

    /**
     * Shorthand with no dismiss listener and no extra neutral button.
     */
    public static void showErrorDialog(Activity activity, Exception e) {
        showErrorDialog(activity, e, null);
    }

    public static void showErrorDialog(Activity activity, Exception e, DialogInterface.OnDismissListener onDismiss) {
        showErrorDialog(activity, e, onDismiss, null, null);
    }

    /**
     * Builds the error dialog from the exception. A readable message from ExceptionToString goes
     * into one text view, with tappable links, and the full stack trace goes into a second. The
     * dialog is not cancelable. The send-log button passes the exception to ErrorReportListener.
     */
    public static void showErrorDialog(final Activity activity, final Exception e, final DialogInterface.OnDismissListener onDismiss,
                                             String neutralText, DialogInterface.OnClickListener onNeutralClick) {
        AlertDialog.Builder builder = createBuilder(activity);

        builder.setTitle(R.string.dialog_error_title);

        String errorText = ExceptionToString.getErrorMessage(e, activity);

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_error_send_log, new ErrorReportListener(activity, e));

        // The caller's neutral button is added first. The builder keeps the last neutral button
        // set, so when the settings button below applies, it takes this slot.
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, onNeutralClick);
        }

        boolean showSettings = false;
        boolean addConfirmButton = false;

        // openAppSystemSettings is consulted only when the SSL case does not match. For example,
        // an SSL handshake failure with deprecated ciphers enabled falls through to that call.
        if (ExceptionToString.instanceOf(e, SSLHandshakeException.class) && !PreferenceStore.getInstance(activity).isSupportDeprecatedCiphers()) {
            showSettings = true;
        } else {
            addConfirmButton = ExceptionToString.openAppSystemSettings(activity, e);
        }

        if (showSettings || addConfirmButton) {
            // ProceedDialogListener receives showSettings, so it can tell the SSL case (true) from
            // the system-settings case (false).
            builder.setNeutralButton(R.string.dialog_fatal_settings, new ProceedDialogListener(showSettings, activity));
        }

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_error, null);

        TextView dialog_error_text = (TextView) view.findViewById(R.id.dialog_error_text);
        dialog_error_text.setText(formatMessage(errorText));

        TextView exception_view = (TextView) view.findViewById(R.id.dialog_error_exception_text);

        exception_view.setText(Log.getStackTraceString(e));
        // Links are enabled only in the readable message, not in the stack trace view.
        enableLinkMovement(dialog_error_text);

        builder.setView(view);

        Dialog dialog = builder.create();

        // onDismiss may be null; setOnDismissListener then leaves no listener.
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    /**
     * The message is plain text: no HTML parsing and no callbacks beyond OK dismissing.
     */
    public static void showErrorDialog(Context context, String message) {
        AlertDialog.Builder builder = createBuilder(context);

        builder.setTitle(R.string.dialog_error_title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);

        builder.show();
    }

    /**
     * The dialog is not cancelable, so the user must accept or reject. Accept goes through
     * RefreshThenForwardListener, which receives the context and onAgree. Decline goes straight to
     * onDecline.
     */
    public static void showDisclaimerDialog(Context context, DialogInterface.OnClickListener onDecline, DialogInterface.OnClickListener onAgree) {
        AlertDialog.Builder builder = createBuilder(context);

        builder.setTitle(R.string.dialog_disclaimer_title);
        builder.setMessage(formatMessage(context.getString(R.string.dialog_disclaimer_message)));
        builder.setPositiveButton(R.string.dialog_about_accept, new RefreshThenForwardListener(context, onAgree));
        builder.setNegativeButton(R.string.dialog_about_reject, onDecline);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();

        dialog.show();
        enableLinksInMessage(dialog);
    }

    /**
     * Cancelable. The HTML-aware message gets tappable links once the dialog is shown.
     */
    public static void showAboutDialog(Context context) {
        final AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle(R.string.dialog_about_title);
        dialogBuilder.setMessage(formatMessage(context.getString(R.string.dialog_about_message)));
        dialogBuilder.setPositiveButton(android.R.string.ok, null);
        dialogBuilder.setCancelable(true);
        final Dialog dialog = dialogBuilder.create();

        dialog.show();
        enableLinksInMessage(dialog);
    }

    /**
     * Choose, create and continue-without-tag map to the positive, neutral and negative buttons.
     * builder.show returns the dialog needed to activate the message's links.
     */
    public static void showScheduleTagsDialog(Context context, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, DialogInterface.OnClickListener onClickListener3) {

        AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle(R.string.dialog_schedule_tags_title);

        dialogBuilder.setMessage(formatMessage(context.getString(R.string.dialog_schedule_tags_message)));

        dialogBuilder.setPositiveButton(R.string.dialog_schedule_tags_choose_tag, onClickListener);
        dialogBuilder.setNeutralButton(R.string.dialog_schedule_tags_create_tag, onClickListener2);
        dialogBuilder.setNegativeButton(R.string.dialog_schedule_tags_continue_without_tag, onClickListener3);

        AlertDialog dialog = dialogBuilder.show();

        enableLinksInMessage(dialog);
    }

    /**
     * Looks up the framework's message view in a shown dialog. Before show, or when a dialog has
     * no message view, nothing is found and the method returns. Only a TextView gets link
     * movement.
     */
    private static void enableLinksInMessage(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        View view = dialog.findViewById(android.R.id.message);

        if (view != null && view instanceof TextView) {
            enableLinkMovement((TextView) view);
        }
    }

    /**
     * Null or empty input gives "". Text containing any "<" is parsed as HTML, so "<b>Hi</b>"
     * becomes a bold "Hi". Text without one stays a plain string. A literal "<", as in "a < b",
     * therefore also goes through the HTML parser.
     */
    private static CharSequence formatMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return "";
        }

        return message.contains("<") ? HtmlText.fromHtml(message) : message;
    }

    /**
     * Adds one row per schedule type whose count is above zero, so row positions shift. listToType
     * maps each position back to its type. Example: counts CALDAV 0, IMPORT 3, EXPORT 0, TRANSFER
     * 2 give "Planned import (3)" at 0 and "Planned Transfer (2)" at 1. counts is indexed by
     * ordinal and must cover all four types.
     */
    public static void showScheduleTypeChooser(Context context, int[] counts, ScheduleTypeCallback result) {
        List<String> items = new ArrayList<>();
        Map<Integer, Schedule.TYPE> listToType = new HashMap<>();
        List<Schedule.TYPE> chosenSchedules = new ArrayList<>();

        int itemIndex = 0;

        if (counts[Schedule.TYPE.CALDAV.ordinal()] > 0) {
            items.add("CalDAV (" + counts[Schedule.TYPE.CALDAV.ordinal()] + ")");
            listToType.put(itemIndex, Schedule.TYPE.CALDAV);
            itemIndex++;
        }

        if (counts[Schedule.TYPE.IMPORT.ordinal()] > 0) {
            items.add("Planned import (" + counts[Schedule.TYPE.IMPORT.ordinal()] + ")");
            listToType.put(itemIndex, Schedule.TYPE.IMPORT);
            itemIndex++;
        }

        if (counts[Schedule.TYPE.EXPORT.ordinal()] > 0) {
            items.add("Planned Export (" + counts[Schedule.TYPE.EXPORT.ordinal()] + ")");
            listToType.put(itemIndex, Schedule.TYPE.EXPORT);
            itemIndex++;
        }

        if (counts[Schedule.TYPE.TRANSFER.ordinal()] > 0) {
            items.add("Planned Transfer (" + counts[Schedule.TYPE.TRANSFER.ordinal()] + ")");
            listToType.put(itemIndex, Schedule.TYPE.TRANSFER);
        }

        // All rows start unchecked.
        boolean[] checkedItems = new boolean[items.size()];
        Arrays.fill(checkedItems, false);

        AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle(R.string.dialog_start_all_title);

        // chosenSchedules is shared: the multi-choice listener updates it as rows toggle, and the
        // selection button's ListSelectListener hands it to result. The neutral button's listener
        // receives only result, not the list.
        dialogBuilder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), checkedItems, new ScheduleTypeMultiChoiceListener(listToType, chosenSchedules));
        dialogBuilder.setPositiveButton(R.string.dialog_start_all_selection, new ListSelectListener(result, chosenSchedules));
        dialogBuilder.setNeutralButton(R.string.dialog_start_all_title, new ScheduleTypeSelectListener(result));
        dialogBuilder.setNegativeButton(R.string.cancel, null);

        dialogBuilder.show();
    }

    /**
     * Resolves both ids and falls through to the overload with the default yes/cancel labels.
     */
    public static Dialog createConfirmDialog(Context context, int title, int message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener) {
        return createConfirmDialog(context, context.getString(title),
                context.getString(message),
                confirmListener, cancelListener);
    }

    /**
     * Resolves all four ids and uses them as title, message and the two button labels.
     */
    public static Dialog createConfirmDialog(Context context, int title, int message,
                                             int confirm,
                                             int cancel,
                                             DialogInterface.OnClickListener confirmListener,
                                             DialogInterface.OnClickListener cancelListener) {
        return createConfirmDialog(context, context.getString(title),
                context.getString(message),
                context.getString(confirm),
                context.getString(cancel),
                confirmListener, cancelListener);
    }

    /**
     * Supplies the app's yes label and the platform cancel label.
     */
    public static Dialog createConfirmDialog(Context context, CharSequence title, String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener) {
        return createConfirmDialog(context,
                title,
                message,
                context.getString(R.string.yes),
                context.getString(android.R.string.cancel),
                confirmListener, cancelListener);
    }

    /**
     * Every createConfirmDialog overload ends here. The message passes through formatMessage,
     * links are activated on the shown dialog, and that dialog is returned.
     */
    public static Dialog createConfirmDialog(Context context, CharSequence title, String message,
                                             String confirm,
                                             String cancel,
                                             DialogInterface.OnClickListener confirmListener, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = createBuilder(context);

        builder.setTitle(title);
        builder.setMessage(formatMessage(message));

        builder.setPositiveButton(confirm, confirmListener);
        builder.setNegativeButton(cancel, cancelListener);

        AlertDialog dialog = builder.show();

        enableLinksInMessage(dialog);

        return dialog;
    }

    /**
     * The path is formatted into the message. Delete and cancel each run the caller's listener.
     */
    public static void showDeleteGenericDialog(Context context, String path, final DialogInterface.OnClickListener onDelete, final DialogInterface.OnClickListener onCancel) {
        AlertDialog.Builder builder = createBuilder(context);
        builder.setTitle(R.string.dialog_delete_generic_title);
        builder.setMessage(context.getString(R.string.dialog_delete_generic_content, path));
        builder.setPositiveButton(R.string.dialog_delete_generic_delete, onDelete);
        builder.setNegativeButton(android.R.string.cancel, onCancel);

        builder.show();
    }

    /**
     * setMultiChoiceItems takes a CharSequence[], so FilterItem must be a CharSequence. values
     * sets the initial checks, and ChoiceStateListener receives the separate results array. Apply
     * runs onConfirm, and the other button only dismisses.
     */
    public static void showFilterDialog(Context context, EventDisplayFragment.FilterItem[] items, boolean[] values, boolean[] results, final DialogInterface.OnClickListener onConfirm) {
        AlertDialog.Builder builder = createBuilder(context);

        builder.setMultiChoiceItems(items, values, new ChoiceStateListener(results));

        builder.setTitle(R.string.dialog_filter_events_title);

        builder.setPositiveButton(R.string.dialog_filter_events_apply, onConfirm);
        builder.setNegativeButton(R.string.dialog_filter_events_cancel, null);

        builder.show();
    }

    /**
     * Adds one HTML line for each non-zero count, each ending in "<br>", and then the file path
     * line without one. Example: 2 favourites, 0 settings and 1 CalDAV give a favourites line, a
     * CalDAV line and the path line. The per-type arrays are indexed by ordinal.
     */
    public static Dialog showSettingsExportSuccessDialog(Context context, SettingsTransfer.TransferStats stats, String filePath) {
        StringBuilder msg = new StringBuilder();

        if (stats.favoritesImported > 0) {
            msg.append(context.getString(R.string.dialog_settings_export_success_favorites, stats.favoritesImported));
            msg.append("<br>");
        }

        if (stats.preferencesImported > 0) {
            msg.append(context.getString(R.string.dialog_settings_export_success_settings, stats.preferencesImported));
            msg.append("<br>");
        }

        if (stats.importedByType[Schedule.TYPE.CALDAV.ordinal()] > 0) {
            msg.append(context.getString(R.string.dialog_settings_export_success_caldav, stats.importedByType[Schedule.TYPE.CALDAV.ordinal()]));
            msg.append("<br>");
        }

        if (stats.importedByType[Schedule.TYPE.IMPORT.ordinal()] > 0) {
            msg.append(context.getString(R.string.dialog_settings_export_success_planned_import, stats.importedByType[Schedule.TYPE.IMPORT.ordinal()]));
            msg.append("<br>");
        }

        if (stats.importedByType[Schedule.TYPE.EXPORT.ordinal()] > 0) {
            msg.append(context.getString(R.string.dialog_settings_export_success_planned_export, stats.importedByType[Schedule.TYPE.EXPORT.ordinal()]));
            msg.append("<br>");
        }

        if (stats.importedByType[Schedule.TYPE.TRANSFER.ordinal()] > 0) {
            msg.append(context.getString(R.string.dialog_settings_export_success_planned_transfer, stats.importedByType[Schedule.TYPE.TRANSFER.ordinal()]));
            msg.append("<br>");
        }

        msg.append(context.getString(R.string.dialog_settings_export_success_path, filePath));
        AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(context);
        dialogBuilder.setTitle(R.string.dialog_settings_export_success_title);
        dialogBuilder.setMessage(HtmlText.fromHtml(msg.toString()));

        dialogBuilder.setPositiveButton(android.R.string.ok, null);

        Dialog dialog = dialogBuilder.create();

        dialog.show();

        return dialog;
    }

    public static Dialog showSettingsImportSuccessDialog(Context context, SettingsTransfer.TransferStats stats) {
        return showSettingsImportSuccessDialog(context, stats, null);
    }

    /**
     * Same pattern with more counters. CalDAV also reports skippedByType, exportSkippedByType and
     * exportedByType. Each planned type reports imported and skipped. When every count is zero,
     * the message is empty. The dismiss listener goes on the builder and is null from the short
     * overload.
     */
    public static Dialog showSettingsImportSuccessDialog(Context context, SettingsTransfer.TransferStats stats, DialogInterface.OnDismissListener onDismissListener) {
        StringBuilder msg = new StringBuilder();

        if (stats.favoritesImported > 0) {
            msg.append(context.getString(R.string.dialog_settings_import_success_favorites, stats.favoritesImported));
            msg.append("<br>");
        }

        if (stats.preferencesImported > 0) {
            msg.append(context.getString(R.string.dialog_settings_import_success_settings, stats.preferencesImported));
            msg.append("<br>");
        }

        if (stats.importedByType[Schedule.TYPE.CALDAV.ordinal()] > 0) {
            msg.append(context.getString(R.string.dialog_settings_import_success_caldav, stats.importedByType[Schedule.TYPE.CALDAV.ordinal()]));
            msg.append("<br>");
        }

        if (stats.skippedByType[Schedule.TYPE.CALDAV.ordinal()] > 0) {
            msg.append(context.getString(R.string.dialog_settings_import_success_caldav_skipped, stats.skippedByType[Schedule.TYPE.CALDAV.ordinal()]));
            msg.append("<br>");
        }

        if (stats.exportSkippedByType[Schedule.TYPE.CALDAV.ordinal()] > 0) {
            msg.append(context.getString(R.string.dialog_settings_import_success_caldav_failed, stats.exportSkippedByType[Schedule.TYPE.CALDAV.ordinal()]));
            msg.append("<br>");
        }

        if (stats.exportedByType[Schedule.TYPE.CALDAV.ordinal()] > 0) {
            msg.append(context.getString(R.string.dialog_settings_import_success_caldav_postponed, stats.exportedByType[Schedule.TYPE.CALDAV.ordinal()]));
            msg.append("<br>");
        }

        if (stats.importedByType[Schedule.TYPE.IMPORT.ordinal()] > 0) {
            msg.append(context.getString(R.string.dialog_settings_import_success_planned_import, stats.importedByType[Schedule.TYPE.IMPORT.ordinal()]));
            msg.append("<br>");
        }

        if (stats.skippedByType[Schedule.TYPE.IMPORT.ordinal()] > 0) {
            msg.append(context.getString(R.string.dialog_settings_import_success_planned_import_skipped, stats.skippedByType[Schedule.TYPE.IMPORT.ordinal()]));
            msg.append("<br>");
        }

        if (stats.importedByType[Schedule.TYPE.EXPORT.ordinal()] > 0) {
            msg.append(context.getString(R.string.dialog_settings_import_success_planned_export, stats.importedByType[Schedule.TYPE.EXPORT.ordinal()]));
            msg.append("<br>");
        }

        if (stats.skippedByType[Schedule.TYPE.EXPORT.ordinal()] > 0) {
            msg.append(context.getString(R.string.dialog_settings_import_success_planned_export_skipped, stats.skippedByType[Schedule.TYPE.EXPORT.ordinal()]));
            msg.append("<br>");
        }

        if (stats.importedByType[Schedule.TYPE.TRANSFER.ordinal()] > 0) {
            msg.append(context.getString(R.string.dialog_settings_import_success_planned_transfer, stats.importedByType[Schedule.TYPE.TRANSFER.ordinal()]));
            msg.append("<br>");
        }

        if (stats.skippedByType[Schedule.TYPE.TRANSFER.ordinal()] > 0) {
            msg.append(context.getString(R.string.dialog_settings_import_success_planned_transfer_skipped, stats.skippedByType[Schedule.TYPE.TRANSFER.ordinal()]));
            msg.append("<br>");
        }

        AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(context);
        dialogBuilder.setTitle(R.string.dialog_settings_import_success_title);
        dialogBuilder.setMessage(HtmlText.fromHtml(msg.toString()));

        dialogBuilder.setPositiveButton(android.R.string.ok, null);

        dialogBuilder.setOnDismissListener(onDismissListener);
        Dialog dialog = dialogBuilder.create();

        dialog.show();

        return dialog;
    }

    /**
     * A non-null filePath hides the password field. Settings starts checked. CalDAV is hidden and
     * unchecked when Constants.isIcsOrLater is false. The OK listener is replaced after show, so
     * ScheduleSaveListener can read the field and every checkbox and keep the dialog open or close
     * it. The cancel button and a back-press reach exportAction through two separate listeners.
     */
    public static void showSettingsExportDialog(Context context, ScheduleDialogCallback exportAction, String filePath) {
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_settings_export, null);

        PasswordView passwordView = (PasswordView) layout.findViewById(R.id.dialog_settings_export_password);

        if (filePath != null) {
            passwordView.setVisibility(View.GONE);
        }

        HelpCheckBox settings = (HelpCheckBox) layout.findViewById(R.id.dialog_settings_export_settings);
        settings.setChecked(true);

        CheckBox favorites = (CheckBox) layout.findViewById(R.id.dialog_settings_export_favorites);
        CheckBox caldav = (CheckBox) layout.findViewById(R.id.dialog_settings_export_caldav);
        if (!Constants.isIcsOrLater) {
            caldav.setVisibility(View.GONE);
            caldav.setChecked(false);
        }

        CheckBox importer = (CheckBox) layout.findViewById(R.id.dialog_settings_export_planned_imports);
        CheckBox exporter = (CheckBox) layout.findViewById(R.id.dialog_settings_export_planned_exports);
        CheckBox transfer = (CheckBox) layout.findViewById(R.id.dialog_settings_export_planned_transfers);

        AlertDialog.Builder builder = DialogFactory.createBuilder(context);

        builder.setTitle(R.string.dialog_settings_export_title);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogClickListener(exportAction));
        builder.setOnCancelListener(new DialogCancelListener((exportAction)));

        final AlertDialog dialog = builder.create();

        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new ScheduleSaveListener(passwordView, filePath, caldav,
                        importer,
                        exporter,
                        transfer, exportAction, settings, favorites, dialog));
    }

    /**
     * Shows each mount point's path. The index passed to onChooseClick matches the index in
     * mountPoints.
     */
    public static <E extends FileItem<E>> void showStorageChooserDialog(Context context,
                                                                        E[] mountPoints, final DialogInterface.OnClickListener onChooseClick) {
        CharSequence[] items = new CharSequence[mountPoints.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = mountPoints[i].getPath();
        }
        AlertDialog.Builder dialogBuilder = createBuilder(context);
        dialogBuilder.setTitle(R.string.dialog_choose_mounted_storages_title);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setItems(items, onChooseClick);
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        dialogBuilder.show();
    }

    /**
     * Blocks the calling thread, so it must not run on the UI thread. The dialog is shown there
     * through runOnUiThread, while this thread waits on the latch handed to DialogShowRunnable.
     * context must be an Activity because of the cast. Returns the long that one of the three
     * result listeners stored.
     */
    public static long showScheduleImportDialog(Context context, Schedule schedule, AndroidCalendar calendar, AndroidCalendar schedulecalendar, boolean isDestinationAble) {
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // A one-element array lets the listener objects write the value this method reads after
        // the wait; it starts at 0.
        final long[] index = new long[]{0L};

        LayoutInflater inflater = LayoutInflater.from(context);

        View dialogView = inflater.inflate(R.layout.dialog_schedule_import, null);

        // Header text describing the schedule
        String suffix;

        // Example: an IMPORT schedule, or a TRANSFER with isDestinationAble true, gets the _source
        // suffix. Every other case, EXPORT included, gets _destination.
        if (schedule.getType() == Schedule.TYPE.IMPORT
                || (schedule.getType() == Schedule.TYPE.TRANSFER && isDestinationAble)) {
            suffix = context.getString(R.string.dialog_settings_import_schedule_direction_source);
        } else {
            suffix = context.getString(R.string.dialog_settings_import_schedule_direction_destination);
        }

        TextView scheduleView = (TextView) dialogView.findViewById(R.id.dialog_schedule_import_schedule);

        SpannableStringBuilder infoText = new SpannableStringBuilder(context.getString(R.string.dialog_settings_import_schedule_header,
                schedule.getType().getText()));
        // With an adapter, its description sits on its own line between two breaks. Without one, a
        // single space separates the header from the second part.
        if (schedule.getAdapter() != null) {
            infoText.append("\n");
            infoText.append(DataSourceView.buildDescription(scheduleView, schedule.getAdapter()));
            infoText.append("\n");
        } else {
            infoText.append(" ");
        }

        infoText.append(context.getString(R.string.dialog_settings_import_schedule_header_2, suffix));

        scheduleView.setText(infoText);

        // The default value
        CalendarView defaultCalendar = (CalendarView) dialogView.findViewById(R.id.dialog_schedule_import_info);
        defaultCalendar.setDisplayType(CalendarView.DISPLAY_TYPE.FULL_SKIP_UNINFORMATIVE);

        // A null calendar hides the calendar view, its card and its explanatory text.
        if (calendar == null) {
            defaultCalendar.setVisibility(View.GONE);
            (dialogView.findViewById(R.id.dialog_schedule_import_info_cardview)).setVisibility(View.GONE);
            (dialogView.findViewById(R.id.dialog_schedule_import_info_text)).setVisibility(View.GONE);
        } else {
            defaultCalendar.setCalendar(calendar);

            // Local and non-local calendars get different HTML explanations.
            if (calendar.isLocal()) {
                ((TextView) dialogView.findViewById(R.id.dialog_schedule_import_info_text)).setText(HtmlText.fromHtml(context.getString(R.string
                        .dialog_settings_import_schedule_info_text)));
            } else {
                ((TextView) dialogView.findViewById(R.id.dialog_schedule_import_info_text)).setText(HtmlText.fromHtml(context.getString(R.string
                        .dialog_settings_import_schedule_info_text_nonlocal)));
            }

        }
        defaultCalendar.disableClick();

        CalendarView newCalendar = (CalendarView) dialogView.findViewById(R.id.dialog_schedule_import_select);
        newCalendar.setPreventEdit(true);
        newCalendar.setCanAcceptNull(true);
        newCalendar.setDisplayType(CalendarView.DISPLAY_TYPE.FULL_SKIP_UNINFORMATIVE);
        // The lower view shows the schedule's current calendar, may hold null and cannot be
        // edited.
        newCalendar.setCalendar(schedulecalendar);

        AlertDialog.Builder builder = createBuilder(context);

        builder.setTitle(R.string.dialog_settings_import_schedule_title);

        builder.setView(dialogView);
        builder.setNegativeButton(R.string.dialog_settings_import_schedule_decision_later, new ClearLongResultListener(index));
        builder.setNeutralButton(R.string.dialog_settings_import_schedule_decision_selected, new CalendarIdResultListener(index, newCalendar));

        // The create button appears only for a non-null local calendar. Otherwise the choice is
        // between deciding later and using the selected calendar.
        if (calendar != null && calendar.isLocal()) {
            builder.setPositiveButton(R.string.dialog_settings_import_schedule_decision_create, new UnsetLongResultListener(index));
        }

        // the dialog is shown on the UI thread while this thread waits for the decision
        ((Activity) context).runOnUiThread(new DialogShowRunnable(builder, countDownLatch));

        // An interrupt ends the wait early and stays set on the thread. The method then returns
        // index[0] as it stands, which is 0 unless a listener has already written it.
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        return index[0];
    }

    /**
     * The OK listener is replaced after show, so PasswordConfirmListener receives the field, the
     * callback and the dialog, and decides when to close. Cancel only dismisses and never calls
     * secretCallback.
     */
    public static void showEncryptionDialog(Context context, final SecretCallback secretCallback) {

        final View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_encryption, null);

        final PasswordView passwordView = (PasswordView) dialogView.findViewById
                (R.id.dialog_encryption_password);
        final TextView text = (TextView) dialogView.findViewById(R.id.dialog_encryption_message);
        text.setText(HtmlText.fromHtml(context.getString(R.string.dialog_encryption_message)));

        AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle(R.string.dialog_encryption_title);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(android.R.string.ok, null);
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = dialogBuilder.create();

        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new PasswordConfirmListener(passwordView, secretCallback, dialog));
    }

    /**
     * The first row is the default label. The rest are the runtime's charset names in the sorted
     * order of Charset.availableCharsets. SingleChoiceClickListener receives the items array to
     * map a tapped index to its text. The cancel label sits in the positive slot and only
     * dismisses.
     */
    public static void showCharsetChooser(Context context, final CharsetCallback result) {
        Set<String> charsets = Charset.availableCharsets().keySet();

        List<String> charsetStrings = new ArrayList<>();

        charsetStrings.add(context.getString(R.string.view_insert_settings_character_default));
        charsetStrings.addAll(charsets);

        CharSequence[] items = charsetStrings.toArray(new CharSequence[charsetStrings.size()]);

        AlertDialog.Builder dialogBuilder = createBuilder(context);
        dialogBuilder.setItems(items, new SingleChoiceClickListener(result, items));
        dialogBuilder.setTitle(R.string.view_insert_settings_character_encoding);
        dialogBuilder.setPositiveButton(android.R.string.cancel, null);

        dialogBuilder.show();
    }

    /**
     * value picks the checked row: 0 read/write, 1 read-only, and -1 checks none. There is no
     * confirm button, and single-choice rows do not close the dialog on their own, so the item
     * listener has to act.
     */
    public static void showAccessModeDialog(Context context, final DialogInterface.OnClickListener onItemClickListener, int value) {
        AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle(R.string.list_item_calendar_access_mode);

        CharSequence[] items = new CharSequence[]{context.getString(R.string.list_item_calendar_read_write), context.getString(R.string
                .list_item_calendar_read_only)};

        dialogBuilder.setSingleChoiceItems(items, value, onItemClickListener);
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        dialogBuilder.show();
    }

    /**
     * The calendar's display name is formatted into the message. Continue and choose-different go
     * to the caller, and cancel only dismisses.
     */
    public static void showAccessLevelConfirmDialog(Context context, AndroidCalendar calendar, DialogInterface.OnClickListener onContinue,
                                                    DialogInterface.OnClickListener onChooseDifferent) {
        AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle(R.string.dialog_access_level_confirm_title);
        dialogBuilder.setMessage(context.getString(R.string.dialog_access_level_confirm_message, calendar.getDisplayName()));
        dialogBuilder.setPositiveButton(R.string.dialog_access_level_confirm_continue, onContinue);
        dialogBuilder.setNeutralButton(R.string.dialog_access_level_confirm_choose_different, onChooseDifferent);
        dialogBuilder.setNegativeButton(R.string.dialog_access_level_confirm_cancel, null);

        dialogBuilder.show();
    }

    /**
     * The dialog is not cancelable, and the error text is formatted into an HTML message. A
     * settings button appears for a SecurityException whose message mentions "CalendarProvider"
     * (CloseActivityListener) or for NoCalendarPermission (ExitActivityListener). Every other
     * error offers only close and send-log.
     */
    public static void showFatalErrorDialog(Activity activity, Throwable e, DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog.Builder dialogBuilder = createBuilder(activity);

        dialogBuilder.setTitle(R.string.dialog_fatal_title);

        String errorText = ExceptionToString.getErrorMessage(e, activity);
        dialogBuilder.setMessage(HtmlText.fromHtml(activity.getString(R.string.dialog_fatal_message, errorText)));

        dialogBuilder.setNeutralButton(R.string.dialog_fatal_close, null);
        dialogBuilder.setCancelable(false);

        dialogBuilder.setNegativeButton(R.string.dialog_fatal_send_log, new SupportEmailDialogListener(activity, "App won't start up", e));

        if (e instanceof SecurityException) {
            String msg = e.getMessage();

            if (!TextUtils.isEmpty(msg) && msg.contains("CalendarProvider")) {
                dialogBuilder.setPositiveButton(R.string.dialog_fatal_settings, new CloseActivityListener(activity));
            }
        } else if (e instanceof NoCalendarPermission) {
            dialogBuilder.setPositiveButton(R.string.dialog_fatal_settings, new ExitActivityListener(activity));
        }

        Dialog dialog = dialogBuilder.create();

        dialog.setOnDismissListener(onDismissListener);

        dialog.show();
    }

    /**
     * Public entry point that passes no error message.
     */
    public static void showDonateDialog(Context context, final DialogInterface.OnClickListener onClickListener,
                                        final DialogInterface.OnClickListener beerListener, DialogInterface.OnClickListener cancelListener) {
        showDonateDialog(context, onClickListener, beerListener, cancelListener, null);
    }

    /**
     * Non-premium users get the premium button and an HTML message. Premium users get plain text
     * chosen by app type. When errorMessage is present, the error text, two breaks and the message
     * are joined and parsed as HTML. The beer button label also follows app type. The negative
     * button runs cancelListener.
     */
    private static void showDonateDialog(Context context, final DialogInterface.OnClickListener onClickListener,
                                         final DialogInterface.OnClickListener beerListener,
                                         DialogInterface.OnClickListener cancelListener,
                                         String errorMessage) {

        AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle(R.string.dialog_donate_title);
        CharSequence message = "";

        if (!LicenseController.getInstance(context).isPremium()) {
            dialogBuilder.setPositiveButton(R.string.dialog_donate_premium, new ProMigrationInfoListener(context, onClickListener));
            message = HtmlText.fromHtml(context.getString(R.string.dialog_donate_message));
        } else {
            if (AppType.getType(context) == AppType.TYPE.GENERIC) {
                message = context.getString(R.string.dialog_donate_message_premium);
            } else {
                message = context.getString(R.string.dialog_donate_message_premium_playstore);
            }
        }

        if (errorMessage != null) {
            message = HtmlText.fromHtml(errorMessage + "<br><br>" + message);
        }

        dialogBuilder.setMessage(message);

        if (AppType.getType(context) == AppType.TYPE.GENERIC) {
            dialogBuilder.setNeutralButton(R.string.dialog_donate_beer, beerListener);
        } else {
            dialogBuilder.setNeutralButton(R.string.dialog_donate_beer_playstore, beerListener);
        }
        dialogBuilder.setCancelable(false);

        // NullSafeCancelListener receives cancelListener, which may be null.
        dialogBuilder.setOnCancelListener(new NullSafeCancelListener(cancelListener));
        dialogBuilder.setNegativeButton(R.string.dialog_donate_no, cancelListener);
        dialogBuilder.show();
    }

    /**
     * The hostname text and the certificate summary are concatenated and parsed as HTML. The
     * dialog is not cancelable, so one of its two buttons closes it, and both button listeners
     * receive result.
     */
    public static void showUnverifiedHostnameDialog(Context context, String hostname, X509Certificate certificate, final UIUserInteraction.ResultHolder result) {
        AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle(R.string.dialog_certificate_title);
        dialogBuilder.setMessage(HtmlText.fromHtml(context
                .getString(R.string.dialog_hostname_unverified_message, hostname) + describeCertificate(context, certificate)));
        dialogBuilder.setNeutralButton(R.string.yes, new PersistConfirmListener(result));
        dialogBuilder.setCancelable(false);

        dialogBuilder.setNegativeButton(R.string.dialog_certificate_cancel, new RejectChoiceListener(result));

        dialogBuilder.create().show();
    }

    /**
     * Same shape as the hostname dialog, but the neutral button saves the certificate through
     * PersistChoiceListener.
     */
    public static void showCertificateDialog(Context context, X509Certificate certificate, final UIUserInteraction.ResultHolder result) {
        AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle(R.string.dialog_certificate_title);
        dialogBuilder.setMessage(HtmlText.fromHtml(context.getString(R.string.dialog_certificate_message) + describeCertificate(context, certificate)));
        dialogBuilder.setNeutralButton(R.string.dialog_certificate_save, new PersistChoiceListener(result));
        dialogBuilder.setCancelable(false);

        dialogBuilder.setNegativeButton(R.string.dialog_certificate_cancel, new RejectClickListener(result));

        dialogBuilder.create().show();
    }

    /**
     * Fills certificate_message in this order: version, serial in hex, subject, issuer, validity
     * start and end, algorithm name, signature in hex. BigInteger reads the signature bytes as a
     * signed two's-complement number. Leading zero bytes therefore vanish, and a first byte of
     * 0x80 or above prints with a minus sign. For example, {0x00,0x1f} gives "1f" and {0xff} gives
     * "-1".
     */
    private static String describeCertificate(Context context, X509Certificate certificate) {
        return context.getString(R.string.certificate_message,
                certificate.getVersion(),
                certificate.getSerialNumber().toString(16),
                certificate.getSubjectDN(),
                certificate.getIssuerDN(),
                certificate.getNotBefore(),
                certificate.getNotAfter(),
                certificate.getSigAlgName(),
                new BigInteger(certificate.getSignature()).toString(16));
    }

    /**
     * Title 0 means the layout gets no heading text.
     */
    public static <E extends View & Checkable> void showItemContextDialog(Context context,
                                                                          int layout,
                                                                          CheckableGroupCallback delegate) {
        showItemContextDialog(context, layout, 0, delegate);
    }

    /**
     * Collects every direct child of the inflated layout as a checkable item, so the layout must
     * hold only children that are both View and Checkable. The unchecked cast accepts anything,
     * and a child that is not Checkable fails only at isChecked. The dialog title is always
     * menu_settings; the title parameter only adds a heading inside the layout.
     */
    @SuppressWarnings("unchecked")
    public static <E extends View & Checkable> void showItemContextDialog(Context context,
                                                                          int layout,
                                                                          int title,
                                                                          CheckableGroupCallback delegate) {

        ViewGroup dialogLayout = (ViewGroup) LayoutInflater.from(context).inflate(layout, null);

        List<E> e = new ArrayList<>();

        for (int i = 0; i < dialogLayout.getChildCount(); i++) {
            E child = (E) dialogLayout.getChildAt(i);

            e.add(child);
        }

        if (title != 0) {
            TextView text = new android.support.v7.widget.AppCompatTextView(context);
            text.setText(HtmlText.fromHtml("<b>" + context.getString(title) + "</b>"));
            int padding = context.getResources().getDimensionPixelSize(R.dimen.group_text_padding_double);
            text.setPadding(padding, 0, padding, padding);

            // The heading is inserted at index 0 after the children were collected. It is
            // therefore not in the list, and list indices still match the original children.
            dialogLayout.addView(text, 0);
        }

        // The delegate sees the items before their states are read, so checks it changes here
        // count as the starting state.
        delegate.onItemsCollected(e);

        boolean[] state = new boolean[e.size()];

        for (int i = 0; i < e.size(); i++) {
            View child = e.get(i);

            state[i] = e.get(i).isChecked();

            // Every listener shares the single state array and knows its own index in it. Only
            // CheckBox and HelpCheckBox children get a change listener.
            SelectionCheckListener listener = new SelectionCheckListener(delegate, i, e, state);

            if (child instanceof CheckBox) {
                ((CheckBox) child).setOnCheckedChangeListener(listener);
            } else if (child instanceof HelpCheckBox) {
                ((HelpCheckBox) child).setOnCheckedChangeListener(listener);
            }
        }

        // The copy is taken after all states are read. On dismiss, SelectionChangedDismissListener
        // receives the copy and the live array to compare.
        final boolean[] originStates = Arrays.copyOf(state, state.length);

        AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle(R.string.menu_settings);
        dialogBuilder.setNeutralButton(android.R.string.ok, null);
        dialogBuilder.setView(dialogLayout);

        dialogBuilder.setOnDismissListener(new SelectionChangedDismissListener(originStates, state, delegate));

        dialogBuilder.show();
    }

    /**
     * The list is set up after show. The adapter supplies the rows, and WlanItemClickListener
     * receives items, the callback and the dialog.
     */
    public static void showWlanScanDialog(Context context, ItemListAdapter<?> adapter, List<WlanItem> items, WlanSelectCallback callback) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_wlan_scan, null);

        SectionListView listView = (SectionListView) dialogView.findViewById(R.id.dialog_wlan_scan_listview);

        AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle(R.string.dialog_wlan_scan_title);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setNeutralButton(android.R.string.cancel, null);

        final AlertDialog dialog = dialogBuilder.create();

        dialog.show();

        listView.setPinnedHeaderView(LayoutInflater.from(context).inflate(R.layout.list_item_wlan_header, listView, false));
        listView.setEmptyView(dialogView.findViewById(R.id.dialog_wlan_scan_emptyview));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new WlanItemClickListener(items, callback, dialog));
    }

    /**
     * Overloads the first createCredentialChooser by parameter types and returns nothing. The raw
     * List cast lets any FileItem list reach FileListAdapter. A tap goes to
     * FileChooseItemClickListener with the selection listener and the dialog.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <E extends FileItem<E>> void createCredentialChooser(Context context,
                                                                  List<? extends FileItem> files, FileChooseDialog.SelectionListener<E> listener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_file_list, null);

        SectionListView listView = (SectionListView) dialogView.findViewById(R.id.dialog_file_list_listview);

        AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle(R.string.dialog_file_list_title);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setNeutralButton(android.R.string.cancel, null);

        final AlertDialog dialog = dialogBuilder.create();

        dialog.show();

        FileListAdapter adapter = new FileListAdapter((List) files, false, false);

        listView.setPinnedHeaderView(LayoutInflater.from(context)
                .inflate(R.layout.list_item_file_list_header, listView, false));
        listView.setEmptyView(dialogView.findViewById(R.id.dialog_file_list_emptyview));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new FileChooseItemClickListener(listener, dialog));
    }

    /**
     * The minus control starts hidden. One RatingStepperClickListener serves both controls and
     * also holds the bar. The negative button wraps onClickListener in ZeroIndexClickListener, the
     * positive button wraps it with the bar in RatingResultClickListener, and a back-press goes
     * through CancelDelegateListener. Each of the three exits therefore reaches a wrapper around
     * onClickListener.
     */
    public static void showBeerDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_beer, null);

        RatingBar bar = (RatingBar) dialogView.findViewById(R.id.dialog_beer_bar);
        View less = dialogView.findViewById(R.id.dialog_beer_less);
        View more = dialogView.findViewById(R.id.dialog_beer_more);

        RatingStepperClickListener countListener = new RatingStepperClickListener(bar, less, more);

        less.setVisibility(View.INVISIBLE);
        less.setOnClickListener(countListener);
        more.setOnClickListener(countListener);

        AlertDialog.Builder dialogBuilder = createBuilder(context);

        dialogBuilder.setTitle(R.string.dialog_beer_tile);
        dialogBuilder.setNegativeButton(R.string.dialog_beer_leavebar, new ZeroIndexClickListener(onClickListener));
        dialogBuilder.setPositiveButton(R.string.dialog_beer_proceed, new RatingResultClickListener(onClickListener, bar));
        dialogBuilder.setOnCancelListener(new CancelDelegateListener(onClickListener));
        dialogBuilder.setView(dialogView);

        dialogBuilder.show();
    }

    /**
     * Extra check that the full showInputDialog overload passes to ValidatingClickListener beside
     * the regex; the shorter overloads pass null.
     */
    public interface InputValidator {

        boolean isValid(String input);
    }

    /**
     * Receives text from the input dialogs. Both showInputDialog and ClearAndCancelListener on the
     * cancel button hold this callback.
     */
    public interface InputCallback {

        void onInput(String file);

        void onCancel();
    }

    /**
     * Receives the password from showPasswordDialog, through CallbackForwarder, and from
     * showEncryptionDialog, through PasswordConfirmListener.
     */
    public interface SecretCallback {

        void onSecretEntered(String password);
    }

    /**
     * Receives the entry picked in showCharsetChooser, through SingleChoiceClickListener.
     */
    public interface CharsetCallback {

        void onCharsetSelected(String charset);
    }

    /**
     * Receives the network picked in showWlanScanDialog, through WlanItemClickListener.
     */
    public interface WlanSelectCallback {

        void onWlanSelected(WlanItem item);
    }

    /**
     * Used by showSettingsExportDialog. ScheduleSaveListener receives it together with the
     * checkboxes, and the cancel button and back-press listeners receive it too.
     */
    public interface ScheduleDialogCallback {

        void onDismissed();

        void onScheduleChosen(String filePath, boolean exportSettings, boolean exportfavorites, Set<Schedule.TYPE> types);
    }

    /**
     * Receives the schedule types from showScheduleTypeChooser, either the shared selection list
     * or whatever ScheduleTypeSelectListener passes.
     */
    public interface ScheduleTypeCallback {

        void onTypesChosen(List<Schedule.TYPE> types);
    }

    /**
     * Delegate for showItemContextDialog. onItemsCollected is called once, before any state is
     * read. SelectionCheckListener and SelectionChangedDismissListener both receive the delegate
     * for the other two calls.
     */
    public interface CheckableGroupCallback {

        <E extends View & Checkable> void onItemToggled(int item, List<E> elements, boolean checked);

        <E extends View & Checkable> void onItemsCollected(List<E> items);

        void onCheckedStatesChanged(boolean[] state);
    }
}
