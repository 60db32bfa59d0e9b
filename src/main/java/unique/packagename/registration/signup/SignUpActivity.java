/*
 * Collects a user name and password. On Sign in it stores them first as an AccountManager account
 * and then in the app settings. If an authenticator request opened the screen, it answers it. It
 * then replaces the form with DidFragment in the same activity.
 */
package unique.packagename.registration.signup;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.settings.AndroidSettings;

/**
 * Sign-up screen that the authenticator opens: it signs an existing user in (VParameters.LOGIN_ONLY),
 * then shows the numbers step, DidFragment, whose Continue brings Main back.
 */
public class SignUpActivity extends VippieActionBarActivity {

	private TextView mUserName;
	private TextView mPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_activity);
		mUserName = (TextView) findViewById(R.id.signup_user_name);
		mPassword = (TextView) findViewById(R.id.signup_password);
		findViewById(R.id.signup_sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user name is trimmed but the password is not, so spaces inside a password
				// are kept.
				signIn(mUserName.getText().toString().trim(), mPassword.getText().toString());
			}
		});
	}

	/**
	 * The account comes first and the settings after it: Main takes an account without a stored
	 * password for an interrupted sign-up and removes it.
	 */
	private void signIn(String userName, String password) {
		// Nothing is stored while either field is empty.
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.signup_empty_field, Toast.LENGTH_SHORT).show();
			return;
		}
		Account account = new Account(userName, getString(R.string.account_type));
		AccountManager am = AccountManager.get(this);
		// The boolean result is not read, so when the account already exists the steps below still
		// run.
		am.addAccountExplicitly(account, password, null);
		am.setAuthToken(account, "", password);
		// The settings editor is shared, so this commit also writes any values set earlier through
		// getEditor and not yet committed.
		VippieApplication.getSettings().getEditor().setSetting(AndroidSettings.KEY_USER_NAME, userName)
				.setSetting(AndroidSettings.KEY_PASSWORD, password).commit();

		AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		// When the screen is opened without the authenticator extra, no result is sent.
		if (response != null) {
			Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			response.onResult(result);
		}

		// The form is only hidden. The fragment transaction is not added to the back stack.
		findViewById(R.id.signup_form).setVisibility(View.GONE);
		getFragmentManager().beginTransaction().replace(R.id.signup_container, DidFragment.newInstance()).commit();
	}

	@Override
	public String getName() {
		return getString(R.string.signup_title);
	}
}
