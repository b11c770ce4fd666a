/*
 * Holds the description of one command: its id, Tcl command name, Java method name, help and
 * example text, its options in insertion order and its aliases. Values are filled in through
 * setters and adders and read back through getters.
 */
package com.torrazo.tcl.interpreter.taf;

import java.util.ArrayList;
import java.util.List;

public class TafCommand {
	
	private String helpText;
	private String exampleText;

	private String commandName;
	private String methodName;

	/**
	 * Set only by the constructor; TafPackage.getCommand matches commands against this value.
	 */
	private String id;

	/**
	 * getOptions returns this list itself, so a caller that adds to the returned list changes this
	 * command.
	 */
	private List<TafOption> options = new ArrayList<TafOption>();
	private List<String> aliases = new ArrayList<String>();


	public TafCommand(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
	}

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	public void addOption(TafOption option) {
		options.add(option);
	}

	public void addMessageList(List<String> messageList) {
	}

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public void setExampleText(String exampleText) {
		this.exampleText = exampleText;
	}

	public String getHelpText() {
		return this.helpText;
	}

	public String getExampleText() {
		return this.exampleText;
	}

	public void setUseTclObj(boolean booleanValue) {
	}

	public void setHidden(boolean booleanValue) {
	}

	public void setAdvanced(boolean booleanValue) {
	}

	public void addMessage(String key, String messageId) {
	}

	public void setStatus(TafDocumentationStatus status) {
	}

	public List<TafOption> getOptions() {
		return options;
	}

	public String getTclCommandName() {
		return this.commandName;
	}
	
	public void setMethodName(String methodName) { 
		this.methodName = methodName;
	}
	
	public String getMethodName() {
		return this.methodName;
	}

	public void addAlias(String alias) {
		aliases.add(alias);
	}

	/**
	 * Returns a new list on each call, so changes to the result do not reach this command, unlike
	 * getOptions.
	 */
	public List<String> getAliases() {
		return new ArrayList<String>(aliases);
	}
	
	@Override
	public String toString() {
		// For example, command name "puts" and method "doPuts" give "puts (doPuts())"; values
		// never set print as null.
		return getTclCommandName() + " (" + getMethodName() + "())";
	}

}
