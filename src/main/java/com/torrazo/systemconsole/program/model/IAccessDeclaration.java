package com.torrazo.systemconsole.program.model;

/**
 * A access declaration of the program.
 */
public interface IAccessDeclaration extends IProgramObject {
}
