package unique.packagename.events.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The event factories by event type, registered by VippieApplication.initFactories.
 */
public class EventFactoryProvider {

	private static final Map<Integer, IEventFactory> sFactories = new ConcurrentHashMap<Integer, IEventFactory>();

	public static void register(int type, IEventFactory factory) {
		sFactories.put(type, factory);
	}

	/**
	 * The factory of the type, which makes all its subtypes; null for a type with none.
	 */
	public static IEventFactory getFactoryByType(int type, int subtype) {
		return sFactories.get(type);
	}
}
