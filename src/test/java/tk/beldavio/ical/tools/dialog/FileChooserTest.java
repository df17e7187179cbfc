/*
 * Both remote tests share browse(). It writes a.ics into the served folder, opens a chooser
 * through a Launch, waits for the listing, creates a folder through the add-folder name dialog and
 * picks the file. The picked name must then appear in an EditText of the InternetFavoriteView. The
 * storage test builds a small tree under the files directory and expects the list chooser to offer
 * only the .ics files, at any depth. Listing and searching finish asynchronously, so await() polls
 * a condition while idling the main looper.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.testing.Apache;
import tk.beldavio.ical.testing.FtpServer;
import tk.beldavio.ical.views.io.InternetFavoriteView;
import tk.beldavio.icalimportexport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file chooser over WebDAV and FTP, as the favourite view's browse button opens it, and the
 * search of storage for calendar files that its pick button starts.
 */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {

	/**
	 * The loop allows up to 300 rounds of idling plus 50 ms, about 15 s. The last idle and the
	 * assertion make a timeout fail here rather than later.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Searches the view tree depth first for an EditText whose text equals the given text exactly;
	 * other views are only descended into.
	 */
	private static boolean hasText(View view, String text) {
		if (view instanceof EditText && text.equals(((EditText) view).getText().toString())) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/** Lists folder (holding a.ics), makes new_folder in it and selects a.ics into the view. */
	private static void browse(File folder, Launch launch) throws Exception {
		// One byte is enough, since the listing only needs the file to exist.
		Files.write(new File(folder, "a.ics").toPath(), new byte[] { 'x' });
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		InternetFavoriteView view = new InternetFavoriteView(activity);
		launch.open(activity, view);
		Dialog chooser = ShadowDialog.getLatestDialog();
		ListView list = chooser.findViewById(R.id.dialog_file_listview);
		// A count of 1 means only a.ics is listed in the otherwise empty folder.
		await(() -> list.getAdapter().getCount() == 1);

		chooser.findViewById(R.id.dialog_file_add_folder).performClick();
		AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) nameDialog.findViewById(R.id.dialog_input_edittext)).setText("new_folder");
		nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The count reaching 2 shows the listing was reloaded after the folder was created; the
		// next line checks the folder exists on disk.
		await(() -> list.getAdapter().getCount() == 2);
		assertTrue(new File(folder, "new_folder").isDirectory());

		// The order of folder and file in the adapter is not assumed, so the file's index is taken
		// from isFile().
		int file = ((FileItem<?>) list.getAdapter().getItem(0)).isFile() ? 0 : 1;
		assertEquals("a.ics", ((FileItem<?>) list.getAdapter().getItem(file)).getName());
		list.performItemClick(null, file, file);
		shadowOf(Looper.getMainLooper()).idle();
		// Picking a file closes the chooser and writes its name into the view.
		assertFalse(chooser.isShowing());
		assertTrue(hasText(view, "a.ics"));
	}

	/**
	 * This lets each protocol supply its own way of opening the chooser while browse() runs the
	 * same steps.
	 */
	private interface Launch {
		void open(AppCompatActivity activity, InternetFavoriteView view) throws Exception;
	}

	@Test
	public void webdavChooserListsCreatesFolderAndSelects() throws Exception {
		try (Apache apache = new Apache("user", "pw")) {
			File cals = apache.file("dav/cals");
			cals.mkdir();
			// setWritable(true, false) grants write access to all users, not only the owner, so
			// the server can create new_folder inside.
			cals.setWritable(true, false);
			CredentialInputAdapter input = new CredentialInputAdapter(
					new Resource(Uri.parse(apache.url("dav/cals/"))), "user", "pw", TYPE.WEBDAV);
			// WebDAV goes through the URL chooser with a java.net URL, while FTP below uses the
			// Resource chooser.
			browse(cals, (activity, view) -> FileChooserLauncher.showUrlChooserWithCredentials(
					activity, input, input.getUrl().toUrl(), view, true));
		}
	}

	@Test
	public void ftpChooserListsCreatesFolderAndSelects() throws Exception {
		try (FtpServer ftp = new FtpServer("user", "pw")) {
			File cals = new File(ftp.home, "cals");
			cals.mkdir();
			CredentialInputAdapter input = new CredentialInputAdapter(
					new Resource(Uri.parse("ftp://127.0.0.1:" + ftp.port + "/cals/")), "user", "pw", TYPE.FTP);
			browse(cals, (activity, view) -> FileChooserLauncher.showResourceChooserWithCredentials(
					activity, input, input.getUrl(), view, true));
		}
	}

	@Test
	public void storageSearchOffersCalendarFiles() throws Exception {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		Fragment host = new Fragment();
		// commitNow attaches the host fragment at once, because the chooser is launched from a
		// fragment.
		activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
		File root = new File(activity.getFilesDir(), "storage");
		new File(root, "a/b").mkdirs();
		// deep.ics sits two levels down to test recursion, and note.txt is a non-calendar file
		// that must not be offered.
		for (String name : new String[] { "a/b/deep.ics", "top.ics", "note.txt" }) {
			Files.write(new File(root, name).toPath(), new byte[] { 'x' });
		}
		InternetFavoriteView view = new InternetFavoriteView(activity);

		FileChooserLauncher.showFileListChooserFromFragment(host, LocalFile.toFileList(new File[] { root }, null), view,
				LoadingPanelView.create(activity));
		await(() -> ShadowDialog.getLatestDialog() != null);
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_file_list_listview);
		List<String> found = new ArrayList<>();
		int deep = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The list may contain rows that are not FileItems, so only FileItems are collected,
			// and deep.ics's index is noted for the click.
			if (list.getAdapter().getItem(i) instanceof FileItem) {
				found.add(((FileItem<?>) list.getAdapter().getItem(i)).getName());
				if (found.get(found.size() - 1).equals("deep.ics")) deep = i;
			}
		}
		// The names are sorted because the order in which the search finds files is not assumed.
		Collections.sort(found);
		assertEquals(Arrays.asList("deep.ics", "top.ics"), found);
		list.performItemClick(null, deep, deep);
		assertTrue(hasText(view, "deep.ics"));
	}
}
