/*
 * Keeps one process-wide AES key for encrypting stored settings: the key lives as the password of
 * a "Settings" account in the Android AccountManager, and its Base64 salt lives in preferences.
 * loadSettings rebuilds the state from those two stores and marks the manager locked when a salt
 * exists but the key is missing or cannot decrypt the stored test value. enableEncryption derives
 * a new key from a password, self-tests it, stores key, test value and salt, and then writes the
 * saved adapters and schedules back. disableEncryptionKeepingData removes the account and salt and
 * either writes the data back or deletes it. requireUnlocked picks one of three dialogs from the
 * locked and enabled flags.
 */
package tk.beldavio.ical.tools.crypto;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;
import android.view.inputmethod.EditorInfo;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.exceptions.CipherUnsupportedException;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.exceptions.EncryptionWrongPasswordException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferenceStore;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.R;

public class EncryptionManager {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.cryptography.EncryptionManager");
    /**
     * Set by the first getInstance or ensureInstance call; getCurrentInstance returns whatever is
     * here, null before that.
     */
    static EncryptionManager instance;
    /**
     * True only while encryption is enabled but the key is absent or failed on the test value or
     * on an encrypt or decrypt call; disabling resets it to false.
     */
    private boolean locked;

    private Key key;
    /**
     * Holds the Base64 salt that was passed to CipherUtils.deriveKey; isEnabled treats a non-null
     * value as "encryption on".
     */
    private String testValue;

    private EncryptionManager(final Context context) {
        loadSettings(context);
    }

    static public EncryptionManager getInstance(final Context context) {
        if (instance == null) {
            instance = new EncryptionManager(context);
        }
        return instance;
    }

    public static EncryptionManager getCurrentInstance() {
        return instance;
    }

    static public EncryptionManager ensureInstance(final Context context) {
        if (instance == null) {
            instance = new EncryptionManager(context);
        }
        return instance;
    }

    /**
     * Returns null when there is no "Settings" account or its password cannot be Base64-decoded
     * into an AES key spec; loadSettings turns that null into the locked state.
     */
    private Key readKeyFromAccount(final Context context) {
        final AccountManager manager = AccountManager.get(context);
        final Account account = findAccount(manager);
        if (account == null) {
            return null;
        }

        try {
            // Uses the same NO_WRAP and NO_PADDING flags that storeKey writes with.
            final byte[] decode = Base64.decode(manager.getPassword(account),
                    Base64.NO_WRAP | Base64.NO_PADDING);

            return new SecretKeySpec(decode, "AES");
        } catch (final Exception e) {
            log.error("Key could not be generated from settings file.", e);
            return null;
        }
    }

