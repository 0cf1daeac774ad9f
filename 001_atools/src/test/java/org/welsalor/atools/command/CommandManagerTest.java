/*
 * Tests the command managers and converters against RecordingConsole, a console stub that stores
 * every command array it is given. CommandManager keeps each executed converter in its history and
 * answers result and lookup queries by input/output pair. QueueCommandManager without scheduling
 * hands a command straight to its delegate manager. With scheduling, it starts the next command
 * only from the SWT event loop, after the previous command's result has become TERMINATE or ERR.
 * The last two tests check how Converter rewrites the scale argument and how FilteringConverter
 * passes the finished command to its filter delegate.
 */
package org.welsalor.atools.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;
import org.welsalor.atools.command.extention.ICommandDelegate;
import org.welsalor.atools.command.filter.FilteringConverter;
import org.welsalor.atools.command.filter.extention.ICommandFilterDelegate;
import org.welsalor.atools.internal.command.NullConverter;
import org.welsalor.atools.mediator.Console;

public class CommandManagerTest {

	/** Records what it is asked to run; a run finishes at once unless told otherwise. */
	static class RecordingConsole implements Console {
		/**
		 * Command arrays in call order, so a test can read the n-th run with runs.get(n).
		 */
		final List<String[]> runs = new ArrayList<>();
		/**
		 * When false, result stays NONE after a run, so managers see the command as still running
		 * until a test sets result itself.
		 */
		boolean finishes = true;
		int result = ICommand.NONE;

		@Override
		public void execForConsole(String[] command) {
			runs.add(command);
			// A run sets TERMINATE only here; the ERR subclass further down overwrites result
			// after calling this.
			if (finishes) {
				result = ICommand.TERMINATE;
			}
		}

		@Override
		public int getResultForConsole() {
			return result;
		}
	}

	/** An encode whose command carries the default scale, as the ffmpeg encodes do. */
	static final ICommandDelegate SCALING = new ICommandDelegate() {
		@Override
		public String[] createCommand(String input, String output) {
			return new String[] { "ffmpeg.exe", "-i", input, "-vf", "scale=1920:-1", "-b:v", "1920k", output };
		}

		@Override
		public String[] covertExecutableCommand(String[] command) {
			return command;
		}

		@Override
		public boolean isSupportedEncode() {
			return true;
		}
	};

	/**
	 * NullConverter as the encode; the first test shows it produces cmd /C echo "[Info] \"a.mp4\"
	 * -> \"b.mp4\"".
	 */
	static Converter converter(String input, String output, RecordingConsole console) {
		Converter converter = new Converter();
		converter.setCommand(new NullConverter(), input, output, console);
		return converter;
	}

	/**
	 * The first console finishes and the second does not. getResult therefore gives TERMINATE for
	 * a/b and NONE for c/d, and also NONE for a/d, a pair that was never set.
	 */
	@Test
	public void executedCommandsGoToTheHistoryAndAreFoundWhenTerminated() {
		CommandManager manager = new CommandManager();
		RecordingConsole done = new RecordingConsole();
		RecordingConsole running = new RecordingConsole();
		running.finishes = false;
		Converter first = converter("a.mp4", "b.mp4", done);
		Converter second = converter("c.mp4", "d.mp4", running);

		manager.setCommand(first);
		manager.execute();
		manager.setCommand(second);
		manager.execute();

		assertEquals(Arrays.asList(first, second), manager.getCommandHistory());
		assertArrayEquals(new String[] { "cmd", "/C", "echo", "[Info] \"a.mp4\" -> \"b.mp4\"" }, done.runs.get(0));
		assertEquals(ICommand.TERMINATE, manager.getResult("a.mp4", "b.mp4"));
		assertEquals(ICommand.NONE, manager.getResult("c.mp4", "d.mp4"));
		assertEquals(ICommand.NONE, manager.getResult("a.mp4", "d.mp4"));
		assertEquals(Arrays.asList(first), manager.findTerminatedCommands());
		assertSame(first, manager.findTerminatedCommand("a.mp4", "b.mp4"));
		assertNull(manager.findTerminatedCommand("c.mp4", "d.mp4"));
	}

	/**
	 * With a null encode, execute throws a NullPointerException, yet the converter is already in
	 * the history and is not counted as terminated.
	 */
	@Test
	public void aCommandThatThrowsIsStillRecorded() {
		CommandManager manager = new CommandManager();
		Converter failing = new Converter();
		failing.setCommand(null, "a.mp4", "b.mp4", new RecordingConsole());
		manager.setCommand(failing);
		try {
			manager.execute();
			fail("a converter with no encode cannot run");
		} catch (NullPointerException expected) {
			assertEquals(Arrays.asList(failing), manager.getCommandHistory());
			assertTrue(manager.findTerminatedCommands().isEmpty());
		}
	}

