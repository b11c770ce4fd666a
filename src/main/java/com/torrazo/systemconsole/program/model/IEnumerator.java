package com.torrazo.systemconsole.program.model;

/**
 * A enumerator of the program.
 */
public interface IEnumerator extends IProgramObject {
}
