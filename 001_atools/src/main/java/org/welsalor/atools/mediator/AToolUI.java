/*
 * Runs an external command and shows its output in an Eclipse console. execForConsole starts the
 * process with DebugPlugin.exec and wraps it as a labelled IProcess. It then finds or creates the
 * console and copies stdout and stderr text into it. It also registers a debug listener that sets
 * the TERMINATE bit in resultForConsole when that process ends. Callers poll getResultForConsole
 * to see termination. inheritConsole decides whether every run shares one label or gets a numbered
 * one.
 */
package org.welsalor.atools.mediator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.welsalor.atools.command.ICommand;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.ITerminate;
import org.eclipse.debug.internal.ui.views.console.ProcessConsole;
import org.eclipse.debug.ui.console.IConsoleColorProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;
import org.eclipse.ui.console.MessageConsole;

public class AToolUI implements Console {
	/**
	 * Bit flags written by the terminate listener on a debug event thread; volatile so a poller
	 * sees the change. The shown code only ORs bits in and never clears them.
	 */
	private volatile int resultForConsole = 0;
	/**
	 * When true, every run uses the bare id as its label, so getConsole finds and reuses the same
	 * console by name.
	 */
	private boolean inheritConsole = false;

	public boolean isInheritConsole() {
		return inheritConsole;
	}

	public void setInheritConsole(boolean inheritConsole) {
		this.inheritConsole = inheritConsole;
	}

	public void dispose() {

	}

	public void execForConsole(String[] command) {
		execForUIConsole(command);

	}

	private void execForUIConsole(String[] command) {
		execForUIConsole(command, null);
	}

	private void execForUIConsole(final String[] command, final File directory) {
		Process rawProc = null;
		try {
			// If the process cannot be started, the error is printed and no console is shown;
			// resultForConsole is not touched in that case.
			rawProc = DebugPlugin.exec(command, directory);
		} catch (CoreException e) {
			e.printStackTrace();
			return;
		}
		showConsole(rawProc);
	}

	private IProcess showConsole(Process rawProc) {
		if (rawProc == null) {
			return null;
		}
		// A Launch with no configuration or source locator is enough for newProcess to attach the
		// process to.
		ILaunch launch = new Launch(null, "run", null);

		// The label is computed before this process's console exists, so the suffix counts only
		// earlier consoles.
		final String label = createLabel("org.welsalor.atools");
		final IProcess proc = DebugPlugin.newProcess(launch, rawProc, label);
		// marks the process so its console can be counted as one of ours
		proc.setAttribute("org.welsalor.atools", Long
				.toString(System.currentTimeMillis()));
		final IOConsole console = getConsole(proc, label);
		// A MessageConsole yields a message stream and any other IOConsole an output stream. Both
		// are IOConsoleOutputStream subtypes, which the cast in print relies on.
		final Object consoleStream = console instanceof MessageConsole ? ((MessageConsole) console)
				.newMessageStream()
				: console.newOutputStream();
		// Both the stdout and stderr monitors share this listener, so their text is interleaved
		// into one console stream as it arrives.
		IStreamListener streamlistener = new IStreamListener() {

			public void streamAppended(final String text,
					final IStreamMonitor monitor) {
				print(text);
			}

			private void print(final String message) {
				try {
					((IOConsoleOutputStream) consoleStream).write(message);
				} catch (IOException e) {
					ConsolePlugin.log(e);
				}
			}

			private void println(String message) {
				print(message + "\n");
			}

		};
		proc.getStreamsProxy().getOutputStreamMonitor().addListener(
				streamlistener);
		proc.getStreamsProxy().getErrorStreamMonitor().addListener(
				streamlistener);

		IDebugEventSetListener listener = new IDebugEventSetListener() {
			public void handleDebugEvents(DebugEvent[] events) {
				for (DebugEvent event : events) {
					handleDebugEvent(event);
				}
			}

			private void handleDebugEvent(DebugEvent event) {
				Object obj = event.getSource();
				ITerminate dt = null;
				if (event.getKind() == DebugEvent.TERMINATE
						&& obj instanceof ITerminate) {
					dt = (ITerminate) obj;
					// The listener is global, so it compares the event source with this run's
					// process and ignores other terminations.
					if (proc == dt) {
						resultForConsole |= ICommand.TERMINATE;
						// Unregisters itself after the first matching terminate, so it is not
						// called for later events.
						DebugPlugin.getDefault().removeDebugEventListener(this);
						System.out.println("[Info] Process is finished.");
					}
				}
			}
		};

		DebugPlugin.getDefault().addDebugEventListener(listener);

		// Brings the console forward in the console view.
		console.activate();
		return proc;

	}

	private String createLabel(String consoleId) {
		// With inheritConsole on, the label has no suffix and is the same for every run.
		if (this.isInheritConsole()) {
			return consoleId;
		}
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		IConsole[] consoles = conMan.getConsoles();
		List<IConsole> consolesForATools = new ArrayList<IConsole>();
		for (IConsole console : consoles) {
			if (!(console instanceof org.eclipse.debug.ui.console.IConsole)) {
				continue;
			}
			org.eclipse.debug.ui.console.IConsole processConsole = (org.eclipse.debug.ui.console.IConsole) console;
			IProcess process = processConsole.getProcess();
			String timestamp = process.getAttribute(consoleId);
			if (timestamp != null) {
				consolesForATools.add(console);
			}
		}
		// For example, with two existing consoles whose process carries the attribute, the label
		// becomes org.welsalor.atools(3).
		return consoleId + "(" + createSuffix(consoleId) + ")";
	}

	// next number after the count of existing consoles whose process carries the id attribute
	private String createSuffix(String consoleId) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		IConsole[] consoles = conMan.getConsoles();
		List<IConsole> consolesForAToolS = new ArrayList<IConsole>();
		for (IConsole console : consoles) {
			if (!(console instanceof org.eclipse.debug.ui.console.IConsole)) {
				continue;
			}
			org.eclipse.debug.ui.console.IConsole processConsole = (org.eclipse.debug.ui.console.IConsole) console;
			IProcess process = processConsole.getProcess();
			String timestamp = process.getAttribute(consoleId);
			if (timestamp != null) {
				consolesForAToolS.add(console);
			}
		}
		int count = consolesForAToolS.size() + 1;
		return String.valueOf(count);

	}

	/**
	 * Returns any registered console whose name equals the label, cast to IOConsole. Otherwise it
	 * creates a ProcessConsole bound to proc.
	 */
	private IOConsole getConsole(IProcess proc, String name) {
		ConsolePlugin plugin = ConsolePlugin.getDefault();
		IConsoleManager conMan = plugin.getConsoleManager();
		IConsole[] consoles = conMan.getConsoles();
		for (IConsole console : consoles) {
			if (name.equals(console.getName())) {
				return (IOConsole) console;
			}

		}
		ProcessConsole console = new ProcessConsole(proc,
				new IConsoleColorProvider() {
					public boolean isReadOnly() {
						return false;
					}

					public Color getColor(String streamIdentifer) {
						return getDisplay().getSystemColor(SWT.COLOR_BLUE);
					}

					public void connect(IProcess process,
							org.eclipse.debug.ui.console.IConsole console) {

					}

					public void disconnect() {

					}
				});
		// Once registered, the console is seen by later getConsole and createSuffix scans.
		conMan.addConsoles(new IConsole[] { console });
		return console;
	}

	public int getResultForConsole() {
		return resultForConsole;
	}

	/**
	 * Uses the calling thread's display when it is a UI thread, and falls back to the default
	 * display otherwise.
	 */
	public static Display getDisplay() {
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		return display;
	}

}
