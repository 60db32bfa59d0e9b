package unique.packagename.command;

import android.content.Context;

/**
 * Carries out a command that came as an event from number.
 */
public interface ICommand {

	void processCommand(Context context, String number, String body);
}
