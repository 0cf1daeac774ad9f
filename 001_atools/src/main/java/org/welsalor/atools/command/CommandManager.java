/*
 * Holds one current command and a history of commands that have been run. execute runs the current
 * command between preExecute and postExecute, and postExecute appends it to the history, so
 * setCommand must come first. The lookups ask each command for its own status and treat TERMINATE
 * as finished, with findTerminatedCommands also counting ERR.
 */
package org.welsalor.atools.command;

import java.util.ArrayList;
import java.util.List;

public class CommandManager {
	private ICommand command;
	private List<ICommand> commandHistory = new ArrayList<ICommand>();
	
	/* (非 Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {
		commandHistory.clear();
		super.finalize();
	}

	public List<ICommand> getCommandHistory() {
		return commandHistory;
	}

	public void setCommand(ICommand command) {
		this.command = command;
	}
	
	public void execute() {
		ICommand command = preExecute();
		try {
			command.execute();
		} finally {
			postExecute();
		}
	}

	protected ICommand preExecute() {
		return command;
	}

	protected ICommand postExecute() {
		// Added even when the command threw, because postExecute is called from a finally block; a
		// command run twice appears twice.
		commandHistory.add(command);
		return command;
	}

	public int getResult(String input, String output) {
		// The current command is checked first, then every history entry, and any one reporting
		// TERMINATE for this pair decides. Example: history [A, B] where only B was set up with
		// this pair and has finished gives TERMINATE.
		if (this.command != null && this.command.getResult(input, output) == ICommand.TERMINATE) {
			return ICommand.TERMINATE;
		}
		
		for (ICommand command : commandHistory) {
			if (command.getResult(input, output) == ICommand.TERMINATE) {
				return ICommand.TERMINATE;
			}
		}

		return ICommand.NONE;
	}
	
	/**
	 * Only AbstractCommand entries with both paths set are checked, and each one is asked about
	 * its own paths. A command that ended with ERR has terminated too.
	 */
	public List<ICommand> findTerminatedCommands() {
		List<ICommand> commands = new ArrayList<ICommand>();
		for (ICommand command : commandHistory) {
			if (command instanceof AbstractCommand) {
				AbstractCommand abstractCommand = (AbstractCommand) command;
				String sourcePath = abstractCommand.getInput();
				String targetPath = abstractCommand.getOutput();
				if (sourcePath == null || targetPath == null) {
					continue;
				}
				int result = command.getResult(sourcePath, targetPath);
				if (result == ICommand.TERMINATE || result == ICommand.ERR) {
					commands.add(command);
				}
			}
		}
		return commands;		
	}
	
	public ICommand findTerminatedCommand(String input, String output) {
		for (ICommand command : commandHistory) {
			if (command instanceof AbstractCommand) {
				AbstractCommand abstractCommand = (AbstractCommand) command;
				String sourcePath = abstractCommand.getInput();
				String targetPath = abstractCommand.getOutput();
				if (sourcePath == null || targetPath == null) {
					continue;
				}
				// Unlike findTerminatedCommands, only an entry whose paths equal the given pair
				// counts, and ERR is not reported; the first matching TERMINATE entry is returned.
				if (!sourcePath.equals(input) || !targetPath.equals(output)) {
					continue;
				}
				int result = command.getResult(sourcePath, targetPath);
				if (result == ICommand.TERMINATE) {
					return command;
				}
			}
		}
		return null;
	}
}
