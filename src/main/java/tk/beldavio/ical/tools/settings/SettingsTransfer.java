/*
 * Moves app data to and from one password-encrypted JSON document. Export collects favorites,
 * schedules, CalDAV entries and preferences into a root object under fixed keys, encrypts it with
 * CipherStreams and writes it as UTF-8. Import decrypts and parses the document, then hands each
 * key it finds back to the matching backup helper. Both directions fill one TransferStats, which
 * the success dialogs show. Backups go from startBackup through a dialog and BackupRequestListener
 * to a SettingsExportTask; restores go from showBackupChooser through two listeners to
 * SettingsImportTask.
 */
package tk.beldavio.ical.tools.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Set;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.exceptions.ResourceException;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tasks.BaseProgressTask;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.crypto.CipherStreams;
import tk.beldavio.ical.tools.dialog.FileChooseDialog;
import tk.beldavio.ical.tools.dialog.LocalFile;
import tk.beldavio.ical.tools.dialog.SuffixFilter;
import tk.beldavio.icalimportexport.R;

/**
 * Backs up and restores settings and favorites.
 */
public class SettingsTransfer {
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tools.settings.SettingsManager");

	/**
	 * Lets a caller take over the end of a backup: DelayedBackupTask hands it the written file
	 * instead of showing the success dialog, and dismissing the export dialog reports onCancelled.
	 */
	public interface TransferCallback {

		void onExported(File file);

		void onCancelled();
	}

	/**
	 * Counters shared by the export and import helpers; each array has one slot per Schedule.TYPE,
	 * indexed by ordinal.
	 */
	public static class TransferStats {
		public int favoritesImported;
		public int favoritesSkipped;
		public int preferencesImported;
		public int[] importedByType = new int[Schedule.TYPE.values().length];
		public int[] skippedByType = new int[Schedule.TYPE.values().length];
		public int[] exportedByType = new int[Schedule.TYPE.values().length];
		public int[] exportSkippedByType = new int[Schedule.TYPE.values().length];
	}

	/**
	 * Background export whose task input is the password and whose result pairs the stats with a
	 * File. The options are fixed at construction; output may be null, and then exportInBackground
	 * opens a new backup file.
	 */
	static class SettingsExportTask extends BaseProgressTask<String, Pair<TransferStats, File>> {
		private boolean includePreferences;
		private boolean includeFavorites;
		private Set<Schedule.TYPE> selectedTypes;
		private OutputStream output;

		protected void onSuccess(Pair<TransferStats, File> value) {
			super.onSuccess(value);
			DialogFactory.showSettingsExportSuccessDialog(getActivity(), value.first, value.second
					.getAbsolutePath());
		}

		protected Pair<TransferStats, File> exportInBackground(String password) throws IOException,
				InvalidAlgorithmParameterException, InvalidKeyException,
				NoSuchAlgorithmException, InvalidKeySpecException,
				NoSuchPaddingException, JSONException, ResourceException {
			File file;
			// With no stream given, a file such as settings-<timestamp>.bak is made in the
			// icalimportexport folder on external storage, which matches the .bak filter used by
			// showBackupChooser.
			if (output == null) {
				File backupManagerPath = new File(Environment.getExternalStorageDirectory(),
						"icalimportexport");
				// The result is not checked; if the folder already exists, mkdir returns false and
				// the export goes on.
				backupManagerPath.mkdir();
				String toInsert = Constants.fileTimestampFormat.format(new Date());
				String filename = "settings-" + toInsert + ".bak";
				file = new File(backupManagerPath, filename);
				// Append set to false truncates any file with the same name, and the file exists
				// from here on, before any content is known.
				output = new FileOutputStream(file, false);
			} else {
				// For a caller's stream, the returned File is the cache directory, not a file that
				// holds the data.
				file = new File(getActivity().getCacheDir(), "");
			}
			TransferStats transferStats = new TransferStats();
			exportSettings(getActivity(), output, password, transferStats,
					includePreferences, includeFavorites, selectedTypes);
			return new Pair<TransferStats, File>(transferStats, file);
		}


		SettingsExportTask(final Activity activity, LoadingPanelView container,
				boolean includePreferences, boolean includeFavorites,
				Set<Schedule.TYPE> selectedTypes, OutputStream output) {
			super(activity, container);
			this.includePreferences = includePreferences;
			this.includeFavorites = includeFavorites;
			this.selectedTypes = selectedTypes;
			this.output = output;
		}

