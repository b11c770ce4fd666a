package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.IFileFinder;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Represents a .JDI file; the design's SLD agents hang below it.
 */
public class JDIFile extends DesignFileSystemNode {
    JDIFile(File jdi, IFileFinder ff) {
        super(jdi.getName(), jdi, ff);
        putInterface(JDIFile.class, this);
    }

    @Override
    List<Class<?>> getCopyClasses() {
        return Collections.<Class<?>>singletonList(JDIFile.class);
    }
}
