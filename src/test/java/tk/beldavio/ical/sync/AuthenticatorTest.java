/*
 * Finds account authenticator services the way the account manager does, by querying the
 * authenticator intent with meta-data. For each service it reads the accountType from the XML,
 * binds the service, and asks getAccountRemovalAllowed about an account of that type, which must
 * be allowed. The collected map of service class to account type must equal exactly the two
 * expected entries.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tk.beldavio.ical.testing.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The manifest's two account authenticators, found and bound as the system's account manager
 * finds and binds them, answer for their account types.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

	@Test
	public void bothAuthenticatorsAnswerForTheirAccountTypes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Grants the account manager's permission to the test first, so authenticator calls are
		// made as the system would make them.
		Host.grantPermissions("android.permission.ACCOUNT_MANAGER");
		Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
		// A TreeMap keeps entries sorted by service class name, so the toString compared at the
		// end has a fixed order.
		Map<String, String> types = new TreeMap<>();
		for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA)) {
			XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(context.getPackageManager(),
					AccountManager.AUTHENTICATOR_META_DATA_NAME);
			// Skips ahead to the first start tag, the root element that carries the accountType
			// attribute.
			while (xml.next() != XmlResourceParser.START_TAG) {
			}
			String type = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
			types.put(info.serviceInfo.name, type);

			Class<? extends Service> service = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
			IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
					Robolectric.setupService(service).onBind(intent));
			// The one-element array lets the anonymous callback hand its Bundle out. The assertion
			// reads it right after the call, so the answer must arrive during that call.
			Bundle[] answer = new Bundle[1];
			authenticator.getAccountRemovalAllowed(new IAccountAuthenticatorResponse.Stub() {
				@Override
				public void onResult(Bundle value) {
					answer[0] = value;
				}

				@Override
				public void onRequestContinued() {
				}

				@Override
				public void onError(int errorCode, String errorMessage) {
				}
			}, new Account("anna@http://127.0.0.1/", type));
			assertTrue(answer[0].getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
		}
		// Exactly two authenticators, each mapped to its own account type.
		assertEquals("{tk.beldavio.ical.sync.AuthenticatorService=tk.beldavio.icalimportexport.free, "
				+ "tk.beldavio.ical.sync.AuthenticatorServiceLocal=tk.beldavio.icalimportexport.local}", types.toString());
	}
}
