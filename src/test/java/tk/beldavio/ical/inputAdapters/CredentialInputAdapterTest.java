/*
 * Exercises CredentialInputAdapter's local sources and targets through the ConnectionHandle each
 * one builds: a plain file, a gzip-compressed file, an e-mail attachment, and a document served by
 * a content provider. Each test builds the adapter from a Uri and a TYPE, gets the handle, and
 * moves text through the Transfers helper. The file tests also check existence, writability and
 * deletion.
 */
package tk.beldavio.ical.inputAdapters;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionHandle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Local sources and targets: a file (plain and compressed), the e-mail attachment file, a document Uri. */
@RunWith(RobolectricTestRunner.class)
public class CredentialInputAdapterTest {
	/**
	 * All paths live under the files directory of the Robolectric application context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void fileIsWrittenReadAndDeleted() throws Exception {
		// The directory name holds a space, so the Uri carries it as %20 and the handle must
		// resolve it back to the real path.
		File file = new File(context.getFilesDir(), "export dir/cal.ics");
		file.getParentFile().mkdirs();
		// as FileInputValidator.toFileUri builds it: the first directory lands in the host
		CredentialInputAdapter adapter = new CredentialInputAdapter(
				new Resource(Uri.parse("file:/" + file.getPath().replace(" ", "%20"))), null, null, TYPE.FILE);
		ConnectionHandle handle = adapter.getConnectionHandle(context, null);

		// isWritable is asked before the file exists and must not create it, as the next assertion
		// checks.
		assertTrue(handle.isWritable(context));
		assertFalse("probing must leave no file", file.exists());
		Transfers.write(context, handle, "BEGIN:VCALENDAR");
		assertTrue(handle.isWritable(context));
		assertEquals("BEGIN:VCALENDAR", Transfers.read(context, handle));
		assertTrue(handle.exists2(context));
		// delete2 reports success, and the file is gone from disk afterwards.
		assertTrue(handle.delete2(context));
		assertFalse(file.exists());
	}

	@Test
	public void emailHandleWritesAttachmentFile() throws Exception {
		// For the EMAIL type with empty credentials, the write goes to a local attachment file
		// named calendar.ics, taken from the Uri.
		CredentialInputAdapter adapter = new CredentialInputAdapter(
				new Resource(Uri.parse("content://calendar.ics")), "", "", TYPE.EMAIL);
		Transfers.write(context, adapter.getConnectionHandle(context, null), "BEGIN:VCALENDAR");

		assertTrue(adapter.hasEmail());
		assertEquals("calendar.ics", adapter.getEmailFile().getName());
		assertEquals("BEGIN:VCALENDAR", new String(Files.readAllBytes(adapter.getEmailFile().toPath()), StandardCharsets.UTF_8));
		// The attachment is offered through the app's FileContentProvider, so its share Uri
		// carries that provider's authority.
		assertEquals(FileContentProvider.getAuthority(context), adapter.getEmailUri().getAuthority());
	}

	@Test
	public void compressedTargetIsGzipOnDiskAndReadsBack() throws Exception {
		File file = new File(context.getFilesDir(), "cal.ics.gz");
		CredentialInputAdapter adapter = new CredentialInputAdapter(
				new Resource(Uri.parse("file:/" + file.getPath())), null, null, TYPE.FILE);
		// Compression is turned on before the handle is built.
		adapter.setCompressionEnabled(true);
		ConnectionHandle handle = adapter.getConnectionHandle(context, null);
		Transfers.write(context, handle, "BEGIN:VCALENDAR");

		byte[] raw = Files.readAllBytes(file.toPath());
		// 0x1f and 0x8b are the gzip magic bytes, so the file is compressed on disk even though
		// read returns the plain text.
		assertEquals(0x1f, raw[0] & 0xff);
		assertEquals(0x8b, raw[1] & 0xff);
		assertEquals("BEGIN:VCALENDAR", Transfers.read(context, handle));
	}

	@Test
	public void documentUriIsRead() throws Exception {
		// a document another app hands over; the app's own provider serves it here
		Robolectric.setupContentProvider(FileContentProvider.class, FileContentProvider.getAuthority(context));
		// createFile returns the backing file and its content Uri; the file is filled directly and
		// then read only through the Uri.
		Pair<File, Uri> document = FileContentProvider.createFile(context, "picked.ics");
		Files.write(document.first.toPath(), "BEGIN:VCALENDAR".getBytes(StandardCharsets.UTF_8));
		ConnectionHandle handle = new CredentialInputAdapter(new Resource(document.second), null, null, TYPE.DOCUMENT)
				.getConnectionHandle(context, null);

		assertTrue(handle.exists2(context));
		assertEquals("BEGIN:VCALENDAR", Transfers.read(context, handle));
	}
}
