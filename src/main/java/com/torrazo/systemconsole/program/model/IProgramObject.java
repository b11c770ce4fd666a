package com.torrazo.systemconsole.program.model;

import com.torrazo.systemconsole.dwarf.IDebugInformationEntry;

/**
 * An object of the program model; each one sits on its own system node, below its parent object.
 */
public interface IProgramObject extends IDebugInformationEntry {
}
