package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;

/**
 * The factory of one event type: an unsent local event of that type is the same as a server event
 * when the given columns are equal (e.g. number, direction and body for a message).
 */
public class EventFactory implements IEventFactory {

	private final String[] mMatchColumns;

	public EventFactory(String... matchColumns) {
		mMatchColumns = matchColumns;
	}

	@Override
	public EventData newData(Cursor cursor) {
		return new EventData(cursor);
	}

	@Override
	public List<EventData> findMatched(ContentResolver resolver, EventData serverEvent) {
		StringBuilder selection = new StringBuilder("source_id=-1 AND deleted=0 AND type=?");
		String[] args = new String[mMatchColumns.length + 1];
		args[0] = String.valueOf(serverEvent.getType());
		for (int i = 0; i < mMatchColumns.length; i++) {
			selection.append(" AND ").append(mMatchColumns[i]).append("=?");
			args[i + 1] = serverEvent.getData(mMatchColumns[i]);
		}
		List<EventData> matched = new ArrayList<EventData>();
		Cursor cursor = resolver.query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION,
				selection.toString(), args, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				matched.add(newData(cursor));
			}
			cursor.close();
		}
		return matched;
	}
}
