/*
 * Connects the app's account type to the system AccountManager. Adding an account returns an
 * intent for the sign-up screen that carries the authenticator response. Token requests are
 * answered from the token already stored on the account, with no network call. Editing properties
 * throws, the other credential calls answer null, and feature checks always report false. A static
 * helper finds the app's account for callers such as the sync code.
 */
package unique.packagename.contacts.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import unique.packagename.R;
import unique.packagename.registration.signup.SignUpActivity;

/**
 * The app's account authenticator: adding an account opens the sign-up screen, and an auth token
 * is the one stored at sign-up.
 */
public class Authenticator extends AbstractAccountAuthenticator {

	private final Context mContext;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * The app's account, or null when there is none.
	 */
	public static Account getAccount(Context context) {
		// The type comes from the account_type string resource, the same one ContactsCommand
		// filters phone rows on; with several accounts of that type, the first one returned is
		// used.
		Account[] accounts = AccountManager.get(context).getAccountsByType(context.getString(R.string.account_type));
		return accounts.length > 0 ? accounts[0] : null;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		Intent intent = new Intent(mContext, SignUpActivity.class);
		// The response travels inside the intent, so the screen that opens can give its answer to
		// the AccountManager caller.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		Bundle bundle = new Bundle();
		bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		// peekAuthToken only reads the cached token; when none is stored for this type, the bundle
		// holds null under KEY_AUTHTOKEN.
		bundle.putString(AccountManager.KEY_AUTHTOKEN, AccountManager.get(mContext).peekAuthToken(account, authTokenType));
		return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle bundle = new Bundle();
		// The answer is false whatever features are asked for, so an account check that needs any
		// feature fails.
		bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return bundle;
	}
}