	/**
	 * Unscheduled, the single run happens during execute. The converter lands in the delegate's
	 * history, and nothing is left waiting for findQueueCommand.
	 */
	@Test
	public void unscheduledQueueRunsAtOnceThroughItsDelegate() {
		QueueCommandManager queue = new QueueCommandManager();
		CommandManager delegate = new CommandManager();
		queue.setCommandManagerDelegate(delegate);
		RecordingConsole console = new RecordingConsole();
		Converter converter = converter("a.mp4", "b.mp4", console);

		queue.setCommand(converter);
		queue.execute();

		assertEquals(1, console.runs.size());
		assertEquals(Arrays.asList(converter), delegate.getCommandHistory());
		assertSame(converter, queue.findTerminatedCommand("a.mp4", "b.mp4"));
		assertNull(queue.findQueueCommand("a.mp4", "b.mp4"));
	}

	/**
	 * Scheduled, execute only enqueues, so no run happens until the event loop turns. While the
	 * first result is NONE, the second converter waits. Setting TERMINATE lets the second one
	 * start without running the first again.
	 */
	@Test
	public void scheduledQueueRunsTheNextCommandOnlyAfterTheOneBeforeFinished() {
		QueueCommandManager queue = new QueueCommandManager();
		queue.setCommandManagerDelegate(new CommandManager());
		queue.setScheduled(true);
		RecordingConsole first = new RecordingConsole();
		RecordingConsole second = new RecordingConsole();
		first.finishes = false;
		queue.setCommand(converter("a.mp4", "b.mp4", first));
		queue.execute();
		queue.setCommand(converter("c.mp4", "d.mp4", second));
		queue.execute();

		assertTrue(first.runs.isEmpty());
		runEventLoop(500);
		assertEquals(1, first.runs.size());
		assertTrue(second.runs.isEmpty());
		// While the first converter is still running, findQueueCommand still returns it, and it is
		// the first entry of the queue's history.
		assertSame(queue.getCommandHistory().get(0), queue.findQueueCommand("a.mp4", "b.mp4"));

		first.result = ICommand.TERMINATE;
		runEventLoop(500);
		assertEquals(1, first.runs.size());
		assertEquals(1, second.runs.size());
		assertEquals(2, queue.findTerminatedCommands().size());
	}

	@Test
	public void scheduledQueueGoesOnAfterACommandThatEndedWithAnError() {
		QueueCommandManager queue = new QueueCommandManager();
		queue.setCommandManagerDelegate(new CommandManager());
		queue.setScheduled(true);
		RecordingConsole failing = new RecordingConsole() {
			@Override
			public void execForConsole(String[] command) {
				super.execForConsole(command);
				result = ICommand.ERR;
			}
		};
		RecordingConsole second = new RecordingConsole();
		queue.setCommand(converter("a.mp4", "b.mp4", failing));
		queue.execute();
		queue.setCommand(converter("c.mp4", "d.mp4", second));
		queue.execute();

		runEventLoop(500);
		assertEquals(1, failing.runs.size());
		assertEquals(1, second.runs.size());
		assertEquals(queue.getCommandHistory(), queue.findTerminatedCommands());
		assertNull(queue.findTerminatedCommand("a.mp4", "b.mp4"));
	}

	/**
	 * Pumps SWT events until millis have passed.
	 */
	private static void runEventLoop(long millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				// An empty timer 10 ms ahead wakes display.sleep(), so the loop keeps checking the
				// clock instead of blocking until some unrelated event arrives.
				display.timerExec(10, () -> { });
				display.sleep();
			}
		}
	}

	@Test
	public void scaleRewritesOnlyTheScaleArguments() {
		RecordingConsole console = new RecordingConsole();
		Converter hd = new Converter("1280");
		hd.setCommand(SCALING, "in.mp4", "out.mp4", console);
		hd.execute();
		Converter fullHd = new Converter("1920");
		fullHd.setCommand(SCALING, "in.mp4", "out.mp4", console);
		fullHd.execute();

		assertArrayEquals(new String[] { "ffmpeg.exe", "-i", "in.mp4", "-vf", "scale=1280:-1", "-b:v", "1920k", "out.mp4" },
				console.runs.get(0));
		assertArrayEquals(SCALING.createCommand("in.mp4", "out.mp4"), console.runs.get(1));
	}

	@Test
	public void filteringConverterHandsTheConvertCommandToItsFilter() {
		RecordingConsole console = new RecordingConsole();
		FilteringConverter converter = new FilteringConverter("640");
		converter.setCommand(SCALING, "in.mp4", "out.mp4", console);
		converter.setCommandFilterDelegate(new ICommandFilterDelegate() {
			@Override
			public String[] appendCommandFilter(String[] command) {
				List<String> filtered = new ArrayList<>(Arrays.asList(command));
				filtered.add(0, "filtered");
				return filtered.toArray(new String[0]);
			}

			@Override
			public boolean isSupportedEncode() {
				return true;
			}
		});
		converter.execute();
		FilteringConverter unfiltered = new FilteringConverter();
		unfiltered.setCommand(SCALING, "in.mp4", "out.mp4", console);
		unfiltered.execute();

		assertArrayEquals(new String[] { "filtered", "ffmpeg.exe", "-i", "in.mp4", "-vf", "scale=640:-1", "-b:v", "1920k",
				"out.mp4" }, console.runs.get(0));
		assertArrayEquals(SCALING.createCommand("in.mp4", "out.mp4"), console.runs.get(1));
	}
}
