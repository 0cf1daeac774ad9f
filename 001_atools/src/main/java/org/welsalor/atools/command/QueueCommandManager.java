/*
 * CommandManager wrapper that forwards history, the current command, the hooks and all status
 * lookups to a delegate CommandManager, which must be set before use. When scheduled, execute does
 * not run the command; it arms an SWT display timer. Every 100 ms, that timer starts the first
 * history entry not yet TERMINATE or ERR, and it keeps polling until all have finished. The entry
 * the timer last started is kept in queueCommand.
 */
package org.welsalor.atools.command;

import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * スケジューリングによるコマンドの実行を担うクラス
 * 
 * 実行は<code>scheduled</code>が
 * trueのときはタイマー処理、
 * falseの時はCommandManagerへ制御を委譲する。
 * タイマー処理では、コマンド履歴のコマンドを逐次実行し、実行中のコマンドを<code>queueCommand</code>に保持する。
 * false時は既存のCommandManagerへ制御を委譲するだけなので、本クラスはCommandManagerの
 * ラッパー的役割も担う。<br>
 * <br>
 * 
 */
public class QueueCommandManager extends CommandManager {
	
	private CommandManager commandManagerDelegate;
	public CommandManager getCommandManagerDelegate() {
		return commandManagerDelegate;
	}
	public void setCommandManagerDelegate(CommandManager commandManagerDelegate) {
		this.commandManagerDelegate = commandManagerDelegate;
	}

	private boolean scheduled = false;
	private ICommand queueCommand;

	public boolean isScheduled() {
		return scheduled;
	}
	public void setScheduled(boolean scheduled) {
		this.scheduled = scheduled;
	}

	private Runnable timer = new Runnable() {
		@Override
		public void run() {
			// Falls back to the default display when this thread has none; a disposed display ends
			// polling without re-arming.
			Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
			if (display.isDisposed()) {
				return;
			}
			queueUpdateCommand();
			
			List<ICommand> commands = findTerminatedCommands();
			// Stops re-arming once every command in the history reports TERMINATE or ERR.
			if (commands.size() < getCommandHistory().size()) {
				display.timerExec(100, this);
			}
		}
		
		private void queueUpdateCommand() {
			List<ICommand> commands = findTerminatedCommands();
			if (commands.size() < getCommandHistory().size()) {
				// The finished count is used as the index of the next entry, which relies on
				// finished commands forming a prefix of the history. Example: history [A, B, C]
				// with only A finished gives size 1, index 1, so B is chosen.
				int terminatedIndex = commands.size() - 1;
				int currentIndex = terminatedIndex + 1;
				ICommand currentCommand = getCommandHistory().get(currentIndex);

				// An entry already started on an earlier tick is not launched again while it is
				// still running.
				if (queueCommand == currentCommand) {
					return;
				}
				
				try {
					currentCommand.execute();
				} finally {
					// Recorded in finally, so a command whose execute throws still counts as
					// started and is not retried on the next tick.
					queueCommand = currentCommand;
				}
			} 
		}
	};
	
	/* (非 Javadoc)
	 * @see org.welsalor.atools.command.CommandManager#execute()
	 */
	@Override
	public void execute() {
		ICommand command = preExecute();
		try {
			if (scheduled) {
				Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
				// postExecute appends the command to the delegate's history before the timer first
				// fires, so the timer already sees the new entry.
				display.timerExec(100, timer);
			} else {
				command.execute();
			}
		} finally {
			postExecute();
		}
	}

	public ICommand findQueueCommand(String input, String output) {
		if (!scheduled) {
			return null;
		}
		if (!(queueCommand instanceof AbstractCommand)) {
			return null;
		}
		AbstractCommand abstractCommand = (AbstractCommand) queueCommand;
		String sourcePath = abstractCommand.getInput();
		String targetPath = abstractCommand.getOutput();
		if (sourcePath == null || targetPath == null) {
			return null;
		}
		if (!sourcePath.equals(input) || !targetPath.equals(output)) {
			return null;
		}
		int result = queueCommand.getResult(sourcePath, targetPath);
		// Only a command still reporting NONE is returned; a finished or failed one gives null.
		if (result == ICommand.NONE) {
			return queueCommand;
		}
		return null;		
	}

	/* (非 Javadoc)
	 * @see org.welsalor.atools.command.CommandManager#getCommandHistory()
	 */
	@Override
	public List<ICommand> getCommandHistory() {
		return commandManagerDelegate.getCommandHistory();
	}

	/* (非 Javadoc)
	 * @see org.welsalor.atools.command.CommandManager#setCommand(org.welsalor.atools.command.ICommand)
	 */
	@Override
	public void setCommand(ICommand command) {
		commandManagerDelegate.setCommand(command);
	}

	/* (非 Javadoc)
	 * @see org.welsalor.atools.command.CommandManager#preExecute()
	 */
	@Override
	protected ICommand preExecute() {
		return commandManagerDelegate.preExecute();
	}

	/* (非 Javadoc)
	 * @see org.welsalor.atools.command.CommandManager#postExecute()
	 */
	@Override
	protected ICommand postExecute() {
		return commandManagerDelegate.postExecute();
	}

	/* (非 Javadoc)
	 * @see org.welsalor.atools.command.CommandManager#getResult(java.lang.String, java.lang.String)
	 */
	@Override
	public int getResult(String input, String output) {
		return commandManagerDelegate.getResult(input, output);
	}

	/* (非 Javadoc)
	 * @see org.welsalor.atools.command.CommandManager#findTerminatedCommands()
	 */
	@Override
	public List<ICommand> findTerminatedCommands() {
		return commandManagerDelegate.findTerminatedCommands();
	}

	/* (非 Javadoc)
	 * @see org.welsalor.atools.command.CommandManager#findTerminatedCommand(java.lang.String, java.lang.String)
	 */
	@Override
	public ICommand findTerminatedCommand(String input, String output) {
		return commandManagerDelegate.findTerminatedCommand(input, output);
	}
}
