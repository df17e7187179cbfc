/*
 * Runs the FTP and explicit FTPS connection handles against a local FtpServer that all tests
 * share. The server is started once with a cals directory and closed after the last test.
 * storeListReadDelete is the common round trip: write, read back, list the parent directory,
 * delete, and check that the server's disk no longer holds the file. The FTPS test first shows
 * that an unknown certificate is refused and only then persists it, and a wrong password must
 * raise InvalidUsernamePasswordException.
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tk.beldavio.android.utils.tls.PersistentTrustManager;
import tk.beldavio.ical.ICalApplication;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.InvalidUsernamePasswordException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionHandle;
import tk.beldavio.ical.testing.FtpServer;
import tk.beldavio.ical.tools.dialog.FileItem;
import tk.beldavio.icalimportexport.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** FTP and explicit FTPS sources and targets against pyftpdlib. */
@RunWith(RobolectricTestRunner.class)
public class FtpConnectionHandleTest {
	private static FtpServer ftp;
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startServer() throws Exception {
		ftp = new FtpServer("ftpuser", "pa55");
		new File(ftp.home, "cals").mkdir();
	}

	@AfterClass
	public static void stopServer() {
		ftp.close();
	}

	/** As FtpInputValidator builds it: the chosen protocol, then host and path. */
	private static CredentialInputAdapter adapter(String scheme, String path, String password) {
		return new CredentialInputAdapter(new Resource(Uri.parse(scheme + "://127.0.0.1:" + ftp.port + "/" + path)),
				"ftpuser", password, TYPE.FTP);
	}

	private void storeListReadDelete(String scheme) throws Exception {
		// Each scheme writes its own file name, so the FTP and FTPS runs never touch the same
		// file.
		ConnectionHandle handle = adapter(scheme, "cals/" + scheme + ".ics", "pa55").getConnectionHandle(context, null);
		Transfers.write(context, handle, "BEGIN:VCALENDAR");
		assertEquals("BEGIN:VCALENDAR", Transfers.read(context, handle));

		// the listing the backup rolling uses
		List<String> names = new ArrayList<>();
		// The parent directory's children come back as plain objects and are cast to FileItem to
		// read their names.
		for (Object item : handle.createDialog(context).getParent().listChildren()) {
			names.add(((FileItem<?>) item).getName());
		}
		assertTrue(names.toString(), names.contains(scheme + ".ics"));

		assertTrue(handle.exists2(context));
		assertTrue(handle.delete2(context));
		// The file's absence is checked on the server's home directory itself, not only through
		// the handle.
		assertFalse(new File(ftp.home, "cals/" + scheme + ".ics").exists());
		assertFalse(handle.exists2(context));
	}

	@Test
	public void ftpStoreListReadDelete() throws Exception {
		storeListReadDelete("ftp");
	}

	@Test
	public void ftpsStoreListReadDeleteOnceCertificateAccepted() throws Exception {
		try {
			adapter("ftps", "cals/x.ics", "pa55").getConnectionHandle(context, null).exists2(context);
			fail("an unknown certificate must not be trusted");
		} catch (Exception e) {
			// The user-facing message mapped from the exception must be the no-trust text, and the
			// exception's own text is the failure message.
			assertEquals(e.toString(), context.getString(R.string.error_ssl_no_trust), ExceptionToString.getErrorMessage(e, context));
		}
		// what the user's "always trust" does
		((PersistentTrustManager) ICalApplication.trustManager).persistCertificate(ftp.certificate);
		// Once the certificate is accepted, the same round trip as plain FTP must succeed over
		// FTPS.
		storeListReadDelete("ftps");
	}

	@Test(expected = InvalidUsernamePasswordException.class)
	public void wrongPasswordIsRefused() throws Exception {
		// Connecting with the wrong password fails at exists2, which the annotation's expected
		// exception accepts.
		adapter("ftp", "cals/x.ics", "wrong").getConnectionHandle(context, null).exists2(context);
	}
}
