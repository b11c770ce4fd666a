package com.torrazo.systemconsole.program.model;

/**
 * A string type of the program.
 */
public interface IStringType extends IType {
}
