/*
 * Starts Main under Robolectric in three account states, with the stub server behind the app's
 * server setting: no account, an account whose stored password was blanked, and a signed-in user
 * with registration finished. The first two expect Main to finish after exactly one addAccount
 * request; the second also expects the account and user name cleared. The third expects the main
 * screen to get the shared text and the events sync to complete. The main screen's two buttons
 * must then open the numbers and settings screens.
 */
package unique.packagename;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.events.sync.EventsSyncAdapter;
import unique.packagename.features.did.DidActivity;
import unique.packagename.registration.signup.SignUpActivity;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.widget.LinearListView;

/** Main's starts: without an account, with an interrupted one, and signed in to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private Application app;
    /**
     * Kept to read back the addAccount requests the shadow recorded.
     */
    private ShadowAccountManager accounts;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        accounts = shadowOf(AccountManager.get(app));
        accounts.addAuthenticator(app.getString(R.string.account_type));
        // A new stub per test, stopped in tearDown; startStub also points the server setting at
        // it.
        stub = TestSupport.startStub();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private int addAccountCalls() {
        // Counts addAccount calls by reading, via reflection, the shadow's private list of their
        // options; the field name must match the Robolectric in use.
        return ReflectionHelpers.<List<?>>getField(accounts, "addAccountOptionsList").size();
    }

    @Test
    public void withoutAccountAsksForOneAndTheAuthenticatorOpensSignUp() throws Exception {
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        TestSupport.waitFor(() -> main.isFinishing());
        assertEquals(1, addAccountCalls());

        // The authenticator is called directly, with null response and options, to see which
        // intent an addAccount for the app's type yields.
        Bundle answer = new Authenticator(app).addAccount(null, app.getString(R.string.account_type), null, null, null);
        Intent signUp = answer.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(SignUpActivity.class.getName(), signUp.getComponent().getClassName());
    }

    @Test
    public void interruptedAccountIsRemovedAndDataCleared() throws Exception {
        TestSupport.signIn("alice", "secret");
        // The account stays but its stored password is blanked, the interrupted state this test
        // expects Main to clean up.
        VippieApplication.getSettings().getEditor().setSetting(AndroidSettings.KEY_PASSWORD, "").commit();

        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        TestSupport.waitFor(() -> main.isFinishing());
        assertNull(Authenticator.getAccount(app));
        assertEquals("", VippieApplication.getSettings().getUserName());
        // The cleanup keeps the server setting, which still points at this test's stub.
        assertEquals(stub.url(), VippieApplication.getSettings().getServerUrl());
        assertEquals(1, addAccountCalls());
    }

    @Test
    public void signedInStartsEventsSyncAndOpensMainScreenWithTheShareLeadingToNumbersAndSettings() throws Exception {
        final Account account = TestSupport.signIn("alice", "secret");
        // With the registration flag set as well as the account, Main is expected to go straight
        // to the main screen.
        VippieApplication.getSettings().getEditor().setSetting("settings_key_registration_finished", true).commit();

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi");
        // Carries the action, type and text that ShareActionHelper copies onto the main screen's
        // intent.
        Robolectric.buildActivity(Main.class, share).setup();
        final Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps the intent that ended the wait, since
        // getNextStartedActivity takes it off the queue.
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(TabsFragmentActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, started[0].getAction());
        assertEquals("hi", started[0].getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        final AccountManager am = AccountManager.get(app);
        assertEquals("true", am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_CUSTOM));
        // The custom flag is set already, but the sync ends later, so its finished flag is waited
        // for before the failed flag is read.
        TestSupport.waitFor(() -> "true".equals(am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FINISHED)));
        assertEquals("false", am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FAILED));

        // The captured intent is replayed into a real main screen, whose button clicks are then
        // read back as started intents.
        TabsFragmentActivity tabs = Robolectric.buildActivity(TabsFragmentActivity.class, started[0]).setup().get();
        tabs.findViewById(R.id.tabs_did).performClick();
        Intent did = shadowOf(app).getNextStartedActivity();
        assertEquals(DidActivity.class.getName(), did.getComponent().getClassName());
        // Added after the numbers intent is taken but before that screen is built, so its load
        // should see this number.
        stub.did.addNumber("alice", "+4930123456");
        // The list is a LinearListView, so its direct children are the rows, one per adapter item.
        final LinearListView numbers = (LinearListView) Robolectric.buildActivity(DidActivity.class, did).setup().get().findViewById(R.id.numbers_list);
        TestSupport.waitFor(() -> numbers.getChildCount() == 1);
        assertEquals("+4930123456", ((TextView) numbers.getChildAt(0).findViewById(R.id.did_number)).getText().toString());
        tabs.findViewById(R.id.tabs_settings).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Gives any data source empty media info so Robolectric's media player accepts whatever
        // the settings screen may load.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        assertTrue(Robolectric.buildActivity(SettingsActivity.class, settings).setup().get().getWindow().getDecorView().isShown());
    }
}
