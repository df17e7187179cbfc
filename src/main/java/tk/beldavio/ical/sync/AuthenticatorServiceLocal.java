/*
 * Bound Android service that creates its AuthenticatorBinder in onCreate and returns the binder's
 * IBinder to each client that binds to it.
 */
package tk.beldavio.ical.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorServiceLocal extends Service {
	private AuthenticatorBinder authenticator;

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}

	@Override
	public void onCreate() {
		authenticator = new AuthenticatorBinder(this);
	}
}
