/*
 * Command that gets its argument array from the delegate, optionally rewrites the scale value,
 * then converts the array to executable form for AbstractCommand.execute.
 */
package org.welsalor.atools.command;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

public class Converter extends AbstractCommand {

	private static final String SCALE_DEFAULT = "1920";

	private String scale;

	public Converter() {
	}

	public Converter(String scale) {
		setScale(scale);
	}

	private void setScale(String scale) {
		// A scale equal to the default leaves the field null, so the delegate's array is used
		// unchanged.
		if (!SCALE_DEFAULT.equals(scale)) {
			this.scale = scale;
		}
	}

	@Override
	protected String[] preExecute() {
		try {
			String[] command = createScaleCommand(input, output);
			String[] executableCommand = commandDelegate
					.covertExecutableCommand(command);
			return executableCommand;
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}
	}

	private String[] createScaleCommand(String input, String output) {
		String[] command = commandDelegate.createCommand(input, output);
		if (scale == null) {
			return command;
		}
		List<String> newCommand = new ArrayList<String>();
		for (String s : command) {
			// Example: with scale 1280, an argument containing both "scale" and "1920" gets 1280
			// in place of 1920; other arguments pass through.
			if (s.contains("scale")) {
				String replStr = s.replace(SCALE_DEFAULT, scale);
				newCommand.add(replStr);
			} else {
				newCommand.add(s);
			}
		}
		return newCommand.toArray(new String[newCommand.size()]);
	}
}
