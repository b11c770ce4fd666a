package com.torrazo.systemconsole.core;

import java.util.Set;

/**
 * An optional display filter for child names. Null means no whitelist is in use, so all children
 * display.
 */
public interface ISystemFilesystemPresentation
{
   /**
    * Return the list of child names which should actually display. This is currently a list of strings, since the
    * primary use-case is displaying design/instance names.
    *
    * @return null unless a whitelist is in-use, in which case return the list of names that should display.
    */
   Set<String> getChildWhitelist();
}
