/*
 * Defines one interface over Android content access so callers can use a ContentResolver or a
 * ContentProviderClient alike, and so decorators such as AccountProvider can change URIs.
 * forResolver and forClient pick the backing implementation. The builder methods default to plain
 * ContentProviderOperation builders and can be overridden to rewrite URIs, and countResults
 * summarizes a batch run through applyBatch.
 */
package tk.beldavio.ical.tools.provider;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public abstract class BaseProvider
{
	public abstract Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1);

	public Builder newInsert(Uri uri) {
		return ContentProviderOperation.newInsert(uri);
	}

	public Builder newUpdate(Uri uri) {
		return ContentProviderOperation.newUpdate(uri);
	}


	public abstract Uri insert(Uri uri, ContentValues values);

	public abstract int update(Uri uri, ContentValues contentValues, String s, String[] strings);

	public static BaseProvider forResolver(ContentResolver resolver)
	{
		return new ResolverProvider(resolver);
	}

	public static BaseProvider forClient(ContentProviderClient client) {
		return new ClientProvider(client);
	}

	public abstract int delete(Uri uri, String s, String[] strings);

	public abstract ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations);

	/**
	 * Returns {successful operations, total rows or URIs affected, failed operations}; an update
	 * or delete result has a count, and an insert result has a URI. Example: counts 3 and 0, one
	 * URI and one result with neither give {2, 4, 2}.
	 */
	public int[] countResults(String authority, ArrayList<ContentProviderOperation> ops) {
		ContentProviderResult[] results = applyBatch(authority, ops);
		int successRes = 0;
		int actualResults = 0;
		int failsSum = 0;
		for (ContentProviderResult res : results) {
			// A result with neither a count nor a URI is counted as a failure.
			if (res.count == null) {
				if (res.uri == null) {
					failsSum++;
				} else {
					actualResults++;
					successRes++;
				}
			} else {
				actualResults += res.count;
				if (res.count > 0) {
					successRes++;
				} else {
					failsSum++;
				}
			}
		}
		return new int[]{successRes, actualResults, failsSum};
	}

	public Builder newDelete(Uri uri) {
		return ContentProviderOperation.newDelete(uri);
	}
}
