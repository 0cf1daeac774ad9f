/*
 * Runs a command array in a console and exposes its result bit flags.
 */
package org.welsalor.atools.mediator;

public interface Console {
	public void execForConsole(String[] commandArray);
	public int getResultForConsole();

}
