/*
 * Holds a downloaded page of events keyed by source id, so a later event with the same source id
 * replaces an earlier one.
 */
package unique.packagename.events.sync;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.data.EventData;

/**
 * One downloaded page of events by source id.
 */
public class EventDataMap {

	private final Map<Integer, EventData> mSourceIdMap = new HashMap<Integer, EventData>();

	public Map<Integer, EventData> getSourceIdMap() {
		return mSourceIdMap;
	}

	public void put(EventData data) {
		mSourceIdMap.put(data.getSourceId(), data);
	}

	/**
	 * Removes by the event's source id.
	 */
	public void delete(EventData data) {
		mSourceIdMap.remove(data.getSourceId());
	}
}
