/*
 * Command contract: set up, execute, then query the ERR, NONE or TERMINATE status for an
 * input/output pair.
 */
package org.welsalor.atools.command;

import org.welsalor.atools.command.extention.ICommandDelegate;

public interface ICommand {
	// status
	int ERR = -1;
	// up-to-date, running, unknown
	int NONE = 0;
	int TERMINATE = 1;
	void setCommand(ICommandDelegate command, String input, String output, Object option);
	void execute();
	int getResult(String input, String output);
}
