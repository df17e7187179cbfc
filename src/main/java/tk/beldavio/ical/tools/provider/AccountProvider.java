/*
 * Scopes a provider to one account by rewriting every URI it is given with the account name and
 * type through UriTools.withQueryParams, then forwarding the call to the parent. Builders from
 * newInsert, newUpdate and newDelete get the rewritten URI too, so batches built through this
 * class carry the account. The three constructors differ only in where the name and type come
 * from.
 */
package tk.beldavio.ical.tools.provider;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.UriTools;

public class AccountProvider extends ForwardingProvider
{
	/**
	 * Set once at construction; every URI this instance forwards gets these values.
	 */
	private String accountName;
	private String accountType;

	public AccountProvider(BaseProvider parent, String accountName, String accountType)
	{
		super(parent);
		this.accountName = accountName;
		this.accountType = accountType;
	}

	public AccountProvider(BaseProvider parent, Account account)
	{
		super(parent);
		this.accountName = account.name;
		this.accountType = account.type;
	}

	public AccountProvider(BaseProvider parent, AndroidCalendar calendar)
	{
		super(parent);
		this.accountName = calendar.getAccountName();
		this.accountType = calendar.getAccountType();
	}

	@Override
	public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1)
	{
		// The other arguments pass through unchanged; only the URI is rewritten.
		return super.query(withAccount(uri), strings, s, strings1, s1);
	}

	@Override
	public ContentProviderOperation.Builder newInsert(Uri uri) {
		// super.newInsert resolves to BaseProvider's default, since ForwardingProvider does not
		// override the builders, so the builder is made here rather than by the parent.
		return super.newInsert(withAccount(uri));
	}

	/**
	 * Public so callers can scope URIs to the same account themselves.
	 */
	public Uri withAccount(Uri uri)
	{
		return UriTools.withQueryParams(uri, accountName, accountType);
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		return super.insert(withAccount(uri), contentValues);
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
		return super.update(withAccount(uri), contentValues, s, strings);
	}

	@Override
	public int delete(Uri uri, String s, String[] strings) {
		return super.delete(withAccount(uri), s, strings);
	}

	@Override
	public ContentProviderResult[] applyBatch(String authority, ArrayList<ContentProviderOperation> operations) {
		// Operations are not rewritten here: each already holds the URI it was built with, so only
		// those built through this class's builders are scoped to the account.
		return super.applyBatch(authority, operations);
	}

	@Override
	public ContentProviderOperation.Builder newDelete(Uri uri) {
		return super.newDelete(withAccount(uri));
	}

	@Override
	public ContentProviderOperation.Builder newUpdate(Uri uri) {
		return super.newUpdate(withAccount(uri));
	}
}
