package unique.packagename.events.processor;

import android.content.Context;

import unique.packagename.events.sync.EventDataMap;

/**
 * Sees each downloaded page of events before it is written.
 */
public interface IEventProcessor {

	void process(Context context, EventDataMap dataMap);
}
