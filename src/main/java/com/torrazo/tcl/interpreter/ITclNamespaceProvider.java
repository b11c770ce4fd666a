package com.torrazo.tcl.interpreter;

/**
 * Interface for providing namespace information
 */
public interface ITclNamespaceProvider
{
	/**
	 * May receive UNSET, which fromString returns for unrecognised strings.
	 */
	public abstract String getNamespace(EPackageVersion version);
}
