/*
 * Implements the command delegate by passing command building and executable-path conversion to
 * DigitalalbumDemo's static helpers, and always reports encoding as supported.
 */
package org.welsalor.atools.digitalalbum.demo.internal.command;

import java.io.IOException;

import org.welsalor.atools.command.extention.ICommandDelegate;

public class DigitalalbumConverterDemo implements ICommandDelegate {
	@Override
	public String[] createCommand(String inputPath, String outputPath) {
		// The variant built here depends on DigitalalbumDemo's shared vcodec value at call time.
		return DigitalalbumDemo.createScaleCommand(inputPath, outputPath);
	}

	@Override
	public String[] covertExecutableCommand(String[] commands) throws IOException {
		return DigitalalbumDemo.covertExecutableCommand(commands);
	}

	@Override
	public boolean isSupportedEncode() {
		return true;
	}
}
