package com.torrazo.systemconsole.program.model;

/**
 * A inheritance of the program.
 */
public interface IInheritance extends IProgramObject {
}
