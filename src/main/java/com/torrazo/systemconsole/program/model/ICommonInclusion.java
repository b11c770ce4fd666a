package com.torrazo.systemconsole.program.model;

/**
 * A common inclusion of the program.
 */
public interface ICommonInclusion extends IProgramObject {
}
