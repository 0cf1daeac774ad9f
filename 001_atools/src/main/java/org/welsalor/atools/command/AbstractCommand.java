/*
 * Base command that stores a delegate, input and output paths and an option object through
 * setCommand. It runs as a preExecute, Console call, postExecute sequence. When the option is a
 * Console, it both runs the built command array and reports the status.
 */
package org.welsalor.atools.command;

import org.welsalor.atools.command.extention.ICommandDelegate;
import org.welsalor.atools.mediator.Console;

public abstract class AbstractCommand implements ICommand {
	protected ICommandDelegate commandDelegate;
	protected String input;
	protected String output;
	protected Object option;

	public ICommandDelegate getCommandDelegate() {
		return commandDelegate;
	}

	public String getInput() {
		return input;
	}

	public String getOutput() {
		return output;
	}

	public Object getOption() {
		return option;
	}

	@Override
	public void setCommand(ICommandDelegate commandDelegate, String input,
			String output, Object option) {
		this.commandDelegate = commandDelegate;
		this.input = input;
		this.output = output;
		this.option = option;
	}

	@Override
	public void execute() {
		// Subclasses override preExecute to build the command array; the base version yields an
		// empty array.
		String[] command = preExecute();
		try {
			if (option instanceof Console) {
				((Console) option).execForConsole(command);
			}
		} finally {
			// Runs even when the Console call throws, so postExecute is never skipped.
			postExecute();
		}

	}

	protected String[] preExecute() {
		return new String[0];
	}

	protected String[] postExecute() {
		return new String[0];
	}

	@Override
	public int getResult(String input, String output) {
		// Reports a status only for the exact input/output pair this command was set up with. A
		// mismatch, null paths or a non-Console option all give NONE.
		if (this.input != null && this.output != null
				&& this.input.equals(input) && this.output.equals(output)) {
			if (option instanceof Console) {
				return ((Console) option).getResultForConsole();
			}
		}

		return NONE;
	}
}
