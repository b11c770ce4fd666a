package com.torrazo.systemconsole.designs.core;

import com.torrazo.systemconsole.core.IFileFinder;
import com.torrazo.systemconsole.core.ISystemNode;

import java.io.File;
import java.util.List;

/**
 * Creates design nodes from design files.
 */
public interface IDesignFactory {
    /**
     * Create the designs held by a file or project folder under parent.
     *
     * @return the design nodes created or refreshed; never empty (an error is thrown instead)
     */
    List<ISystemNode> create(File designFile, ISystemNode parent) throws Exception;

    /**
     * Create one design from the files that ff finds, with warnings to show on it.
     */
    ISystemNode create(IFileFinder ff, ISystemNode parent, List<String> initialWarnings) throws Exception;
}
