/*
 * Static helpers create files under the cache's files directory and pair each with a content Uri
 * whose path is the file's relative path. The provider callbacks map an incoming Uri back to the
 * same file by joining that path onto the directory. init clears the share subfolder and prepare
 * recreates the directory, so getCacheFile has a parent to write into. Only openFile, query and
 * delete touch files; insert and getType return null and update returns 0.
 */
package tk.beldavio.ical;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import tk.beldavio.android.utils.IoUtils;

/**
 * Hands out files under the app's cache directory ("files") by content Uris
 * content://&lt;package&gt;.filecontentprovider/&lt;path below that directory&gt;. Share files live below
 * "share" and are removed at the next start.
 */
public class FileContentProvider extends ContentProvider {

	public static String getAuthority(Context context) {
		return context.getPackageName() + ".filecontentprovider";
	}

	private static File getDirectory(Context context) {
		return new File(context.getCacheDir(), "files");
	}

	/**
	 * Removes the share files of earlier runs.
	 */
	public static void init(Context context) {
		// When no share folder exists yet, as on a first start, deleteRecursively just returns
		// false.
		IoUtils.deleteRecursively(new File(getDirectory(context), "share"));
		prepare(context);
	}

	public static void prepare(Context context) {
		getDirectory(context).mkdirs();
	}

	public static File getCacheFile(Context context, String name) {
		prepare(context);
		return new File(getDirectory(context), name);
	}

	public static Pair<File, Uri> createFile(Context context, String name) {
		return create(context, name);
	}

	/**
	 * A new folder each time, so the file keeps its name for the receiving app.
	 */
	public static Pair<File, Uri> createShareFile(Context context, String name) {
		// A name such as cal.ics at millisecond 123456 becomes share/123456/cal.ics.
		return create(context, "share/" + System.currentTimeMillis() + "/" + name);
	}

	private static Pair<File, Uri> create(Context context, String path) {
		File file = new File(getDirectory(context), path);
		// Creates intermediate folders such as share/123456; the path always lies below the files
		// directory, so a parent exists.
		file.getParentFile().mkdirs();
		try {
			file.createNewFile();
		} catch (IOException e) {
			// Opening the file for writing reports the problem.
		}
		// The Uri path is the same relative path used for the file, so toFile resolves it back to
		// this file.
		Uri uri = new Uri.Builder().scheme("content").authority(getAuthority(context)).path(path).build();
		return new Pair<File, Uri>(file, uri);
	}

	private File toFile(Uri uri) {
		// Uri.getPath starts with a slash, and File(parent, child) still joins it below the
		// parent, so /share/1/a.ics maps to files/share/1/a.ics.
		return new File(getDirectory(getContext()), uri.getPath());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// parseMode turns strings such as r or rw into open flags.
		return ParcelFileDescriptor.open(toFile(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = toFile(uri);
		// The projection is ignored and both columns are always returned; a missing file gives an
		// empty cursor, not null.
		MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
		if (file.exists()) {
			cursor.addRow(new Object[]{file.getName(), file.length()});
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Reports 1 when the file was removed and 0 otherwise, which includes a directory that
		// still has contents.
		return toFile(uri).delete() ? 1 : 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
