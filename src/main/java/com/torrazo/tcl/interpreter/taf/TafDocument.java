/*
 * Holds a module name, an ordered list of packages and a list of error messages; getPackage finds
 * a package by scanning the list and comparing names with equals.
 */
package com.torrazo.tcl.interpreter.taf;

import java.util.ArrayList;
import java.util.List;

public class TafDocument {

	private String module;
	private List<TafPackage> packages = new ArrayList<TafPackage>();
	private List<String> errors = new ArrayList<String>();

	public List<TafPackage> getPackages() {
		return packages;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public void addPackage(TafPackage pack) {
		packages.add(pack);
	}

	public TafPackage getPackage(String name) {
		for (TafPackage pack : packages ) { 
			// With duplicate names the first package added wins, and null is returned when no name
			// matches.
			if (pack.getName().equals(name))
				return pack;
		}
		return null; 
	}

	public void addError(String message) {
		errors.add(message);
	}
}
