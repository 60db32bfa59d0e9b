package unique.packagename.events.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * The local changes that the next upload sends: source ids of events to delete, to star and to
 * unstar, and threads to archive or unarchive.
 */
public class EventsIdCollector {

	final List<Long> idsToDelete = new ArrayList<Long>();
	final List<Long> idsToStarred = new ArrayList<Long>();
	final List<Long> idsToUnStarred = new ArrayList<Long>();
	final List<Item> thItems = new ArrayList<Item>();

	public boolean isEmpty() {
		return idsToDelete.isEmpty() && idsToStarred.isEmpty() && idsToUnStarred.isEmpty() && thItems.isEmpty();
	}

	/** The starred and unstarred events, whose sync flag the accepted upload clears. */
	public List<Long> getMarkAsSyncedEvents() {
		List<Long> ids = new ArrayList<Long>(idsToStarred);
		ids.addAll(idsToUnStarred);
		return ids;
	}

	/** The numbers of the uploaded threads, whose th_sync flag the accepted upload clears. */
	public List<String> getMarkAsSyncedThreads() {
		List<String> numbers = new ArrayList<String>();
		for (Item item : thItems) {
			numbers.add(item.number);
		}
		return numbers;
	}

	/**
	 * A thread change: action 1 archive, 2 unarchive.
	 */
	static class Item {
		final int type;
		final int action;
		final String number;

		Item(int type, int action, String number) {
			this.type = type;
			this.action = action;
			this.number = number;
		}
	}
}
