package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.IFileFinder;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Represents the .SOF file of a design, the image that programs the device.
 */
public class SOFFile extends DesignFileSystemNode {
    SOFFile(File sof, IFileFinder ff) {
        super(sof.getName(), sof, ff);
        putInterface(SOFFile.class, this);
    }

    @Override
    List<Class<?>> getCopyClasses() {
        return Collections.<Class<?>>singletonList(SOFFile.class);
    }
}
