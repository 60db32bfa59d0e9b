package unique.packagename.events.processor;

import java.util.ArrayList;
import java.util.List;

/**
 * The event processors, registered by VippieApplication.initFactories.
 */
public class EventProcessorProvider {

	private static final List<IEventProcessor> sProcessors = new ArrayList<IEventProcessor>();

	/**
	 * Registers the processor in place of one of the same class.
	 */
	public static synchronized void register(IEventProcessor processor) {
		for (int i = 0; i < sProcessors.size(); i++) {
			if (sProcessors.get(i).getClass() == processor.getClass()) {
				sProcessors.set(i, processor);
				return;
			}
		}
		sProcessors.add(processor);
	}

	public static synchronized List<IEventProcessor> getProcessorList() {
		return new ArrayList<IEventProcessor>(sProcessors);
	}
}
