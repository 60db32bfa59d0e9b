package unique.packagename.events.data;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;

/**
 * One event (message or call) with the columns of its row. A server event has no local id until
 * it is matched with a row; a command is an event whose body names it ("phones", or "blocked:" /
 * "unblocked:" with a JSON object).
 */
public class EventData {

	public static final int TYPE_CALL = 1;
	public static final int TYPE_MESSAGE = 2;
	public static final int DIRECTION_INCOMING = 1;
	public static final int DIRECTION_OUTGOING = 2;
	public static final int STATE_NEW = 1;
	public static final int STATE_READ = 2;

	private long mId = -1;
	private final ContentValues mValues = new ContentValues();
	private String mName;

	/**
	 * A row of the events table, read with EventsContract.DataColumns.PROJECTION.
	 */
	public EventData(Cursor cursor) {
		DatabaseUtils.cursorRowToContentValues(cursor, mValues);
		mValues.remove("_id");
		mId = cursor.getLong(0);
	}

	/**
	 * An event as the server sends it: "id" is its source id, the other keys are column names.
	 */
	public EventData(JSONObject json) throws JSONException {
		String[] columns = EventsContract.DataColumns.PROJECTION;
		for (int i = 2; i < columns.length; i++) {
			Object value = json.opt(columns[i]);
			if (value instanceof Number) {
				mValues.put(columns[i], ((Number) value).longValue());
			} else if (value instanceof String) {
				mValues.put(columns[i], (String) value);
			}
		}
		mValues.put("source_id", json.getInt("id"));
	}

	public int getSourceId() {
		return getInt("source_id");
	}

	public int getType() {
		return getInt("type");
	}

	public int getSubtype() {
		return getInt("subtype");
	}

	public String getNumber() {
		return mValues.getAsString("number");
	}

	public String getConfId() {
		return mValues.getAsString("conf_id");
	}

	/**
	 * The value of a column, e.g. "data1" the body; null when unset.
	 */
	public String getData(String column) {
		return mValues.getAsString(column);
	}

	public boolean isIncoming() {
		return getInt("direction") == DIRECTION_INCOMING;
	}

	public boolean isNew() {
		return getInt("state") == STATE_NEW;
	}

	public void setState(int state) {
		mValues.put("state", state);
	}

	public boolean isDeleted() {
		return getInt("deleted") > 0;
	}

	public boolean isCommand() {
		String body = getData("data1");
		return body != null && (body.equals("phones") || body.startsWith("blocked:") || body.startsWith("unblocked:"));
	}

	/**
	 * The name of the number's contact, shown on the thread.
	 */
	public void setName(String name) {
		mName = name;
	}

	/**
	 * Takes what the server sent for this event; the local row id stays.
	 */
	public void updateSync(EventData server) {
		mValues.putAll(server.mValues);
	}

	/**
	 * Updates the event's row, or inserts one when it has none.
	 */
	public ContentProviderOperation getContentProviderOperation() {
		if (mId >= 0) {
			return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(EventsContract.DataColumns.CONTENT_URI, mId))
					.withValues(mValues).build();
		}
		return ContentProviderOperation.newInsert(EventsContract.DataColumns.CONTENT_URI).withValues(mValues).build();
	}

	/**
	 * The thread of the event's number and type. A new incoming event may also bring an archived
	 * thread back.
	 */
	public ThreadData getThread() {
		return new ThreadData(getNumber(), getType(), mName, false, isIncoming() && isNew()
				? ThreadData.Operation.INSERT_OR_UPDATE : ThreadData.Operation.INSERT);
	}

	private int getInt(String column) {
		Integer value = mValues.getAsInteger(column);
		return value == null ? 0 : value;
	}
}
