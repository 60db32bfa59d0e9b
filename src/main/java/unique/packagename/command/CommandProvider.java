package unique.packagename.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The commands by type, registered by VippieApplication.initFactories. Commands that come as
 * events have type EVENT_COMMAND.
 */
public class CommandProvider {

	public static final int EVENT_COMMAND = -1;

	private static final Map<Integer, ICommand> sCommands = new ConcurrentHashMap<Integer, ICommand>();

	public static void register(int type, ICommand command) {
		sCommands.put(type, command);
	}

	public static ICommand getCommand(int type) {
		return sCommands.get(type);
	}
}
