package com.torrazo.systemconsole.program.model;

import com.torrazo.systemconsole.dwarf.ILineNumberFactory;

/**
 * A line number program; running it hands each row of the line table to the factory.
 */
public interface IStatementProgram {

  void execute(ILineNumberFactory factory);
}
