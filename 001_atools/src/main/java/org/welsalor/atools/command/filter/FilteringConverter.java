/*
 * Extends the base Converter so that the command it prepares can be rewritten by an optional
 * filter delegate. The delegate is set through the setter and may stay null.
 */
package org.welsalor.atools.command.filter;

import org.welsalor.atools.command.Converter;
import org.welsalor.atools.command.filter.extention.ICommandFilterDelegate;

public class FilteringConverter extends Converter {

	private ICommandFilterDelegate commandFilterDelegate;

	public ICommandFilterDelegate getCommandFilterDelegate() {
		return commandFilterDelegate;
	}

	public void setCommandFilterDelegate(
			ICommandFilterDelegate commandFilterDelegate) {
		this.commandFilterDelegate = commandFilterDelegate;
	}

	public FilteringConverter() {
	}

	public FilteringConverter(String scale) {
		super(scale);
	}

	@Override
	protected String[] preExecute() {
		String[] command = super.preExecute();
		// With no delegate, the superclass command passes through unchanged; otherwise the array
		// the delegate returns replaces it.
		return commandFilterDelegate != null ? commandFilterDelegate
				.appendCommandFilter(command) : command;
	}
}
