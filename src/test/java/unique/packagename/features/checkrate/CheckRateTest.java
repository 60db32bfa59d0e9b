/*
 * Checks two ICheckRateHandler implementations against rates that a StubServer holds for the
 * prefixes 48 and 1. Each handler gets the same listener registered twice, and a check must reach
 * that listener exactly once. Once the server is stopped, a check must still post work to the main
 * looper, but the listener must hear nothing. heard and heardNumbers collect what the listener
 * receives and are cleared before each check.
 */
package unique.packagename.features.checkrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServer;
import unique.packagename.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class CheckRateTest {

    private StubServer stub;
    private final List<RateInfo> heard = new ArrayList<>();
    private final List<String> heardNumbers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn("alice", "secret");
        stub = TestSupport.startStub();
        // Arguments are prefix, destination, call rate and SMS rate, as the assertions read them
        // back (Poland: call 0.02, SMS 0.05).
        stub.rates.setRate("48", "Poland", "0.02", "0.05");
        stub.rates.setRate("1", "USA", "0.01", "0.03");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void httpCheckRateTellsTheRateOfEachNumber() throws Exception {
        ICheckRateHandler handler = register(new HttpCheckRate());
        RateInfo info = check(handler, "48221234567");
        assertEquals("Poland", info.getDestination());
        assertEquals("0.02", info.getCallRate());
        info = check(handler, "15551234567");
        assertEquals("USA", info.getDestination());
        assertEquals("0.01", info.getCallRate());
        assertStoppedServerTellsNothing(handler);
    }

    @Test
    public void vippieHttpCheckRateTellsCallAndSmsRateOfEachNumber() throws Exception {
        ICheckRateHandler handler = register(new VippieHttpCheckRate());
        RateInfo info = check(handler, "48221234567");
        assertEquals("Poland", info.getDestination());
        assertEquals("0.02", info.getCallRate());
        assertEquals("0.05", info.getSmsRate());
        assertEquals("48221234567", info.getNumber());
        info = check(handler, "15551234567");
        assertEquals("USA", info.getDestination());
        assertEquals("0.01", info.getCallRate());
        assertEquals("0.03", info.getSmsRate());
        // The listener gets back the number passed to check, here the second one checked.
        assertEquals("15551234567", heardNumbers.get(0));
        assertStoppedServerTellsNothing(handler);
    }

    /** Registers the same listener twice. */
    private ICheckRateHandler register(ICheckRateHandler handler) {
        ICheckRateListener listener = new ICheckRateListener() {
            @Override
            public void onCheckRate(RateInfo info, String number) {
                heard.add(info);
                heardNumbers.add(number);
            }
        };
        // The second registration is a duplicate. check asserts a single callback, so a handler
        // that calls every registered copy fails that assertion.
        handler.registerListener(listener);
        handler.registerListener(listener);
        return handler;
    }

    /** What the listener hears for the number; it hears once. */
    private RateInfo check(ICheckRateHandler handler, String number) throws Exception {
        heard.clear();
        heardNumbers.clear();
        handler.check(RuntimeEnvironment.getApplication(), "en", number, number);
        // Replies arrive asynchronously, so this polls until the first callback before counting
        // them.
        TestSupport.waitFor(() -> !heard.isEmpty());
        assertEquals(1, heard.size());
        return heard.get(0);
    }

    private void assertStoppedServerTellsNothing(ICheckRateHandler handler) throws Exception {
        stub.stop();
        heard.clear();
        handler.check(RuntimeEnvironment.getApplication(), "en", "48221234567", "48221234567");
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Polls up to 500 times at 10 ms each, about five seconds, while the main looper is idle.
        // The loop stops as soon as the failed request posts something there.
        for (int i = 0; i < 500 && looper.isIdle(); i++) {
            Thread.sleep(10);
        }
        assertFalse("no reply reached the main thread", looper.isIdle());
        // Runs the posted work. The listener must still have heard nothing, so a failure produces
        // no callback.
        looper.idle();
        assertTrue(heard.isEmpty());
    }
}
