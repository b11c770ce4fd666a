package com.torrazo.librarianinterfaces;

import java.io.File;

/**
 * The library of component definitions that a system's modules are instances of.
 */
public interface ILibrarian {
  /** @return the definition (_hw.tcl) of the component kind, or null if not found */
  File findComponent(String kind);
}