		// Subclasses supply the background work.
		protected Pair<TransferStats, File> doInBackground(String param) throws Exception {
			throw new AbstractMethodError();
		}
	}

	/**
	 * Builds the root object from each enabled part and writes it encrypted to out, closing out
	 * when finished, even a stream the caller supplied. A key is added only when its helper
	 * produced at least one entry. Favorites and preferences follow their flags; schedules are
	 * exported on every call, limited by selectedTypes.
	 */
	public static void exportSettings(Context context, OutputStream out, String password,
			TransferStats stats, boolean preferences, boolean favorites,
			Set<Schedule.TYPE> selectedTypes) throws IOException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, JSONException, ResourceException {
		try {
			log.info("---Starting settings export---");

			JSONObject rootObject = new JSONObject();

			if (favorites) {
				JSONArray favoritesArray = new JSONArray();
				CredentialBackup.exportCredentials(context, favoritesArray, stats);
				if (favoritesArray.length() > 0) {
					log.info("Exported: {} favorites.", favoritesArray.length());
					rootObject.put("favorites", favoritesArray);
				}
			}

			JSONArray schedulesArray = new JSONArray();
			ScheduleBackup.exportSchedules(context, schedulesArray, stats, selectedTypes);
			if (schedulesArray.length() > 0) {
				log.info("Exported: {} schedules.", schedulesArray.length());
				rootObject.put("schedules", schedulesArray);
			}

			// selectedTypes must not be null whenever isIcsOrLater holds, since contains is called
			// on it.
			if (Constants.isIcsOrLater && selectedTypes.contains(Schedule.TYPE.CALDAV)) {
				JSONArray caldavArray = new JSONArray();
				CalDavBackup.exportCalDav(context, caldavArray, stats);
				if (caldavArray.length() > 0) {
					log.info("Exported: {} caldav.", caldavArray.length());
					rootObject.put("caldav", caldavArray);
				}
			}

			if (preferences) {
				JSONObject preferencesObject = new JSONObject();
				SettingsBackup.exportSettings(context, preferencesObject, stats);
				if (preferencesObject.length() > 0) {
					log.info("Exported: {} general settings.", preferencesObject.length());
					rootObject.put("preferences", preferencesObject);
				}
			}

			// Thrown before encryption starts, so nothing is written to out, though the finally
			// block still closes it.
			if (rootObject.length() <= 0) {
				throw new ResourceException(R.string.dialog_settings_export_empty);
			}

			// Encrypt stream
			out = CipherStreams.encryptStream(password, out);
			// out now refers to the encrypting wrapper, so the finally block closes that wrapper;
			// if encryptStream throws, the finally block closes the original stream instead.
			out.write(rootObject.toString().getBytes("UTF-8"));
		} finally {
			log.info("---Settings export finished---");
			IoUtils.closeQuietly(out);
		}
	}

	/**
	 * show backup filechooser and start to import from file.
	 */
	public static void showBackupChooser(final Activity activity, LoadingPanelView view) {
		// Opens in the folder where backups are written, or at the external storage root if that
		// folder is missing, and lists only .bak files for reading.
		FileChooseDialog<LocalFile> dialog = new FileChooseDialog<LocalFile>();
		SuffixFilter filter = new SuffixFilter(".bak");
		File dir = new File(Environment.getExternalStorageDirectory(), "icalimportexport");
		if (!dir.exists()) {
			dir = Environment.getExternalStorageDirectory();
		}
		dialog.show(activity, new LocalFile(dir), new ImportFileChooserListener(activity, view),
				FileChooseDialog.LIST_TYPE.FILE, FileChooseDialog.WRITE_TYPE.READ,
				filter, false);
	}

	/**
	 * Imports from a Pair whose first element is a File or an InputStream and whose second element
	 * is the password. A File is opened here as a FileInputStream; any other first element skips
	 * the import and returns zeroed stats.
	 */
	public static class SettingsImportTask extends BaseProgressTask<Pair<Object, String>, TransferStats> {

		public SettingsImportTask(Activity activity, LoadingPanelView container) {
			super(activity, container);
		}

