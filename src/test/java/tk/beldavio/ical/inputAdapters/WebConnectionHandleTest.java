/*
 * Drives CredentialInputAdapter connection handles for plain web and WebDAV resources against a
 * local server that the Apache helper starts with one user account. Each test builds an adapter
 * for a server path and gets its handle with getConnectionHandle. It then moves data through the
 * handle with the Transfers helpers and checks the outcome on the server's own files. The shared
 * server starts in startServer before the first test and stops in stopServer after the last, so no
 * test may close it. The https test starts and closes a second server of its own.
 */
package tk.beldavio.ical.inputAdapters;

import android.content.Context;
import android.net.Uri;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import tk.beldavio.android.utils.tls.PersistentTrustManager;
import tk.beldavio.ical.ICalApplication;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionHandle;
import tk.beldavio.ical.testing.Apache;
import tk.beldavio.ical.tools.dialog.FileItem;
import tk.beldavio.icalimportexport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** http(s) and WebDAV sources and targets against Apache (Basic on /dav/, Digest on /digest/). */
@RunWith(RobolectricTestRunner.class)
public class WebConnectionHandleTest {
	private static Apache apache;
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		// adapter() sends this same user name, so a test that passes any other password expects an
		// authentication failure.
		apache = new Apache("webuser", "pa55");
	}

	@AfterClass
	public static void stopServer() {
		apache.close();
	}

	/** As WebDavInputValidator / WebInputValidator build it. */
	private static CredentialInputAdapter adapter(String path, String password, TYPE type) {
		// The path is relative to the server root, and its first directory picks the
		// authentication scheme. It is used as a url, which is why the WebDAV test writes a space
		// as "%20".
		return new CredentialInputAdapter(new Resource(Uri.parse(apache.url(path))), "webuser", password, type);
	}

	@Test
	public void httpGetWithDigestAuth() throws Exception {
		// The file is placed straight into the server's document tree, so this test covers only
		// the download, not an upload.
		Files.write(apache.file("digest/feed.ics").toPath(), "BEGIN:VCALENDAR".getBytes(StandardCharsets.UTF_8));
		ConnectionHandle handle = adapter("digest/feed.ics", "pa55", TYPE.WEB).getConnectionHandle(context, null);
		assertEquals("BEGIN:VCALENDAR", Transfers.read(context, handle));
		// exists2 is checked after completePending, so the handle must still answer after a
		// finished read.
		assertTrue(handle.exists2(context));
	}

	@Test
	public void httpsGetOnceCertificateAccepted() throws Exception {
		// This second server uses TLS, and the app's trust manager does not yet know its
		// certificate; try-with-resources closes it even when an assertion fails.
		try (Apache https = new Apache("webuser", "pa55", true)) {
			Files.write(https.file("dav/feed.ics").toPath(), "BEGIN:VCALENDAR".getBytes(StandardCharsets.UTF_8));
			Uri url = Uri.parse(https.url("dav/feed.ics"));
			try {
				Transfers.read(context, new CredentialInputAdapter(new Resource(url), "webuser", "pa55", TYPE.WEB)
						.getConnectionHandle(context, null));
				// Reached only if the read succeeded, which would mean the unknown certificate was
				// accepted.
				fail("an unknown certificate must not be trusted");
			} catch (Exception e) {
				// e.toString() is the assertion message, so an unexpected exception shows what it
				// was instead of only the mismatched text.
				assertEquals(e.toString(), context.getString(R.string.error_ssl_no_trust), ExceptionToString.getErrorMessage(e, context));
			}
			// what the user's "always trust" does
			((PersistentTrustManager) ICalApplication.trustManager).persistCertificate(https.certificate);
			// A new adapter and handle are built for the retry; the same url must now read through
			// because the certificate has been persisted.
			assertEquals("BEGIN:VCALENDAR", Transfers.read(context,
					new CredentialInputAdapter(new Resource(url), "webuser", "pa55", TYPE.WEB).getConnectionHandle(context, null)));
		}
	}

	@Test
	public void webdavPutListReadDelete() throws Exception {
		// The space is percent-encoded in the url, while the server stores and lists the name with
		// a plain space, as the listing and file checks below expect.
		CredentialInputAdapter adapter = adapter("dav/my%20cal.ics", "pa55", TYPE.WEBDAV);
		ConnectionHandle handle = adapter.getConnectionHandle(context, null);
		// A WEBDAV handle must report itself writable before anything is written to it.
		assertTrue(handle.isWritable(context));
		Transfers.write(context, handle, "BEGIN:VCALENDAR");
		assertEquals("BEGIN:VCALENDAR", Transfers.read(context, handle));

		// the listing the backup rolling and the file chooser use
		List<String> names = new ArrayList<>();
		// The parent of the chooser view is the directory that holds the file, and its children
		// are FileItem instances.
		for (Object item : handle.createDialog(context).getParent().listChildren()) {
			names.add(((FileItem<?>) item).getName());
		}
		assertTrue(names.toString(), names.contains("my cal.ics"));

		assertTrue(handle.exists2(context));
		// delete2 returns true on success, after which the server's file must be gone and exists2
		// must turn false.
		assertTrue(handle.delete2(context));
		assertFalse(apache.file("dav/my cal.ics").exists());
		assertFalse(handle.exists2(context));
	}

	@Test
	public void wrongPasswordGivesAuthenticationError() throws Exception {
		// One path for each scheme, Basic on dav and Digest on digest, so both must refuse the
		// wrong password.
		for (String path : new String[] { "dav/a.ics", "digest/a.ics" }) {
			try {
				// isWritable is expected to reach the server and fail there with the refused
				// login.
				adapter(path, "wrong", TYPE.WEBDAV).getConnectionHandle(context, null).isWritable(context);
				fail("a wrong password must be refused on " + path);
			} catch (Exception e) {
				// startsWith rather than equals, since the user message may carry more text after
				// the authentication error string.
				assertTrue(e.toString(), ExceptionToString.getErrorMessage(e, context)
						.startsWith(context.getString(R.string.error_authentication)));
			}
		}
	}
}
