package unique.packagename.events;

import android.net.Uri;

/**
 * The events table of the events provider: one row per message or call, as the server sent it
 * (source_id its id there) or as made here and not yet known to the server (source_id -1).
 */
public final class EventsContract {

	public static final String AUTHORITY = "ringo.rcs.com.db.provider";

	private EventsContract() {
	}

	public static final class DataColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");

		/**
		 * The sync reads columns by index (1 source_id, 6 type, 7 subtype, 15 followed, 19 liked,
		 * 20 deleted): keep the order. followed marks a star set here, liked the star itself, sync
		 * a change not yet sent; data1 is the body.
		 */
		public static final String[] PROJECTION = { "_id", "source_id", "number", "direction", "state", "date", "type",
				"subtype", "conf_id", "duration", "data1", "data2", "data3", "data4", "data5", "followed", "data6", "data7",
				"data8", "liked", "deleted", "sync" };

		private DataColumns() {
		}
	}
}
