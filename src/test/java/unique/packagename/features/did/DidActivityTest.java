/*
 * Drives DidActivity for user "alice" against the DID offers held by a StubServer. The order
 * screen fills the country, period and area spinners. Ordering without credit ends in the
 * insufficient-funds dialog, and ordering after credit buys a number that appears in numbers_list
 * and swaps the visible sections. The edit menu's delete removes the number again. press waits for
 * the latest alert dialog to contain the given text, clicks one of its buttons and returns the
 * message, so each dialog step is confirmed before the next action.
 */
package unique.packagename.features.did;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;
import unique.packagename.R;
import unique.packagename.TestSupport;
import unique.packagename.widget.LinearListView;

/** The numbers screen as a new user: offers, order, no funds, a bought number, removal. */
@RunWith(RobolectricTestRunner.class)
public class DidActivityTest {

    private StubServer stub;
    private DidActivity activity;

    @Before
    public void setUp() throws Exception {
        stub = TestSupport.startStub();
        TestSupport.signIn("alice", "secret");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /** Waits for the latest alert dialog to say text, then presses its button. */
    private String press(final String text, int button) throws Exception {
        TestSupport.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing message into "null" instead of throwing, so polling
            // can go on until the right dialog shows.
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        return message;
    }

    @Test
    public void newUserSeesOffersNeedsFundsBuysAndRemovesANumber() throws Exception {
        activity = Robolectric.buildActivity(DidActivity.class).setup().get();
        final Spinner countries = (Spinner) view(R.id.country_spinner);
        final Spinner areas = (Spinner) view(R.id.area_spinner);
        final Spinner periods = (Spinner) view(R.id.period_spinner);
        // The spinners are filled asynchronously, so the counts are read only after the area
        // adapter is set and order is enabled.
        TestSupport.waitFor(() -> areas.getAdapter() != null && view(R.id.order).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.buy_section).getVisibility());
        assertEquals(View.GONE, view(R.id.numbers_section).getVisibility());
        assertEquals(3, countries.getCount());
        assertEquals("Germany", countries.getItemAtPosition(0));
        assertEquals("United States", countries.getItemAtPosition(2));
        assertEquals(2, periods.getCount());
        assertEquals(12, ((CountryOffer) periods.getItemAtPosition(1)).periodNumber);
        assertEquals(2, areas.getCount());
        assertEquals("Munich", ((AreaOffer) areas.getItemAtPosition(1)).areaName);

        view(R.id.order).performClick();
        String order = press("Germany", DialogInterface.BUTTON_POSITIVE);
        // The confirmation reflects the default selections: the first country (Germany), the first
        // period (1 month) and the first area (Berlin).
        assertTrue(order, order.contains("area Berlin, for 1 month(s) at $4.00"));
        // Confirming without credit leads to a second dialog. Pressing its button must leave the
        // server with no number for alice.
        press(activity.getString(R.string.did_insufficient_funds), DialogInterface.BUTTON_POSITIVE);
        assertTrue(stub.did.numbers("alice").isEmpty());

        stub.did.credit("alice", 5);
        view(R.id.order).performClick();
        press("Germany", DialogInterface.BUTTON_POSITIVE);
        final LinearListView list = (LinearListView) view(R.id.numbers_list);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        String number = stub.did.numbers("alice").get(0);
        // The bought number must start with the prefix the test expects for the default area.
        assertTrue(number.startsWith("+4930"));
        assertEquals(number, ((TextView) list.getChildAt(0).findViewById(R.id.did_number)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.numbers_section).getVisibility());
        assertEquals(View.GONE, view(R.id.buy_section).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.buy_new_section).getVisibility());

        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_did_edit).isVisible());
        // Edit mode reveals each row's delete control. The confirmation dialog for it must name
        // the number.
        shadowOf(activity).clickMenuItem(R.id.action_did_edit);
        list.getChildAt(0).findViewById(R.id.did_delete).performClick();
        press(number, DialogInterface.BUTTON_POSITIVE);
        // After removal the list empties and the buy section shows again.
        TestSupport.waitFor(() -> list.getChildCount() == 0 && view(R.id.buy_section).getVisibility() == View.VISIBLE);
        assertTrue(stub.did.numbers("alice").isEmpty());
    }

    @Test
    public void unreachableServerIsACommunicationError() throws Exception {
        stub.stop();
        activity = Robolectric.buildActivity(DidActivity.class).setup().get();
        // With the server down, opening the screen must end in the communication-error toast.
        TestSupport.waitFor(() -> activity.getString(R.string.did_communication_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
