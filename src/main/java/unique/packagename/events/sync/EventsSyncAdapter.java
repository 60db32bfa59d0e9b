/*
 * Runs a two-way sync between local event and thread records and a server, for one account.
 * onPerformSync first collects locally changed events and threads into an EventsIdCollector and
 * uploads them; on success it deletes or clears the sync flags of those rows. It then downloads
 * events changed since the stored Last-Modified date, in pages when there are many, and merges
 * them into the provider. If the server reports a newer thread date, it downloads threads as well.
 * Progress and outcome are recorded as string flags in the account's user data and announced by
 * broadcasts.
 */
package unique.packagename.events.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.command.CommandProvider;
import unique.packagename.command.ICommand;
import unique.packagename.events.EventsContract;
import unique.packagename.events.ThreadsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.factory.EventFactoryProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.events.processor.EventProcessorProvider;
import unique.packagename.events.processor.IEventProcessor;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class EventsSyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String EVENTS_SYNC_ACTION = "ringo.rcs.com.EVENTS_SYNC";
    public static final String EVENTS_SYNC_FINISHED = "ringo.rcs.com.EVENTS_SYNC_FINISHED";
    public static final String EVENTS_SYNC_CUSTOM = "ringo.rcs.com.EVENTS_SYNC_CUSTOM";
    public static final String EVENTS_FIRST_TIME_SYNC_FINISHED = "ringo.rcs.com.EVENTS_FIRST_TIME_SYNC_FINISHED";
    public static final String EVENTS_SYNC_STARTED = "ringo.rcs.com.EVENTS_SYNC_STARTED";
    public static final String EVENTS_SYNC_FAILED = "ringo.rcs.com.EVENTS_SYNC_FAILED";
    public static final String EVENTS_SYNC_LAST_DATE = "ringo.rcs.com.EVENTS_SYNC_LAST_DATE";
    private static final String TAG = "EventsSyncAdapter";
    /**
     * Account user-data key holding the server's Last-Modified header from the last fully
     * successful event download; it is sent back as the starting date of the next download.
     */
    static final String SYNC_LAST_DATE = "event_sync_last_date";
    /**
     * Account user-data key holding the thread modification date that was last applied, compared
     * against the X-Threads-Last-Modified header to decide whether threads must be fetched.
     */
    private static final String SYNC_THREAD_LAST_DATE = "event_sync_thread_last_date";
    /**
     * Page size for event downloads; a first response reporting at least this many events switches
     * downloadEvents into paged mode.
     */
    private static final int EVENTS_PER_REQUEST = 500;
    /**
     * Number of consecutive failed page requests after which paging gives up; any successful page
     * resets the count.
     */
    private static final int FAIL_RETRY_CONNECTION_COUNT = 3;


    public EventsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public EventsSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        AccountManager accountManager = AccountManager.get(getContext());
        // With a null account nothing runs: no broadcast is sent and no flags change.
        if (account != null) {
            Intent intent = new Intent(EVENTS_SYNC_ACTION);
            intent.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_STARTED);
            getContext().sendBroadcast(intent);

            // Set to "true" here and back to "false" only after the finished broadcast, so the
            // flag covers the whole upload and download.
            accountManager.setUserData(account, EVENTS_SYNC_STARTED, "true");

            EventsIdCollector toUpload = new EventsIdCollector();
            collectEventsToUpload(toUpload);
            collectThreadsToUpload(toUpload);
            // Upload runs before download so that local changes reach the server first. An upload
            // failure is not recorded in syncResult; the rows keep their sync flags and are
            // collected again on the next sync.
            if (!toUpload.isEmpty()) {
                uploadEventsAndThreads(toUpload);
            }

            String lastModifiedDate = downloadEvents(account, syncResult);
            // The thread date is null when the event download was not OK or the header was
            // missing, and in that case threads are skipped.
            if (!TextUtils.isEmpty(lastModifiedDate)) {
                downloadThreadsIfNeeded(account, lastModifiedDate);
            }

            if (!syncResult.hasError()) {
                // The first-time flag is written only once, after the first sync without errors.
                // Until then downloadEvents passes isFirstTime=true to the download action.
                if (TextUtils.isEmpty(accountManager.getUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED))) {
                    accountManager.setUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED, "true");
                }

                accountManager.setUserData(account, EVENTS_SYNC_FINISHED, "true");
                accountManager.setUserData(account, EVENTS_SYNC_FAILED, "false");
            } else {
                accountManager.setUserData(account, EVENTS_SYNC_FINISHED, "true");
                accountManager.setUserData(account, EVENTS_SYNC_FAILED, "true");
            }
            Intent intentCreated = new Intent(EVENTS_SYNC_ACTION);
            intentCreated.putExtra(EVENTS_SYNC_ACTION, EVENTS_SYNC_FINISHED);
            getContext().sendBroadcast(intentCreated);
            accountManager.setUserData(account, EVENTS_SYNC_STARTED, "false");
        }
    }

    /**
     * Fills the collector from local event rows. Deleted rows go to idsToDelete. Followed rows go
     * to the starred or unstarred list, depending on the liked column.
     */
    private void collectEventsToUpload(EventsIdCollector results) {
        // SQL gives AND priority over OR, so rows with deleted>=1 match whatever their source_id
        // is. Other rows need source_id>=0 and sync>=1.
        Cursor c = getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "source_id >=0 AND sync>=1 OR deleted>=1", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                long sourceId = c.getLong(1);
                int deleted = c.getInt(20);
                if (deleted > 0) {
                    results.idsToDelete.add(sourceId);
                } else {
                    //handle followed events
                    int isFollowed = c.getInt(15);
                    if (isFollowed > 0) {
                        int isLiked = c.getInt(19);
                        if (isLiked > 0) {
                            results.idsToStarred.add(sourceId);
                        } else {
                            results.idsToUnStarred.add(sourceId);
                        }
                    }
                }
            }
            c.close();
        }
    }

    /**
     * Adds one Item per thread row marked with th_sync>=1. The Item carries the archive action and
     * the thread number, which markThreadsAsSynced later uses to clear the flag.
     */
    private void collectThreadsToUpload(EventsIdCollector results) {
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, "th_sync>=1", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int isArchived = cursor.getInt(4);
                // 1 = archive, 2 = unarchive
                results.thItems.add(new EventsIdCollector.Item(cursor.getInt(2), isArchived > 0 ? 1 : 2, cursor.getString(1)));
            }
            cursor.close();
        }
    }

    private void uploadEventsAndThreads(EventsIdCollector toUpload) {
        EventsUploadHttpAction action = new EventsUploadHttpAction(toUpload);
        // Local rows are changed only when the server answers OK; on any other status nothing is
        // deleted or marked, so every change is retried on the next sync.
        if (HttpRequestTask.execute(getContext(), action).getStatus() == HttpActionResponse.Status.OK) {
            if (!toUpload.idsToDelete.isEmpty()) {
                deleteEvents(toUpload.idsToDelete);
            }
            List<Long> idsToUpdate = toUpload.getMarkAsSyncedEvents();
            if (!idsToUpdate.isEmpty()) {
                markEventsAsSynced(idsToUpdate);
            }


            List<String> numbers = toUpload.getMarkAsSyncedThreads();
            if (!numbers.isEmpty()) {
                markThreadsAsSynced(numbers);
            }
        }
    }

    private void deleteEvents(List<Long> idsToDelete) {
        // Source ids are numbers and are joined straight into the IN list. For example, [12, 40]
        // gives "source_id in (12,40)".
        getContext().getContentResolver().delete(EventsContract.DataColumns.CONTENT_URI, "source_id in (" + TextUtils.join(",", idsToDelete) + ")", null);
    }

    private void markEventsAsSynced(List<Long> idsToUpdate) {
        ContentValues cv = new ContentValues();
        cv.put("sync", 0);
        getContext().getContentResolver().update(EventsContract.DataColumns.CONTENT_URI, cv, "source_id in (" + TextUtils.join(",", idsToUpdate) + ")",
                null);
    }

    private void markThreadsAsSynced(List<String> numbers) {
        ContentValues cv = new ContentValues();
        cv.put("th_sync", 0);
        List<String> quoted = new ArrayList<>();
        for (String number : numbers) {
            // Thread numbers are strings, so each one is quoted with sqlEscapeString before being
            // joined into the IN list.
            quoted.add(DatabaseUtils.sqlEscapeString(String.valueOf(number)));
        }
        getContext().getContentResolver().update(ThreadsContract.DataColumns.CONTENT_URI, cv,
                "th_number in (" + TextUtils.join(",", quoted) + ")", null);
    }

    /**
     * Downloads events changed since the stored date and merges them into the provider. It returns
     * the server's X-Threads-Last-Modified header, or null if there was none. The stored date,
     * command handling, read marking and cleanup happen only when no error occurred, so a failed
     * download is repeated from the same date.
     */
    private String downloadEvents(Account account, SyncResult syncResult) {
        AccountManager accountManager = AccountManager.get(getContext());
        String lastModDate = accountManager.getUserData(account, SYNC_LAST_DATE);
        String newLastModDate = lastModDate;
        String isFirstTimeFinished = accountManager.getUserData(account, EVENTS_FIRST_TIME_SYNC_FINISHED);
        boolean isFirstTime = !"true".equals(isFirstTimeFinished);
        EventsDownloadHttpAction action = new EventsDownloadHttpAction(getContext(), isFirstTime);
        int start = 0;
        int end = EVENTS_PER_REQUEST;
        // The first request asks for range 0–500. Its first result also reports the total count,
        // which decides whether paging is needed.
        action.setRange(start, end);
        if (!TextUtils.isEmpty(lastModDate)) {
            action.setLastModDate(lastModDate);
        }
        HttpActionResponse response = HttpRequestTask.execute(getContext(), action);
        boolean error = false;
        List<EventData> commandsToProcess = new ArrayList<>();
        List<EventData> eventsToMarkAsRead = new ArrayList<>();
        String lastModifiedThreads = null;
        if (response.getStatus() == HttpActionResponse.Status.OK) {
            Map<String, String> headers = response.getHeaders();
            if (headers != null) {
                newLastModDate = headers.get("Last-Modified");
                lastModifiedThreads = headers.get("X-Threads-Last-Modified");
            }

            int eventsCount = parseEventCount(response.getResults());
            Log.e("TESTY", "evencount " + eventsCount);
            // in case of error - exit when the application is in the background
            if (eventsCount == -1) {
                if (!VippieApplication.isApplicationInForeground() && !VippieApplication.isApplicationOnScreen()) {
                    System.exit(0);
                }
                syncResult.stats.numIoExceptions++;
                return lastModifiedThreads;
            }

            // Paged mode ignores the events in the first response and fetches every range again.
            // Example with count 1234: the pages are 734–1234, then 234–734, then 0–234, and the
            // loop stops when eventsCount reaches 0. With exactly 500 the loop makes a single
            // 0–500 request.
            if (eventsCount >= EVENTS_PER_REQUEST) {
                // pages are requested from the end of the range backwards, each one retried up to FAIL_RETRY_CONNECTION_COUNT times
                int failures = 0;
                while (eventsCount > 0 && failures < FAIL_RETRY_CONNECTION_COUNT) {
                    end = eventsCount;
                    start = Math.max(0, eventsCount - EVENTS_PER_REQUEST);
                    action.setRange(start, end);
                    HttpActionResponse actionResponse = HttpRequestTask.execute(getContext(), action);
                    if (actionResponse.getStatus() == HttpActionResponse.Status.OK) {
                        EventDataMap onPageData = (EventDataMap) actionResponse.getObj();
                        commandsToProcess.addAll(collectCommandsToProcess(onPageData));
                        eventsToMarkAsRead.addAll(collectEventsToMarkAsRead(onPageData));
                        // Each page is merged into the provider right away. If a later page fails
                        // three times, the pages already merged stay written, but the stored date
                        // is not advanced.
                        processEvents(onPageData);
                        eventsCount = start;
                        failures = 0;
                    } else {
                        failures++;
                    }
                }
                // Error is set only when three requests in a row failed. Consecutive failures for
                // the same page all retry that page, because eventsCount only moves on success.
                error = failures >= FAIL_RETRY_CONNECTION_COUNT;
            } else {
                EventDataMap onPageData = (EventDataMap) response.getObj();
                commandsToProcess.addAll(collectCommandsToProcess(onPageData));
                eventsToMarkAsRead.addAll(collectEventsToMarkAsRead(onPageData));
                processEvents(onPageData);
            }
        } else if (response.getStatusCode() != 304) {
            error = true;
        }

        if (!error) {
            if (!TextUtils.isEmpty(newLastModDate)) {
                accountManager.setUserData(account, SYNC_LAST_DATE, newLastModDate);
            }
            processCommands(commandsToProcess);
            processServerEvents(eventsToMarkAsRead);
            // Runs only after a download without error. It deletes event rows with source_id -1
            // and type 1.
            removeUnsyncedEvents();
        } else {
            syncResult.stats.numIoExceptions++;
        }
        return lastModifiedThreads;
    }

    /**
     * Pulls command events out of a page, in ascending source-id order through a TreeMap copy.
     * Each command is deleted from the page map, so processEvents does not store it as an ordinary
     * event.
     */
    private List<EventData> collectCommandsToProcess(EventDataMap onPageData) {
        TreeMap<Integer, EventData> sorted = new TreeMap<>(onPageData.getSourceIdMap());
        List<EventData> commands = new ArrayList<>();
        for (EventData data : sorted.values()) {
            if (data.isCommand()) {
                commands.add(data);
                onPageData.delete(data);
            }
        }
        return commands;
    }

    private List<EventData> collectEventsToMarkAsRead(EventDataMap onPageData) {
        List<EventData> toMark = new ArrayList<>();
        for (EventData data : onPageData.getSourceIdMap().values()) {
            // Selects incoming events that have no conf id and are still new. Their source ids are
            // later sent to the server in a setRead request.
            if (TextUtils.isEmpty(data.getConfId()) && data.isIncoming() && data.isNew()) {
                toMark.add(data);
            }
        }
        return toMark;
    }

    /**
     * The first result string holds the total event count; a missing array, an empty array or a
     * non-numeric value all give -1.
     */
    private int parseEventCount(String[] results) {
        if (results != null && results.length > 0) {
            String count = results[0];
            try {
                return Integer.parseInt(count);
            } catch (NumberFormatException ex) {
                Log.w(TAG, "Cannot parse range count", ex);
            }
        }
        return -1;
    }

    /**
     * Returns the second result string, or an empty string when there are fewer than two results.
     */
    private String parseLastModDate(String[] results) {
        if (results != null && results.length > 1) {
            return results[1];
        }
        return "";
    }


    /**
     * Merges one page into the provider in three passes. Server events are matched to local rows
     * by source id, then through the factory's findMatched, and any left over are inserted.
     * Matched rows are updated with the server data and written together with the inserts in one
     * batch. Threads of the inserted events are then inserted or updated in a second batch. Batch
     * failures are only logged and do not reach syncResult.
     */
    private void processEvents(EventDataMap dataMap) {
        TreeMap<Integer, EventData> sorted = new TreeMap<>(dataMap.getSourceIdMap());
        if (sorted.isEmpty()) {
            return;
        }

        // Every registered processor sees the page map before any local row is read or written.
        List<IEventProcessor> processors = EventProcessorProvider.getProcessorList();
        for (IEventProcessor processor : processors) {
            processor.process(getContext(), dataMap);
        }

        Set<Integer> keys = sorted.keySet();
        Cursor cursor = getContext().getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, "source_id IN (" + TextUtils.join(",", keys) + ")", null, null);
        List<EventData> toUpdate = new ArrayList<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(6);
                int subtype = cursor.getInt(7);
                // The factory is chosen by the type and subtype of the row. Rows with no factory
                // are skipped and their server events stay in sorted, so they can still be matched
                // or inserted later.
                IEventFactory factory = EventFactoryProvider.getFactoryByType(type, subtype);
                if (factory != null) {
                    EventData local = factory.newData(cursor);
                    EventData server = sorted.get(local.getSourceId());
                    if (server != null) {
                        local.updateSync(server);
                        toUpdate.add(local);
                        // Removing the entry marks the server event as handled; only entries still
                        // in sorted go on to findMatched and insertion.
                        sorted.remove(local.getSourceId());
                    } else {
                        Log.e(TAG, "Cannot handle this event!! Fix me event for sourceId:" + local.getSourceId() + " event:" + local);
                    }
                }
            }
            cursor.close();
        }

        Iterator<EventData> iterator = sorted.values().iterator();
        while (iterator.hasNext()) {
            EventData ev = iterator.next();
            IEventFactory factory = EventFactoryProvider.getFactoryByType(ev.getType(), ev.getSubtype());
            if (factory != null) {
                List<EventData> matched = factory.findMatched(getContext().getContentResolver(), ev);
                if (matched != null && !matched.isEmpty()) {
                    // Every matched local row is updated from the same server event, so several
                    // matches all receive the same sync data.
                    if (matched.size() > 1) {
                        Log.e(TAG, "found " + matched.size() + " events matched to " + ev + ". Please report this and fixme me!!");
                    }
                    for (EventData local : matched) {
                        local.updateSync(ev);
                        toUpdate.add(local);
                    }
                    iterator.remove();
                }
            }
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (EventData ev : toUpdate) {
            ops.add(ev.getContentProviderOperation());
        }


        Map<String, ThreadData> threads = new HashMap<>();
        // Events that are still unmatched are new locally. Deleted ones are dropped, and the
        // others are inserted.
        for (EventData ev : sorted.values()) {
            if (!ev.isDeleted()) {
                ThreadData thread = ev.getThread();
                if (thread != null) {
                    // Threads are keyed by number plus ":" plus type, so several new events in the
                    // same conversation yield one thread. A later event with the same key replaces
                    // the earlier entry with a thread taken from that later event.
                    if (threads.containsKey(ev.getNumber() + ":" + ev.getType())) {
                        ThreadData th = threads.get(ev.getNumber() + ":" + ev.getType());
                        if (TextUtils.isEmpty(th.getName())) {
                            threads.put(ev.getNumber() + ":" + ev.getType(), thread);
                        } else {
                            threads.put(ev.getNumber() + ":" + ev.getType(), ev.getThread());
                        }
                    } else {
                        threads.put(ev.getNumber() + ":" + ev.getType(), thread);
                    }
                }
                ops.add(ev.getContentProviderOperation());
            }
        }

        try {
            getContext().getContentResolver().applyBatch("ringo.rcs.com.db.provider", ops);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }

        ops.clear();
        // The thread lookup runs after the event batch has been applied, against the provider's
        // current rows.
        for (ThreadData thread : threads.values()) {
            ThreadData localThread = findMatchedThread(thread.getNumber(), thread.getType());
            if (localThread == null) {
                ops.add(thread.getInsertOperation());
            } else if (!localThread.equals(thread)) {
                // Threads that allow INSERT_OR_UPDATE overwrite a differing local thread. Other
                // threads only fill in a name when the local thread has none, so an existing local
                // name is never replaced.
                if (ThreadData.Operation.INSERT_OR_UPDATE.equals(thread.getAllowedOperation())) {
                    thread.setId(localThread.getId());
                    ops.add(thread.getUpdateOperation());
                } else if (TextUtils.isEmpty(localThread.getName()) && !TextUtils.isEmpty(thread.getName())) {
                    thread.setId(localThread.getId());
                    ops.add(thread.getUpdateOperation());
                }
            }
        }

        try {
            getContext().getContentResolver().applyBatch("ringo.rcs.com.db.provider", ops);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }

    }

    /**
     * Returns a thread built from the first row with this number and type, or null when no such
     * row exists or the query returns no cursor.
     */
    private ThreadData findMatchedThread(String number, int type) {
        Cursor c = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION,
                "th_number=? AND th_type=?",
                new String[]{number, Integer.toString(type)}, null);
        ThreadData threadData = null;
        if (c != null) {
            if (c.moveToFirst()) {
                threadData = new ThreadData(c);
            }
            c.close();
        }
        return threadData;
    }

    private void removeUnsyncedEvents() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(EventsContract.DataColumns.CONTENT_URI);
        builder.withSelection("source_id is -1 AND type = 1", null);
        operations.add(builder.build());
        try {
            getContext().getContentResolver().applyBatch("ringo.rcs.com.db.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, "Cannot apply batch changes for ", e);
        }
    }

    private void downloadThreadsIfNeeded(Account account, @NonNull String lastModDate) {
        AccountManager accountManager = AccountManager.get(getContext());
        String currentDate = accountManager.getUserData(account, SYNC_THREAD_LAST_DATE);
        // The server date is compared with the stored one, and a null stored date always differs.
        // The request sends the stored date, so the server returns threads changed since the last
        // applied update.
        if (!lastModDate.equals(currentDate)) {
            ThreadsDownloadHttpAction action = new ThreadsDownloadHttpAction(currentDate);
            HttpActionResponse response = HttpRequestTask.execute(getContext(), action);
            if (response.getStatus() == HttpActionResponse.Status.OK) {
                Map<String, ThreadData> threads = (Map<String, ThreadData>) response.getObj();
                if (threads != null && !threads.isEmpty()) {
                    processThreads(threads);
                }
                // The new date is stored only after an OK response, even when the map is empty. A
                // failed request leaves the old date, so threads are fetched again on the next
                // sync.
                accountManager.setUserData(account, SYNC_THREAD_LAST_DATE, lastModDate);
            }
        }
    }

    /**
     * Updates only threads that already exist locally. A server thread is applied when its number
     * and type match a local row and ThreadToUpdateComparator reports a different archive state;
     * threads not present locally are not inserted here.
     */
    private void processThreads(Map<String, ThreadData> serverThreads) {
        List<String> quoted = new ArrayList<>();
        for (String number : serverThreads.keySet()) {
            quoted.add(DatabaseUtils.sqlEscapeString(String.valueOf(number)));
        }
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.DataColumns.CONTENT_URI, ThreadsContract.DataColumns.PROJECTION, "th_number in (" + TextUtils.join(",", quoted) + ")", null, null);
        if (cursor != null) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            ThreadToUpdateComparator comparator = new ThreadToUpdateComparator();
            while (cursor.moveToNext()) {
                ThreadData local = new ThreadData(cursor);
                ThreadData server = serverThreads.get(local.getNumber());
                if (server != null && server.getType() == local.getType() && comparator.compare(local, server) != 0) {
                    local.updateTo(server);
                    ops.add(local.getInsertOrUpdateOperation());
                }
            }
            cursor.close();
            if (!ops.isEmpty()) {
                try {
                    getContext().getContentResolver().applyBatch("ringo.rcs.com.db.provider", ops);
                } catch (RemoteException | OperationApplicationException e) {
                    Log.e(TAG, "Cannot apply batch changes for ", e);
                }
            }
        }
    }

    private void processCommands(List<EventData> events) {
        Map<String, EventData> commands = new TreeMap<>();
        for (EventData ev : events) {
            String body = ev.getData("data1");
            // Bodies containing "phones" are handled right away, in download order. Block and
            // unblock commands are first collected by the number they name, so only the last one
            // received for each number runs.
            if (body.contains("phones")) {
                processCommand(ev);
            } else if (body.contains("blocked") || body.contains("unblocked")) {
                try {
                    int index = body.indexOf(":");
                    // The JSON starts after the first ':'. When indexOf finds none it returns -1,
                    // and the whole body is parsed instead.
                    String command = body.substring(index + 1);
                    JSONObject root = new JSONObject(command);
                    String key = null;
                    if (root.has("blocked")) {
                        key = root.getString("blocked");
                    }
                    if (root.has("unblocked")) {
                        // When both keys are present, the "unblocked" value wins because it is
                        // read second.
                        key = root.getString("unblocked");
                    }
                    commands.put(key, ev);
                } catch (JSONException e) {
                    Log.e(TAG, "Error during processing command", e);
                }
            }
        }

        // TreeMap iteration runs the remaining block and unblock commands in ascending order of
        // their key, not in the order they were received.
        for (EventData command : commands.values()) {
            processCommand(command);
        }
    }

    private void processCommand(EventData ev) {
        // When no handler is registered for EVENT_COMMAND, the command is dropped without any log.
        ICommand iCommand = CommandProvider.getCommand(CommandProvider.EVENT_COMMAND);
        if (iCommand!=null){
            iCommand.processCommand(getContext(), ev.getNumber(), ev.getData("data1"));
        }
    }

    private void processServerEvents(List<EventData> eventsToMarkAsRead) {
        if (!eventsToMarkAsRead.isEmpty()) {
            try {
                List<Integer> ids = new ArrayList<>();
                for (EventData ev : eventsToMarkAsRead) {
                    ids.add(ev.getSourceId());
                }

                JSONObject data = new JSONObject();
                // The ids are joined into a JSON array literal; for example, source ids 5 and 9
                // give {"id":[5,9]}.
                JSONArray array = new JSONArray("[" + TextUtils.join(",", ids) + "]");
                data.put("id", array);

                EventsHttpAction action = new EventsHttpAction("setRead", data);
                HttpActionResponse response = HttpRequestTask.execute(getContext(), action);
                // STATE_READ is set only on these in-memory objects; nothing is written to the
                // provider here.
                if (response.getStatus() == HttpActionResponse.Status.OK) {
                    for (EventData ev : eventsToMarkAsRead) {
                        ev.setState(EventData.STATE_READ);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Treats two threads as equal when their archive flags match and returns 1 otherwise.
     * processThreads checks only whether the result is nonzero; the value says nothing about
     * order.
     */
    static class ThreadToUpdateComparator implements Comparator<ThreadData> {
        private ThreadToUpdateComparator() {
        }

        @Override
        public int compare(ThreadData o1, ThreadData o2) {
            if (o1.isArchived() == o2.isArchived()) {
                return 0;
            }
            return 1;
        }
    }

}
