/*
 * Passes each abstract BaseProvider call unchanged to a delegate, as a base for decorators that
 * override only what they change. The builder methods are not forwarded, so newInsert, newUpdate
 * and newDelete use BaseProvider's defaults, not the delegate's.
 */
package tk.beldavio.ical.tools.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public abstract class ForwardingProvider extends BaseProvider
{
	/**
	 * Typed as BaseProvider, so the delegate may itself be a forwarding provider, giving layered
	 * decorators.
	 */
	private BaseProvider delegate;

	public ForwardingProvider(BaseProvider delegate)
	{
		this.delegate = delegate;
	}

	@Override
	public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1)
	{
		return delegate.query(uri, strings, s, strings1, s1);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return delegate.insert(uri, values);
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
		return delegate.update(uri, contentValues, s, strings);
	}

	@Override
	public int delete(Uri uri, String s, String[] strings) {
		return delegate.delete(uri, s, strings);
	}

	@Override
	public ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations) {
		// Any chunking of the batch is left to the delegate.
		return delegate.applyBatch(authority, operations);
	}
}
