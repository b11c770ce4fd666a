package com.torrazo.systemconsole.program.model;

/**
 * A variant of the program.
 */
public interface IVariant extends IProgramObject {
}
