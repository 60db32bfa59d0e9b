package unique.packagename.events.data.thread;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Objects;

import unique.packagename.events.ThreadsContract;

/**
 * A thread: the events of one number and type, with the contact's name and the archived flag.
 * The allowed operation says how much of a stored thread this one may overwrite: INSERT_OR_UPDATE
 * all of it, INSERT only a missing name.
 */
public class ThreadData {

	public enum Operation {
		INSERT, INSERT_OR_UPDATE
	}

	private long mId = -1;
	private final String mNumber;
	private final int mType;
	private final String mName;
	private boolean mArchived;
	private final Operation mAllowedOperation;

	public ThreadData(String number, int type, String name, boolean archived, Operation allowedOperation) {
		mNumber = number;
		mType = type;
		mName = name;
		mArchived = archived;
		mAllowedOperation = allowedOperation;
	}

	/**
	 * A row of the threads table, read with ThreadsContract.DataColumns.PROJECTION.
	 */
	public ThreadData(Cursor cursor) {
		this(cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getInt(4) > 0, Operation.INSERT_OR_UPDATE);
		mId = cursor.getLong(0);
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getNumber() {
		return mNumber;
	}

	public int getType() {
		return mType;
	}

	public String getName() {
		return mName;
	}

	public boolean isArchived() {
		return mArchived;
	}

	public Operation getAllowedOperation() {
		return mAllowedOperation;
	}

	/**
	 * Takes the archived flag of the server's thread.
	 */
	public void updateTo(ThreadData server) {
		mArchived = server.mArchived;
	}

	public ContentProviderOperation getInsertOperation() {
		return ContentProviderOperation.newInsert(ThreadsContract.DataColumns.CONTENT_URI).withValues(values(true)).build();
	}

	/**
	 * Updates the row of getId() with what the allowed operation lets this thread change.
	 */
	public ContentProviderOperation getUpdateOperation() {
		return update(mAllowedOperation == Operation.INSERT_OR_UPDATE);
	}

	public ContentProviderOperation getInsertOrUpdateOperation() {
		return mId < 0 ? getInsertOperation() : update(true);
	}

	private ContentProviderOperation update(boolean all) {
		return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ThreadsContract.DataColumns.CONTENT_URI, mId))
				.withValues(values(all)).build();
	}

	/** An unknown name (null or empty) is never written over a stored one. */
	private ContentValues values(boolean all) {
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(mName)) {
			values.put("th_name", mName);
		}
		if (all) {
			values.put("th_number", mNumber);
			values.put("th_type", mType);
			values.put("th_archived", mArchived ? 1 : 0);
		}
		return values;
	}

	/**
	 * Equal when number, type, name and archived flag are.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ThreadData)) {
			return false;
		}
		ThreadData other = (ThreadData) o;
		return TextUtils.equals(mNumber, other.mNumber) && mType == other.mType && TextUtils.equals(mName, other.mName)
				&& mArchived == other.mArchived;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mNumber, mType);
	}
}
