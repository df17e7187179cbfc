/*
 * Reads and writes a calendar document inside a document-provider tree. The document is located by
 * the resource's parent path, parsed as a tree URI, and by its file name. Reads go through a
 * lookup cached in documentFile. Writes, existence checks and writability checks each resolve the
 * tree again. Writing creates the entry when it is missing, and deletion is not supported, so it
 * reports false.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.support.v4.provider.DocumentFile;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileItem;
import tk.beldavio.ical.tools.dialog.WrappedFileEntry;

public class DocumentProviderConnectionHandle extends
		DocumentConnectionHandle {

	/**
	 * Holds the result of getDocumentFile's lookup and stays null until a lookup finds the file,
	 * so a lookup that finds nothing is repeated on the next call.
	 */
	private DocumentFile documentFile;

	public DocumentProviderConnectionHandle(final Resource resource) {
		super(resource);
	}

	private DocumentFile getDocumentFile(final Context context) {
		if (documentFile == null) {
			final String parentPath = getResource().getParentPath();
			final String fileName = getResource().getFileName();
			DocumentFile document = DocumentFile.fromTreeUri(context,
					Uri.parse(parentPath));
			documentFile = document.findFile(fileName);
		}
		return documentFile;
	}

	@Override
	public boolean isWritable(final Context context) {
		boolean writable;
		try {
			DocumentFile document = DocumentFile.fromTreeUri(context,
					Uri.parse(getResource().getParentPath()));
			// Writability is judged on the parent tree rather than on the file, so this can be
			// true before the file exists.
			writable = document.canWrite();
		} catch (Exception e) {
			// Any failure, such as an unparsable path or a provider error, is reported as not
			// writable.
			writable = false;
		}
		return writable;
	}

	@Override
	protected InputStream createInputStream(final Context context)
			throws FileNotFoundException {
		final DocumentFile file = getDocumentFile(context);
		// A missing file surfaces as FileNotFoundException carrying only the file name.
		if (file == null) {
			throw new FileNotFoundException(getResource().getFileName());
		}
		return context.getContentResolver().openInputStream(
				file.getUri());
	}

	@Override
	protected OutputStream createOutputStream(final Context context)
			throws FileNotFoundException {
		final String parentPath = getResource().getParentPath();
		final String fileName = getResource().getFileName();

		final ContentResolver contentResolver = context.getContentResolver();
		// Resolved afresh rather than through getDocumentFile, so a file created here does not
		// fill the cached field.
		DocumentFile document = DocumentFile.fromTreeUri(context,
				Uri.parse(parentPath));

		// If the lookup yields null or exists() is false, a new entry is created with MIME type
		// text/calendar.
		DocumentFile file = document.findFile(fileName);
		if (file == null || !file.exists()) {
			file = document.createFile("text/calendar", fileName);
		}
		return contentResolver.openOutputStream(file.getUri());
	}

	@Override
	public boolean exists2(final Context context) {
		boolean exists;
		try {
			final String parentPath = getResource().getParentPath();
			final String fileName = getResource().getFileName();
			DocumentFile document = DocumentFile.fromTreeUri(context,
					Uri.parse(parentPath));
			document = document.findFile(fileName);
			// findFile gives null when no child has that name, and both that and a child reporting
			// it does not exist count as absent.
			exists = document != null && document.exists();
		} catch (Exception e) {
			exists = false;
		}
		return exists;
	}

	@Override
	public FileItem createDialog(final Context context) {
		// Uses the cached lookup, so the wrapped value is null when no file with that name was
		// found.
		return new WrappedFileEntry(getDocumentFile(context));
	}

	@Override
	public boolean delete2(Context context) {
		return false;
	}
}
