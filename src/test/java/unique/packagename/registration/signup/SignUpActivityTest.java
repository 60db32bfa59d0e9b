package unique.packagename.registration.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.settings.AndroidSettings;

/** Sign-up: refusing an empty field, account before settings, then the numbers step. */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    private Application app;
    private StubServer stub;
    private SignUpActivity activity;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private boolean accountBeforePassword;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = TestSupport.startStub();
        activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void signIn(String user, String password) {
        ((TextView) activity.findViewById(R.id.signup_user_name)).setText(user);
        ((TextView) activity.findViewById(R.id.signup_password)).setText(password);
        activity.findViewById(R.id.signup_sign_in).performClick();
    }

    @Test
    public void emptyPasswordIsRefused() {
        signIn("alice", "");
        assertEquals(app.getString(R.string.signup_empty_field), ShadowToast.getTextOfLatestToast());
        assertNull(Authenticator.getAccount(app));
        assertEquals("", VippieApplication.getSettings().getUserName());
    }

    @Test
    public void signInCreatesAccountThenSettingsAndContinueBringsMainBack() throws Exception {
        listener = (prefs, key) -> {
            if (AndroidSettings.KEY_PASSWORD.equals(key)) {
                accountBeforePassword = Authenticator.getAccount(app) != null;
            }
        };
        PreferenceManager.getDefaultSharedPreferences(app).registerOnSharedPreferenceChangeListener(listener);
        stub.did.addNumber("alice", "+4930555000");

        signIn("alice", "secret");
        Account account = Authenticator.getAccount(app);
        assertEquals("alice", account.name);
        assertEquals("secret", AccountManager.get(app).getPassword(account));
        assertEquals("secret", AccountManager.get(app).peekAuthToken(account, ""));
        assertEquals("alice", VippieApplication.getSettings().getUserName());
        assertEquals("secret", VippieApplication.getSettings().getPassword());
        assertTrue(accountBeforePassword);

        TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.signup_container) instanceof DidFragment);
        final View next = activity.findViewById(R.id.button_continue);
        TestSupport.waitFor(() -> next.getVisibility() == View.VISIBLE);
        next.performClick();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
