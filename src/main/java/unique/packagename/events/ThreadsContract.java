package unique.packagename.events;

import android.net.Uri;

/**
 * The threads table of the events provider: one row per number and event type, with the contact's
 * name, the archived flag and th_sync for an archive change not yet sent.
 */
public final class ThreadsContract {

	private ThreadsContract() {
	}

	public static final class DataColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + EventsContract.AUTHORITY + "/threads");

		/** The sync reads 1 th_number, 2 th_type and 4 th_archived by index: keep the order. */
		public static final String[] PROJECTION = { "_id", "th_number", "th_type", "th_name", "th_archived", "th_sync" };

		private DataColumns() {
		}
	}
}
