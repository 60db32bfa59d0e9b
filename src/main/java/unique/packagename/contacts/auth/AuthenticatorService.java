/*
 * A bound service whose binder belongs to the one Authenticator made in onCreate, so each bind
 * reaches the same authenticator.
 */
package unique.packagename.contacts.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the app's Authenticator to the system's AccountManager.
 */
public class AuthenticatorService extends Service {

	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
