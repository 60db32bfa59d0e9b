/*
 * Serves two SQLite tables, events and threads, through a content provider. A UriMatcher maps each
 * uri to its table. A uri ending in a numeric id adds an _id=? condition with that id as its last
 * argument, so query, update and delete act on either the whole table or one row. Batches run
 * inside one database transaction. The schema is created at version 1, and the upgrade hook does
 * nothing.
 */
package unique.packagename.events;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The events and threads of the user over SQLite: content://ringo.rcs.com.db.provider/events and
 * /threads, with /<id> for one row.
 */
public class EventsProvider extends ContentProvider {

	private static final int EVENTS = 1;
	private static final int EVENT_ID = 2;
	private static final int THREADS = 3;
	private static final int THREAD_ID = 4;
	/**
	 * NO_MATCH makes unknown uris match -1, which table() turns into an IllegalArgumentException.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(EventsContract.AUTHORITY, "events", EVENTS);
		MATCHER.addURI(EventsContract.AUTHORITY, "events/#", EVENT_ID);
		MATCHER.addURI(EventsContract.AUTHORITY, "threads", THREADS);
		MATCHER.addURI(EventsContract.AUTHORITY, "threads/#", THREAD_ID);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null,
				null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id is appended to the uri given; SQLiteDatabase.insert returns -1 on
		// failure, which gives a uri ending in /-1.
		return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}

	/**
	 * All operations in one transaction: a page of events is written at once or not at all.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// super.applyBatch calls insert, update and delete on this provider, and they use this
		// same helper's database, so all of them join this transaction. An exception skips
		// setTransactionSuccessful, and endTransaction then rolls everything back.
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case EVENTS:
		case EVENT_ID:
			return "events";
		case THREADS:
		case THREAD_ID:
			return "threads";
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	private static boolean isRow(Uri uri) {
		int match = MATCHER.match(uri);
		return match == EVENT_ID || match == THREAD_ID;
	}

	private static String where(Uri uri, String selection) {
		// Example: events/42 with selection "type=?" becomes "(type=?) AND (_id=?)"; a null
		// selection gives just "_id=?".
		return isRow(uri) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		// The id goes last, so it lines up with the _id=? that where() places last; for events/42
		// with args {"1"}, the result is {"1", "42"}.
		return isRow(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() }) : selectionArgs;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			// Raising this version alone leaves existing tables unchanged, because onUpgrade below
			// does nothing.
			super(context, "events.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The column order matches EventsContract.DataColumns.PROJECTION. source_id defaults
			// to -1 for events made on the device, and the followed, liked, deleted and sync flags
			// default to 0.
			db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER DEFAULT -1, number TEXT,"
					+ " direction INTEGER, state INTEGER, date INTEGER, type INTEGER, subtype INTEGER, conf_id TEXT,"
					+ " duration INTEGER, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, followed INTEGER DEFAULT 0,"
					+ " data6 TEXT, data7 TEXT, data8 TEXT, liked INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0,"
					+ " sync INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, th_number TEXT, th_type INTEGER,"
					+ " th_name TEXT, th_archived INTEGER DEFAULT 0, th_sync INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
