/*
 * Contract for a filter that rewrites a prepared command array and reports whether it supports
 * encoding.
 */
package org.welsalor.atools.command.filter.extention;

public interface ICommandFilterDelegate {
	public String[] appendCommandFilter(String[] executableCommand);
	public boolean isSupportedEncode();
}
