/*
 * Collects the messages and commands of one named package, along with its helper class name,
 * version and optional flag. getCommand looks commands up by id with a linear scan.
 */
package com.torrazo.tcl.interpreter.taf;

import java.util.ArrayList;
import java.util.List;

public class TafPackage {

	/**
	 * getMessages and getCommands return these lists themselves, so additions made through them
	 * are seen here.
	 */
	private List<TafMessage> messages = new ArrayList<TafMessage>();
	private List<TafCommand> commands = new ArrayList<TafCommand>();
	private String name;
	private String helperClassName;
	private String version;
	private boolean optional;

	public TafPackage(String name) {
		this.name = name;
	}

	public List<TafMessage> getMessages() {
		return messages;
	}

	public List<TafCommand> getCommands() { 
		return commands;
	}

	public void addMessage(TafMessage message) {
		messages.add(message);
	}

	public void addCommand(TafCommand command) { 
		commands.add(command);
	}

	public void setOptional(boolean booleanValue) {
		this.optional = booleanValue;
	}

	public void setHidden(boolean booleanValue) {
	}

	public void setAdvanced(boolean booleanValue) {
	}

	public void setPackageName(String value) {
	}

	public void addHelpText(String helpText) {
	}

	public void addExampleText(String helpText) {
	}

	public void setStatus(TafDocumentationStatus status) {
	}

	public void setUseTclObj(boolean booleanValue) {
	}

	public void setVersion(String value) {
		this.version = value;
	}
	
	public String getVersion() {
		return this.version;
	}
	
	public Object getName() {
		return name;
	}

	public void setHelperClassName(String helperClassName) {
		this.helperClassName = helperClassName;
	}

	public String getHelperClassName() {
		return this.helperClassName;
	}

	public TafCommand getCommand(String id) 
	{
		for(TafCommand command : getCommands()) { 
			// Calls equals on the argument, so a null id throws NullPointerException rather than
			// returning null, while commands whose id is null are passed over.
			if (id.equals(command.getId()))
				return command;
		}
		
		// Reached when no command has the id, including when the package has no commands.
		return null; 
	}

	public boolean isOptional() {
		return this.optional;
	}
}
