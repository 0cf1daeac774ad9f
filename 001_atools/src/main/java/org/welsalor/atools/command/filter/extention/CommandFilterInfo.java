/*
 * Plain holder for one command filter contribution: the filter key, the delegate instance created
 * for it and an exclusion string, all filled in by the registry through the setters.
 */
package org.welsalor.atools.command.filter.extention;

public class CommandFilterInfo {
	String filter;
	ICommandFilterDelegate commandFilter;
	String exclusion;

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public ICommandFilterDelegate getCommandFilter() {
		return commandFilter;
	}

	public void setCommandFilter(ICommandFilterDelegate commandFilter) {
		this.commandFilter = commandFilter;
	}

	public String getExclusion() {
		return exclusion;
	}

	public void setExclusion(String exclusion) {
		this.exclusion = exclusion;
	}
}
