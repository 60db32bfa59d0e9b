package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.List;

import unique.packagename.events.data.EventData;

/**
 * Makes the events of one type from their rows, and finds the rows made here that a server event
 * stands for.
 */
public interface IEventFactory {

	EventData newData(Cursor cursor);

	/**
	 * The local events not yet known to the server (source_id -1) that are the same as the
	 * server's event.
	 */
	List<EventData> findMatched(ContentResolver resolver, EventData serverEvent);
}
