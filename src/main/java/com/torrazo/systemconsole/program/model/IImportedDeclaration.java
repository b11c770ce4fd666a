package com.torrazo.systemconsole.program.model;

/**
 * A imported declaration of the program.
 */
public interface IImportedDeclaration extends IProgramObject {
}
