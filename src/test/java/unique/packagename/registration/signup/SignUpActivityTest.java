/*
 * Exercises SignUpActivity, built fresh in setUp. An empty password is refused with a toast and
 * leaves no account and an empty user name. A valid sign-in creates the Android account, stores
 * the credentials in settings, then shows a DidFragment where a number is bought; Continue starts
 * Main and finishes the activity. A preference listener records whether the account already
 * existed when the password key was written, which fixes the order as account first, settings
 * second. Two further tests cover a number the user already owns and a failing numbers reply that
 * arrives after the activity is destroyed.
 */
package unique.packagename.registration.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.settings.AndroidSettings;

/** Sign-up: refusing an empty field, account before settings, then buying a number in the numbers step. */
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
    public void signInCreatesAccountThenSettingsBuysANumberAndContinueBringsMainBack() throws Exception {
        listener = (prefs, key) -> {
            if (AndroidSettings.KEY_PASSWORD.equals(key)) {
                // Runs when the password preference changes; whether the account exists at that
                // moment shows whether it was created first.
                accountBeforePassword = Authenticator.getAccount(app) != null;
            }
        };
        // Assumes the password is written to the default SharedPreferences. If it is not, the
        // listener never fires, accountBeforePassword stays false and the assertion fails.
        PreferenceManager.getDefaultSharedPreferences(app).registerOnSharedPreferenceChangeListener(listener);
        // Credit of 5 lets the order later in this test succeed.
        stub.did.credit("alice", 5);

        signIn("alice", "secret");
        Account account = Authenticator.getAccount(app);
        assertEquals("alice", account.name);
        assertEquals("secret", AccountManager.get(app).getPassword(account));
        // The auth token under the empty token type must equal the password.
        assertEquals("secret", AccountManager.get(app).peekAuthToken(account, ""));
        assertEquals("alice", VippieApplication.getSettings().getUserName());
        assertEquals("secret", VippieApplication.getSettings().getPassword());
        assertTrue(accountBeforePassword);

        // After sign-in the container switches to the numbers step asynchronously, so the test
        // waits for the fragment before looking up its views.
        TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.signup_container) instanceof DidFragment);
        final View order = activity.findViewById(R.id.order);
        final AdapterView<?> areas = (AdapterView<?>) activity.findViewById(R.id.area_spinner);
        TestSupport.waitFor(() -> order.isEnabled() && areas.getCount() > 0);
        order.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final View next = activity.findViewById(R.id.button_continue);
        // Continue becomes visible only once a number is held.
        TestSupport.waitFor(() -> next.getVisibility() == View.VISIBLE);
        assertEquals(1, stub.did.numbers("alice").size());
        next.performClick();
        // Continue must start Main and finish the sign-up activity.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anOwnedNumberIsListedWithTheEditItem() throws Exception {
        stub.did.addNumber("alice", "+4930111");
        signIn("alice", "secret");
        // Runs the fragment transaction from sign-in now, so the numbers step is created and sends
        // its request.
        activity.getFragmentManager().executePendingTransactions();
        final View next = activity.findViewById(R.id.button_continue);
        TestSupport.waitFor(() -> next.getVisibility() == View.VISIBLE);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_did_edit).isVisible());
    }

    @Test
    public void aFailureArrivingAfterTheNumbersStepClosedIsStillShown() throws Exception {
        final CountDownLatch closed = new CountDownLatch(1);
        // The numbers request blocks on the latch until the activity is destroyed, then returns a
        // reply that is not a list. This way the failure is sure to arrive late.
        HttpServer server = TestSupport.serve("/emcd/did/", stub.did, "numbers", () -> {
            closed.await();
            return "not a list";
        });
        // A separate controller is built so that the test can drive this activity through pause,
        // stop and destroy.
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        activity = controller.get();
        signIn("alice", "secret");
        activity.getFragmentManager().executePendingTransactions();
        controller.pause().stop().destroy();
        // Releasing the latch only after destroy makes the failure land on a closed screen. The
        // toast must still appear.
        closed.countDown();
        TestSupport.waitFor(() -> app.getString(R.string.did_communication_error).equals(ShadowToast.getTextOfLatestToast()));
        server.stop(0);
    }
}
