package com.torrazo.systemconsole.program.model;

/**
 * A imported module of the program.
 */
public interface IImportedModule extends IProgramObject {
}
