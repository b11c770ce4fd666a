package com.torrazo.systemconsole.program.model;

/**
 * A dwarf procedure of the program.
 */
public interface IDwarfProcedure extends IProgramObject {
}