    /**
     * Re-derives a key from the candidate password and the stored salt and compares it with the
     * held key; when encryption is off, no key is held, or derivation throws, it returns false.
     */
    public boolean checkPassword(final String password) {
        try {
            if (testValue != null && key != null) {
                final Key deriveKey = CipherUtils.deriveKey(password,
                        Base64.decode(testValue, Base64.DEFAULT));

                return key.equals(deriveKey);
            }

        } catch (final Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Resets all three fields first, so an empty or missing salt leaves the manager disabled and
     * unlocked.
     */
    public void loadSettings(final Context context) {
        key = null;
        testValue = null;
        locked = false;

        final PreferenceStore preferences = PreferenceStore.getInstance(context);
        testValue = preferences.getAesIvVector();
        if (!TextUtils.isEmpty(testValue)) {

            key = readKeyFromAccount(context);

            if (key == null) {
                log.error("Key could not be generated.");
                locked = true;
            } else {
                final String encryptionTestValue = preferences
                        .getEncryptionTestValue();
                // Holding a key is not enough: it must also decrypt the stored test value into the
                // expected shape, otherwise the manager starts locked.
                locked = !verifyTestValue(encryptionTestValue);
            }
        }
    }

    /**
     * Accepts the key only if decryption succeeds and the result matches the pipe pattern; any
     * exception, a null value included, yields false.
     */
    private boolean verifyTestValue(final String value) {
        try {
            final String result = CipherUtils.decrypt(key, value);
            // the decrypted value must have the format built by generateTestValue()
            final String regex = "\\|.*\\|.*\\|.*\\|.*\\|";
            if (!result.matches(regex)) {
                log.error("Decrypting testvalue failed.");
                return false;
            }
        } catch (final Exception e) {
            log.error("Decrypting testvalue failed: {}", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Precondition: a salt is stored (encryption enabled). The derived key is assigned before the
     * check, so on a wrong password the field keeps the rejected key and locked stays unchanged.
     */
    public void reenableEncryption(final Context context, final String password)
            throws NoSuchAlgorithmException, InvalidKeySpecException,
            EncryptionWrongPasswordException, UnsupportedEncodingException {
        log.info("Reenable encryption...");
        key = CipherUtils.deriveKey(password, Base64.decode(testValue, Base64.DEFAULT));
        if (!verifyTestValue(PreferenceStore.getInstance(context).getEncryptionTestValue())) {
            throw new EncryptionWrongPasswordException();
        }

        // Only after verification is the key written back to the account, which recreates it if it
        // was missing.
        storeKey(key.getEncoded(), context);
        locked = false;
        log.info("Reenabled encryption.");
    }

    /**
     * Matches by the fixed name "Settings" among accounts of this package's account type; storeKey
     * creates the account under that same name and type.
     */
    private Account findAccount(final AccountManager manager) {
        // check whether it already exists
        for (final Account a : manager.getAccountsByType(Constants.localPackageName)) {
            if ("Settings".equals(a.name)) {
                return a;
            }
        }
        return null;
    }

    /**
     * Four random ints between pipes give the shape verifyTestValue checks for; negative ints only
     * add a minus sign inside a field.
     */
    private String generateTestValue() {
        final SecureRandom ramdom = new SecureRandom();
        return "|" + ramdom.nextInt() + "|" + ramdom.nextInt() + "|"
                + ramdom.nextInt() + "|" + ramdom.nextInt() + "|";

    }

    private void storeKey(final byte[] encoded, final Context context)
            throws UnsupportedEncodingException {
        final AccountManager manager = AccountManager.get(context);
        final Account account = findAccount(manager);
        final String encodeToString = Base64.encodeToString(encoded,
                Base64.NO_WRAP | Base64.NO_PADDING);

        // addAccountExplicitly stores the Base64 key as the account password; an existing account
        // just gets its password replaced.
        if (account == null) {
            manager.addAccountExplicitly(new Account("Settings", Constants.localPackageName),
                    encodeToString, null);
            log.info("Account created.");
        } else {
            manager.setPassword(account, encodeToString);
            log.info("Account updated.");
        }
    }

    public boolean isEnabled() {
        return testValue != null;
    }

    /**
     * Empty or null input yields null and disabled encryption passes the value through. A cipher
     * failure sets locked and rethrows EncryptionMasterPasswordException unchecked, so callers
     * without a throws clause still receive it.
     */
    public String decrypt(final String settingValue) {
        if (TextUtils.isEmpty(settingValue)) {
            return null;
        } else if (isEnabled()) {
            try {
                return CipherUtils.decrypt(key, settingValue);
            } catch (final Exception e) {
                locked = true;
                throw EncryptionManager.<RuntimeException>sneakyThrow(
                        new EncryptionMasterPasswordException(e));
            }
        } else {
            return settingValue;
        }
    }

    /**
     * Same empty and disabled rules as decrypt, but the failure here is thrown as a declared
     * checked exception after setting locked.
     */
    public String encrypt(final String plainTextData)
            throws EncryptionMasterPasswordException {
        if (TextUtils.isEmpty(plainTextData)) {
            return null;
        } else {
            if (isEnabled()) {
                try {
                    return CipherUtils.encrypt(key, plainTextData);
                } catch (final Exception e) {
                    locked = true;
                    throw new EncryptionMasterPasswordException(e);
                }

            } else {
                return plainTextData;
            }
        }
    }

    public void enableEncryption(final Context context, final String password)
            throws CipherUnsupportedException, EncryptionMasterPasswordException {
        log.info("Enabling encryption...");
        final Preferences settings = PreferenceStore.getInstance(context);
        final Database db = Database.getInstance(context);
        // All favorites, last adapters and schedules are read before the key and salt change, and
        // saved again after, so the saves run while the new key is in place.
        final List<CredentialInputAdapter> inputAdapters = settings.getInputAdapters();
        final CredentialInputAdapter lastExportAdapter = settings.getLastExportAdapter();
        final CredentialInputAdapter lastInputAdapter = settings.getLastInputAdapter();
        final List<Schedule> schedules = db.getSchedules(null, true);

        final Pair<Key, byte[]> newKeyWithSalt;
        final Key previousKey = key;
        final String previousTestValue = testValue;

        // The old key and salt are kept so that a failed self-test can put them back before
        // anything is stored.
        try {
            newKeyWithSalt = CipherUtils.newKeyWithSalt(password);
            key = newKeyWithSalt.first;
            testValue = Base64.encodeToString(newKeyWithSalt.second, Base64.DEFAULT);
            final String plain = generateTestValue();
            String encrypt;
            try {
                encrypt = CipherUtils.encrypt(key, plain);

                // Round-trips the random test value through the new key; a mismatch is thrown
                // inside the try and handled by the catch below like any other cipher error.
                if (!TextUtils.equals(plain, CipherUtils.decrypt(key, encrypt))) {
                    throw new CipherUnsupportedException(
                            "Cipher not working on your device.");
                }
            } catch (final Exception e) {
                key = previousKey;
                testValue = previousTestValue;
                throw new CipherUnsupportedException(e);
            }

            // The key goes to the account before the test value and salt reach preferences;
            // loadSettings needs all three to come up unlocked.
            storeKey(newKeyWithSalt.first.getEncoded(), context);

            settings.setEncryptionTestValue(encrypt);
            settings.setAesIvVector(testValue);
            locked = false;

            settings.setInputAdapters(inputAdapters);
            if (lastInputAdapter != null) {
                settings.saveLastInput(lastInputAdapter);
            }
            if (lastExportAdapter != null) {
                settings.saveLastExport(lastExportAdapter);
            }
            for (final Schedule schedule : schedules) {
                db.save(schedule);
            }

            log.info("Encrypted: {} favorites, {}, schedules.", inputAdapters.size(),
                    schedules.size());
        } catch (final NoSuchAlgorithmException e) {
            throw new CipherUnsupportedException(e);
        } catch (final InvalidKeySpecException e) {
            throw new CipherUnsupportedException(e);
        } catch (final UnsupportedEncodingException e) {
            throw new CipherUnsupportedException(e);
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public void disableEncryption(final Context context)
            throws EncryptionMasterPasswordException {
        disableEncryptionKeepingData(context, false);
    }

    /**
     * With deleteData false this works like the reverse of enableEncryption: data is read while
     * the key is still set, then saved after key and salt are cleared. With true, adapters are
     * nulled and each schedule is deleted by id.
     */
    public void disableEncryptionKeepingData(final Context context, final boolean deleteData)
            throws EncryptionMasterPasswordException {
        log.info("Disabling encryption...");
        final Preferences settings = PreferenceStore.getInstance(context);
        final Database db = Database.getInstance(context);
        final List<CredentialInputAdapter> inputAdapters = deleteData ? null : settings
                .getInputAdapters();
        final CredentialInputAdapter lastExportAdapter = deleteData ? null : settings
                .getLastExportAdapter();
        final CredentialInputAdapter lastInputAdapter = deleteData ? null : settings
                .getLastInputAdapter();
        // The second argument is the negation of deleteData, the same value enableEncryption
        // passes as true.
        final List<Schedule> schedules = db.getSchedules(null, !deleteData);

        final AccountManager manager = AccountManager.get(context);
        final Account account = findAccount(manager);
        // Removing the account drops the stored key; the in-memory fields are cleared right after,
        // so isEnabled turns false before the re-saves below.
        if (account != null) {
            manager.removeAccount(account, null, null);
            log.info("Delete account.");
        }

        key = null;
        testValue = null;
        locked = false;

        settings.setAesIvVector(null);
        settings.setEncryptionTestValue(null);

        if (deleteData) {
            settings.setInputAdapters((List<CredentialInputAdapter>) null);
            settings.saveLastExport((BasicInputAdapter) null);
            settings.saveLastInput((BasicInputAdapter) null);
            for (final Schedule schedule : schedules) {
                db.delete(schedule.getId());
            }
        } else {
            settings.setInputAdapters(inputAdapters);
            if (lastInputAdapter != null) {
                settings.saveLastInput(lastInputAdapter);
            }
            if (lastExportAdapter != null) {
                settings.saveLastExport(lastExportAdapter);
            }
            for (final Schedule schedule : schedules) {
                db.save(schedule);
            }
            log.info("Decrypted: {} favorites, {}, schedules.",
                    inputAdapters.size(), schedules.size());
        }

    }

    /**
     * Passed through to the dialog listeners built in requireUnlocked, which receive this manager,
     * the activity and the panel along with it.
     */
    public interface Callback {
        void onSuccess();
    }

    /**
     * Chooses by state read from the static instance: locked shows the password dialog with
     * VerifyPasswordListener; enabled and unlocked asks for the master password with
     * PasswordEntryListener; disabled shows the encryption dialog with CipherPasswordListener.
     */
    public void requireUnlocked(final Activity context, final LoadingPanelView panel,
            final Callback callback) {

        if (instance.isLocked()) {
            DialogFactory.showPasswordDialog(context, new VerifyPasswordListener(this, context,
                    panel, callback));
        } else {
            if (instance.isEnabled()) {
                DialogFactory.showInputDialog(context,
                        null,
                        null,
                        android.R.string.ok,
                        R.string.dialog_master_password_title,
                        R.string.dialog_master_password_hint,
                        0,
                        EditorInfo.TYPE_CLASS_TEXT
                        | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD,
                        new PasswordEntryListener(this, context, panel, callback));
            } else {
                DialogFactory.showEncryptionDialog(context, new CipherPasswordListener(this, context,
                        panel, callback));
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Generics erasure makes the cast unchecked, so the original checked exception propagates
        // as-is; the RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
