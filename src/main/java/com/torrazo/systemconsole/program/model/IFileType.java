package com.torrazo.systemconsole.program.model;

/**
 * A file type of the program.
 */
public interface IFileType extends IType {
}