		@Override
		protected TransferStats doInBackground(Pair<Object, String> param)
				throws IOException, InvalidAlgorithmParameterException,
				InvalidKeyException, NoSuchAlgorithmException,
				InvalidKeySpecException, NoSuchPaddingException, JSONException, EncryptionMasterPasswordException {
			TransferStats stats = new TransferStats();
			if (param.first instanceof File) {
				SettingsTransfer.importSettings(getActivity(), new FileInputStream((File) param.first), param.second, stats);
			} else if (param.first instanceof InputStream) {
				SettingsTransfer.importSettings(getActivity(), (InputStream) param.first, param.second, stats);
			}
			return stats;
		}

		@Override
		protected void onSuccess(TransferStats value) {
			super.onSuccess(value);

			// The dismiss listener links the result dialog to dismissDialog, so subclasses get a
			// hook that runs after the user closes the stats.
			DialogFactory.showSettingsImportSuccessDialog(getActivity(), value)
					.setOnDismissListener(new ImportDismissListener(this));
		}

		/**
		 * Called when the import result dialog is dismissed.
		 */
		protected void dismissDialog() {

		}
	}

	/**
	 * Import settings from an encrypted input stream.
	 * 
	 * @param in
	 *            valid inputstream to read from. It gets closed after
	 */
	public static void importSettings(Context context, InputStream in, String password,
			TransferStats stats) throws IOException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, JSONException, EncryptionMasterPasswordException {
		BufferedReader reader = null;
		try {
			log.info("---Starting settings import---");

			in = CipherStreams.decryptStream(password, in);

			// Read the decrypted content and parse it as JSON.
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			// Line breaks are dropped while joining; valid JSON cannot hold raw newlines inside
			// strings, so the parsed object is the same.
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			JSONObject json = new JSONObject(builder.toString());
			applyImport(context, json, stats);
		} finally {
			// Close all reader
			IoUtils.closeQuietly(reader);
		}
	}

	/**
	 * Applies the keys present in rootObject in this order: favorites, caldav, preferences,
	 * schedules. Absent keys are skipped, and caldav is also skipped unless isIcsOrLater holds. A
	 * key holding the wrong JSON type raises JSONException, which stops the parts that come after
	 * it.
	 */
	public static void applyImport(Context context, JSONObject rootObject, TransferStats stats) throws JSONException, EncryptionMasterPasswordException {
		try {
			log.info("---Starting settings import---");

			if (rootObject.has("favorites")) {
				CredentialBackup.importCredentials(context, rootObject.getJSONArray("favorites"), stats);
				log.info("Favorites imported: {}, skipped: {}", stats.favoritesImported,
						stats.favoritesSkipped);
			}

			if (rootObject.has("caldav") && Constants.isIcsOrLater) {
				CalDavBackup.importCalDav(context, rootObject.getJSONArray("caldav"), stats);
			}

			if (rootObject.has("preferences")) {
				JSONObject preferencesObject = rootObject.getJSONObject("preferences");
				SettingsBackup.importSettings(context, preferencesObject, stats);
				log.info("Preferences imported: {}", stats.preferencesImported);
			}

			if (rootObject.has("schedules")) {
				JSONArray schedulesArray = rootObject.getJSONArray("schedules");
				ScheduleBackup.importSchedules(context, schedulesArray, stats);
			}

			// Logs per-type counts only for types with any imports or skips; for example, 2
			// imported and 0 skipped is logged, while 0 and 0 is not.
			for (Schedule.TYPE type : Schedule.TYPE.values()) {
				int imported = stats.importedByType[type.ordinal()];
				int skipped = stats.skippedByType[type.ordinal()];
				if (imported > 0 || skipped > 0) {
					log.info("{} imported: {}, skipped: {}", new Object[]{type, imported, skipped});
				}
			}
		} finally {
			log.info("---Settings import finished---");
		}
	}

	/**
	 * Starts a settings backup.
	 */
	public static void startBackup(final Activity activity, final LoadingPanelView container) {
		// No delay, no callback, no title and no stream, so the export goes to a new timestamped
		// file and ends with the success dialog.
		startBackupWithCallback(false, activity, container, null);
	}

	public static void startBackupWithCallback(boolean delayExport, final Activity activity, final LoadingPanelView container, TransferCallback callback) {
		// A null title and a null output are passed on here.
		startBackupTo(delayExport, activity, container,callback, null, null);
	}

	public static void startBackupTo(boolean delayExport, final Activity activity, final LoadingPanelView container, TransferCallback callback, String title, OutputStream output) {
		// Ask for the password and what to export.
		DialogFactory.showSettingsExportDialog(activity, new BackupRequestListener(activity, container, output,delayExport, callback), title);
	}

}
