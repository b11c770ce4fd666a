/*
 * Describes one command option: positional or named, fixed at construction together with its id,
 * plus a mutable name, argument kind, optional, hidden and advanced flags, default value and
 * description. Each of these is set and read through plain accessors.
 */
package com.torrazo.tcl.interpreter.taf;

public class TafOption {

	public enum TafOptionType {
		POSITIONAL,
		NAMED
	}

	public enum TafOptionArgumentType {
		NO_ARG, 
		ONE_ARG, 
		INT_ARG, 
		UINT_ARG,
		MULT_ARG
	}

	private TafOptionType optionType;
	private String id;
	private String optionName;
	private TafOptionArgumentType argType;
	/**
	 * The boolean flags stay false until their setters are called.
	 */
	private boolean optional;
	private boolean hidden;
	private String defaultValue;
	private boolean advanced;
	private String description;


	public TafOption(TafOptionType optionType, String id) {
		this.optionType = optionType;
		this.id = id;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden; 
	}

	public void setAdvanced(boolean advanced) {
		this.advanced = advanced; 
	}

	public void setDescription(String description) {	
		this.description = description;
	}

	public void setOptionName(String optionName) { 
		this.optionName = optionName;
	}

	public void setArgType(TafOptionArgumentType argType) { 
		this.argType = argType;
	}

	public void setDefaultValue(String defaultValue) { 
		this.defaultValue = defaultValue;
	}
	
	public boolean isAdvanced() {
		return advanced;
	}
	
	public TafOptionArgumentType getArgType() {
		return argType;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	public String getDescription() {
		return description;
	}
	
	public boolean isHidden() {
		return hidden;
	}

	public String getId() {
		return id;
	}
	
	public boolean isOptional() {
		return optional;
	}

	public String getOptionName() {
		return optionName; 
	}

	/**
	 * Derived from the type passed to the constructor: POSITIONAL gives false, and so does a null
	 * type, since only NAMED compares equal.
	 */
	public boolean isNamed() {
		return optionType == TafOptionType.NAMED;
	}
}
