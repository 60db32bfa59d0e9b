/*
 * Runs the events sync end to end through EventsSyncService.startService against a StubServer.
 * Each test first seeds events, contacts or threads for the signed-in user "ann". It then checks
 * the local events and threads tables through the ContentResolver, and the sync flags the adapter
 * keeps as account user data. setUp starts the server and signs in before every test, and tearDown
 * stops the server and clears the foreground flag that two of the tests set. Every sync goes
 * through sync(), which returns only once the adapter has marked the run as no longer started.
 */
package unique.packagename.events.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;
import unique.packagename.TestSupport;
import unique.packagename.VippieApplication;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;

/** The events sync as EventsSyncService.startService runs it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class EventsSyncTest {

    private static final Uri EVENTS = EventsContract.DataColumns.CONTENT_URI;
    private static final Uri THREADS = ThreadsContract.DataColumns.CONTENT_URI;
    /**
     * Event type codes passed to addEvent and written to the type column; thread rows carry the
     * same code in th_type, as the first test checks.
     */
    private static final int CALL = 1;
    private static final int MESSAGE = 2;

    private Application app;
    private ContentResolver resolver;
    private AccountManager am;
    private StubServer stub;
    private Account account;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        am = AccountManager.get(app);
        stub = TestSupport.startStub();
        account = TestSupport.signIn("ann", "secret");
    }

    @After
    public void tearDown() {
        stub.stop();
        VippieApplication.updateApplicationForegroundInstant(false);
    }

    private void sync() throws Exception {
        // Clearing the flag first matters: a "false" left by an earlier run would satisfy waitFor
        // at once, before the new run had done anything.
        am.setUserData(account, EventsSyncAdapter.EVENTS_SYNC_STARTED, null);
        EventsSyncService.startService(app);
        TestSupport.waitFor(() -> "false".equals(am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_STARTED)));
    }

    /** The two columns of each row, by the first one. */
    private List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<>();
        // Rows are sorted by the first column so whole lists can be compared. Each column is read
        // as a string, so a NULL column shows up as "null", as in "7 null".
        Cursor c = resolver.query(uri, columns, null, null, columns[0]);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getString(1));
        }
        c.close();
        return rows;
    }

    private List<String> events() {
        return rows(EVENTS, "source_id", "number");
    }

    /**
     * Takes column and value pairs, two at a time; an odd count runs past the array end.
     */
    private void update(Uri uri, String where, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Every value is cast to Integer, so passing a String or a Long here throws
            // ClassCastException.
            values.put((String) columnsAndValues[i], (Integer) columnsAndValues[i + 1]);
        }
        resolver.update(uri, values, where, null);
    }

    @Test
    public void syncStoresEventsAndThreadsRunsTheCommandAndMarksTheMessageRead() throws Exception {
        stub.contacts.addContact("ann", "c1", "Bob");
        stub.contacts.addPhone("ann", "c1", "+48111", 2, "mobile", "bob", false, false);
        int message = stub.events.addEvent("ann", MESSAGE, 1, "+48111", "hello");
        int call = stub.events.addEvent("ann", CALL, 1, "+48222", null);
        // The test expects this event to be missing from both the stored events and the threads.
        // Instead it is expected to lead to batch operations on the contacts provider, which the
        // assertion on ContactsContract.AUTHORITY checks.
        stub.events.addEvent("ann", MESSAGE, 1, "+48900", "phones");

        sync();

        assertEquals(Arrays.asList(message + " +48111", call + " +48222"), events());
        assertEquals(Arrays.asList("+48111 " + MESSAGE, "+48222 " + CALL), rows(THREADS, "th_number", "th_type"));
        assertFalse(shadowOf(resolver).getContentProviderOperations(ContactsContract.AUTHORITY).isEmpty());
        // After the sync the server must hold state 2 for the incoming message; this is what the
        // test name calls marking it read.
        assertEquals(2, stub.events.event("ann", message).state);
        assertEquals("true", am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FINISHED));
        assertEquals("false", am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FAILED));
    }

    @Test
    public void laterSyncsGet304OrOnlyWhatChanged() throws Exception {
        stub.events.addEvent("ann", MESSAGE, 1, "+48111", "hello");
        sync();
        // The local rows are wiped so that the next sync shows what the server sends when nothing
        // has changed.
        resolver.delete(EVENTS, null, null);

        sync();
        // Nothing is restored and the failed flag stays "false", so an unchanged reply counts as
        // success rather than an error.
        assertEquals(0, events().size());
        assertEquals("false", am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FAILED));

        int later = stub.events.addEvent("ann", MESSAGE, 1, "+48222", "later");
        // Only the +48111 thread's archive flag changes on the server, with no new event on that
        // thread. The sync must still carry the flag down, giving th_archived 1 there and 0 on the
        // new +48222 thread.
        stub.events.archive("ann", "+48111", MESSAGE, true);
        sync();
        assertEquals(Arrays.asList(later + " +48222"), events());
        assertEquals(Arrays.asList("+48111 1", "+48222 0"), rows(THREADS, "th_number", "th_archived"));
    }

    @Test
    public void localChangesAreUploadedAndUnsentEventsMatchedOrDropped() throws Exception {
        int deleted = stub.events.addEvent("ann", MESSAGE, 1, "+48111", "one");
        int starred = stub.events.addEvent("ann", MESSAGE, 1, "+48222", "two");
        sync();
        // Local edits: a deletion, followed and liked flags raised with sync=1, and a thread
        // archived with th_sync=1. Each of these must reach the server on the next sync.
        update(EVENTS, "source_id=" + deleted, "deleted", 1);
        update(EVENTS, "source_id=" + starred, "followed", 1, "liked", 1, "sync", 1);
        update(THREADS, "th_number='+48222'", "th_archived", 1, "th_sync", 1);
        // sent here, then known to the server; and a call the server never reported
        ContentValues sent = new ContentValues();
        sent.put("type", MESSAGE);
        // direction 2 matches the direction the server copy is created with below, so the two can
        // be paired.
        sent.put("direction", 2);
        sent.put("number", "+48333");
        sent.put("data1", "hi");
        resolver.insert(EVENTS, sent);
        ContentValues call = new ContentValues();
        call.put("type", CALL);
        call.put("number", "+48444");
        resolver.insert(EVENTS, call);
        // The server now holds an outgoing message with the same number and text as the local
        // unsent row. The sync must pair them, giving the local row this source_id. The local call
        // to +48444 has no server counterpart and is expected to vanish.
        int known = stub.events.addEvent("ann", MESSAGE, 2, "+48333", "hi");

        sync();

        assertTrue(stub.events.event("ann", deleted).deleted);
        assertTrue(stub.events.event("ann", starred).liked);
        assertTrue(stub.events.thread("ann", "+48222", MESSAGE).archived);
        assertEquals(Arrays.asList(starred + " +48222", known + " +48333"), events());
        // Only the first row, the starred event's, is checked. Its sync flag must be back to 0
        // once the upload is done.
        assertEquals(Arrays.asList(starred + " 0"), rows(EVENTS, "source_id", "sync").subList(0, 1));
        // In th_number order the second thread is expected to be +48222, and its th_sync must be
        // reset to 0.
        assertEquals(Arrays.asList("+48222 0"), rows(THREADS, "th_number", "th_sync").subList(1, 2));
    }

    @Test
    public void manyEventsArriveInPagesOf500() throws Exception {
        // 600 events exceed one page of 500, so all of them arrive only if the sync fetches a
        // second page for the last 100. All 600 share one number and type, so they make one
        // thread.
        for (int i = 0; i < 600; i++) {
            stub.events.addEvent("ann", MESSAGE, 1, "+48111", "m" + i);
        }

        sync();

        assertEquals(600, events().size());
        assertEquals(1, rows(THREADS, "th_number", "th_type").size());
    }

    @Test
    public void stoppedServerFailsTheSyncAndKeepsLocalChanges() throws Exception {
        VippieApplication.updateApplicationForegroundInstant(true);
        ContentValues deleted = new ContentValues();
        // A local deletion still waiting to be uploaded. Since the sync fails, this row must
        // survive untouched, with its number still NULL.
        deleted.put("source_id", 7);
        deleted.put("deleted", 1);
        resolver.insert(EVENTS, deleted);
        // The server is stopped before syncing, so every request fails. The run must still end
        // with FINISHED "true" and FAILED "true".
        stub.stop();

        sync();

        assertEquals("true", am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FINISHED));
        assertEquals("true", am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FAILED));
        assertEquals(Arrays.asList("7 null"), events());
    }

    @Test
    public void aReplyWithoutACountFailsTheSync() throws Exception {
        VippieApplication.updateApplicationForegroundInstant(true);
        // The events "list" call is answered with "{}", which has no count field. The sync must
        // fail, and the first-time-finished flag must stay unset, so a failed first sync is not
        // recorded as done.
        HttpServer server = TestSupport.serve("/emcd/events/", stub.events, "list", () -> "{}");

        sync();
        server.stop(0);

        assertEquals("true", am.getUserData(account, EventsSyncAdapter.EVENTS_SYNC_FAILED));
        assertNull(am.getUserData(account, EventsSyncAdapter.EVENTS_FIRST_TIME_SYNC_FINISHED));
    }
}
