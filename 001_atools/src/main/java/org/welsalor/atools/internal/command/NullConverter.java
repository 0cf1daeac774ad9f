/*
 * Command delegate whose command only echoes the paths through cmd /C. With input a.txt and output
 * b.txt, the last element is [Info] "a.txt" -> "b.txt", and the command is passed on unchanged.
 */
package org.welsalor.atools.internal.command;

import java.io.IOException;

import org.welsalor.atools.command.extention.ICommandDelegate;

public class NullConverter implements ICommandDelegate {

	@Override
	public String[] createCommand(String input, String output){
		return new String[] {
				"cmd",
				"/C",
				"echo",
				"[Info] \"" + input + "\"" + " -> " + "\""
						+ output + "\"" };
	}

	@Override
	public String[] covertExecutableCommand(String[] command) throws IOException {
		return command;
	}
	@Override
	public boolean isSupportedEncode() {
		return true;
	}
}
