/*
 * Mutable holder for one command contribution: the category, the encode name, the ICommandDelegate
 * that builds the command, and an int priority. All fields have public getters and setters.
 */
package org.welsalor.atools.command.extention;

public class CommandInfo {
	/**
	 * The fields are package-private, so code in this package can also set them without the
	 * setters.
	 */
	String category;
	String encode;
	ICommandDelegate command;
	int priority;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public ICommandDelegate getCommand() {
		return command;
	}

	public void setCommand(ICommandDelegate command) {
		this.command = command;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}
}
