/*
 * Implements BaseProvider on a ContentProviderClient: single calls go straight to the client with
 * RemoteException wrapped in a RuntimeException, and batches go through BatchUtils in chunks via a
 * ClientBatchApplier.
 */
package tk.beldavio.ical.tools.provider;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;

public class ClientProvider extends BaseProvider
{
	/**
	 * Package-private so ClientBatchApplier can reach it.
	 */
	ContentProviderClient client;
	/**
	 * Field initializers run before the constructor body, so client is still null here; the
	 * applier only stores this and reads client later.
	 */
	private BatchUtils.BatchApplier applier = new ClientBatchApplier(this);

	protected ClientProvider(ContentProviderClient client)
	{
		this.client = client;
	}

	@Override
	public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1)
	{
		try
		{
			// The returned cursor belongs to the caller, who must close it.
			return client.query(uri, strings, s, strings1, s1);
		}
		catch (RemoteException e)
		{
			// The unchecked wrap keeps the BaseProvider signatures free of checked exceptions and
			// keeps the cause.
			throw new RuntimeException(e);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		try
		{
			return client.insert(uri, values);
		}
		catch (RemoteException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
		try
		{
			return client.update(uri, contentValues, s, strings);
		}
		catch (RemoteException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public int delete(Uri uri, String s, String[] strings) {
		try
		{
			return client.delete(uri, s, strings);
		}
		catch (RemoteException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations) {
		// Unlike the single calls, checked batch failures are not wrapped; they leave exactly as
		// the client threw them.
		return BatchUtils.applyBatchInChunks(authority, operations, applier);
	}

}
