/*
 * Runs Main's first start for a signed-in, registered user with contacts permissions granted, and
 * checks the contacts sync it starts. The success case replays the batch of provider operations
 * the sync wrote and compares each row with the stub's contacts. It then checks the finished flag,
 * the ok broadcast, the events-sync flag and the main-screen start. The failure case stops the
 * stub first and runs the adapter's download itself, expecting one I/O error and none of those
 * effects.
 */
package unique.packagename.contacts.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;
import unique.packagename.Main;
import unique.packagename.R;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.tabs.TabsFragmentActivity;

/** The first contacts sync of Main's start: the list written to the contacts provider, or a failed download. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncAdapterTest {

    private Application app;
    private StubServer stub;
    private Account account;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted so the sync can read and write the contacts provider past Robolectric's
        // permission checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        stub = TestSupport.startStub();
        account = TestSupport.signIn("alice", "secret");
        VippieApplication.getSettings().getEditor().setSetting("settings_key_registration_finished", true).commit();
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Scans every broadcast sent so far for the contacts-sync extra equal to "ok"; broadcasts with
     * another value or no extra do not count.
     */
    private boolean okSent() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("ok".equals(intent.getStringExtra(ContactsSyncAdapter.CONTACTS_SYNC_ACTION))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstStartWritesTheListAsRawContactsThenOpensTheMainScreen() throws Exception {
        stub.contacts.addContact("alice", "c1", "Ann");
        // Ann's and Bob's phones differ in type and in the sixth argument, "ann" against null, and
        // the expected rows below differ with them.
        stub.contacts.addPhone("alice", "c1", "+48111", 2, "mobile", "ann", false, false);
        stub.contacts.addContact("alice", "c2", "Bob");
        stub.contacts.addPhone("alice", "c2", "+48222", 1, "home", null, false, false);

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Read after the main screen was started: the splash still shows the loading-contacts
        // message.
        assertEquals(app.getString(R.string.msg_loading_contact), ((TextView) main.findViewById(R.id.text_loading)).getText().toString());

        // One batch; each row read with raw_contact_id back references resolved to the raw insert's index.
        List<ContentProviderOperation> ops = shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        // Operation i gets a fake result whose URI ends in id i, so a back reference to operation
        // k resolves to k and each data row shows its raw insert's index.
        ContentProviderResult[] applied = new ContentProviderResult[ops.size()];
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ops.size(); i++) {
            applied[i] = new ContentProviderResult(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, i));
            // Only results before i are offered, as in a batch applied in order, where a row may
            // refer back but never forward.
            ContentValues v = ops.get(i).resolveValueBackReferences(applied, i);
            String mime = v.getAsString("mimetype");
            // A row without a mimetype is a raw contact insert and prints sourceid and account. A
            // data row prints its raw contact id, the mimetype after its last slash and data1,
            // e.g. ".../phone_v2" gives phone_v2.
            rows.add(mime == null ? "raw " + v.getAsString("sourceid") + " " + v.getAsString("account_name")
                    : v.getAsLong("raw_contact_id") + " " + mime.substring(mime.lastIndexOf('/') + 1) + " " + v.getAsString("data1"));
        }
        // Ann's raw insert is operation 0 followed by six data rows, so Bob's raw insert is
        // operation 7 and his rows carry 7.
        assertEquals(Arrays.asList("raw c1 alice", "0 name Ann", "0 phone_v2 +48111",
                "0 vnd.ringo.rcs.com.phone ann", "0 vnd.ringo.rcs.com.video ann", "0 vnd.ringo.rcs.com.message ann", "0 im +48111",
                "raw c2 alice", "7 name Bob", "7 phone_v2 +48222",
                "7 vnd.ringo.rcs.com.phone.out +48222", "7 vnd.ringo.rcs.com.message.out +48222"), rows);

        // Success leaves the finished flag set, sends the ok broadcast, sets the events-sync flag
        // by its literal key, starts the main screen and finishes Main.
        assertEquals("true", AccountManager.get(app).getUserData(account, ContactsSyncAdapter.CONTACTS_FINISHED_SYNC));
        assertTrue(okSent());
        assertEquals("true", AccountManager.get(app).getUserData(account, "ringo.rcs.com.EVENTS_SYNC_CUSTOM"));
        assertEquals(TabsFragmentActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void failedDownloadSendsNoOkAndMainStaysOnTheSplash() throws Exception {
        // Stopped before Main starts, so the download cannot reach the server.
        stub.stop();
        final Main main = Robolectric.buildActivity(Main.class).setup().get();
        final TextView loading = main.findViewById(R.id.text_loading);
        // Main still reaches the loading-contacts text; only the download is expected to fail.
        TestSupport.waitFor(() -> app.getString(R.string.msg_loading_contact).equals(loading.getText().toString()));

        // The same download as Main's sync thread, run here to its end.
        SyncResult result = new SyncResult();
        // Run on the test thread, the sync fills result directly; a single I/O exception is what
        // the failed download must leave.
        new ContactsSyncAdapter(app, true).onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, result);
        assertEquals(1, result.stats.numIoExceptions);

        // Runs the posted main-thread tasks so anything the failed sync posted has run before its
        // absent effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(okSent());
        assertNull(AccountManager.get(app).getUserData(account, ContactsSyncAdapter.CONTACTS_FINISHED_SYNC));
        // No batch reached the contacts provider.
        assertTrue(shadowOf(app.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Main stays open on the splash.
        assertFalse(main.isFinishing());
    }
}
