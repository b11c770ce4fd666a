package com.torrazo.systemconsole.program.model;

/**
 * A imported unit of the program.
 */
public interface IImportedUnit extends IProgramObject {
}
