/*
 * Starts Main for the signed-in user "bob", whose registration is not finished, and checks how it
 * gets a DID number from the StubServer. Without credit it shows the error text in text_loading
 * and buys nothing. With credit it buys a number, shows it in a toast and stores it as the display
 * name. A number the user already owns finishes registration directly. The helpers read these
 * values through VippieApplication's settings editor.
 */
package unique.packagename.features.did;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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

/** Main's automatic number for a signed-in user whose registration is not finished. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticNumberTest {

    private Application app;
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The account type's authenticator is added to the shadow AccountManager before signIn
        // runs.
        shadowOf(AccountManager.get(app)).addAuthenticator(app.getString(R.string.account_type));
        stub = TestSupport.startStub();
        TestSupport.signIn("bob", "secret");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static String setting(String key) {
        return VippieApplication.getSettings().getEditor().get(key).getValueString();
    }

    private static boolean registrationFinished() {
        return VippieApplication.getSettings().getEditor().get("settings_key_registration_finished").getValueBoolean();
    }

    @Test
    public void withoutFundsShowsTheErrorAndWithFundsBuysInTheLastCountry() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        final TextView loading = (TextView) main.findViewById(R.id.text_loading);
        final String error = app.getString(R.string.assign_automatically_did_number_error);
        TestSupport.waitFor(() -> error.equals(loading.getText().toString()));
        assertTrue(stub.did.numbers("bob").isEmpty());

        // Adds credit after the failed attempt. A fresh Main is then built, because the first one
        // has already settled on the error text.
        stub.did.credit("bob", 4.5);
        Robolectric.buildActivity(Main.class).setup();
        TestSupport.waitFor(() -> registrationFinished());
        String number = stub.did.numbers("bob").get(0);
        // The number must come from the last country offered, whose prefix this assertion expects.
        assertTrue(number, number.startsWith("+1212"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(number));
        assertEquals(number, setting("settings_key_display_name"));
    }

    @Test
    public void anOwnedNumberFinishesRegistrationAsTheDisplayName() throws Exception {
        stub.did.addNumber("bob", "+4989555000");
        Robolectric.buildActivity(Main.class).setup();
        TestSupport.waitFor(() -> registrationFinished());
        assertEquals("+4989555000", setting("settings_key_display_name"));
    }

    @Test
    public void noCountriesOrNoAreasShowTheError() throws Exception {
        // The credit is set so that the errors below can come only from the empty lists, not from
        // missing funds.
        stub.did.credit("bob", 5);
        final String error = app.getString(R.string.assign_automatically_did_number_error);
        for (String empty : new String[] { "offers", "areas" }) {
            // For each of "offers" and "areas", that one call of the did service answers "[]".
            // Either empty list must end in the error text. Each override is stopped before the
            // next one starts.
            HttpServer server = TestSupport.serve("/emcd/did/", stub.did, empty, () -> "[]");
            final TextView loading = (TextView) Robolectric.buildActivity(Main.class).setup().get().findViewById(R.id.text_loading);
            TestSupport.waitFor(() -> error.equals(loading.getText().toString()));
            server.stop(0);
        }
        assertTrue(stub.did.numbers("bob").isEmpty());
    }
}
