package com.torrazo.systemconsole.program.model;

/**
 * A shared type of the program.
 */
public interface ISharedType extends IType {
}
