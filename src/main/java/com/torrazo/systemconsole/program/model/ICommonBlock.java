package com.torrazo.systemconsole.program.model;

/**
 * A common block of the program.
 */
public interface ICommonBlock extends IProgramObject {
}
