package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.IFileFinder;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.INodeInstantiator;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A node of a design standing for one of its files (or a part of one). Instances of the design
 * get a copy carrying the interfaces named by getCopyClasses.
 */
public abstract class DesignFileSystemNode extends SystemNode implements INodeInstantiator {
    private final File file;
    private final IFileFinder finder;

    DesignFileSystemNode(String name) {
        this(name, null, null);
    }

    DesignFileSystemNode(File file) {
        this(file.getName(), file, null);
    }

    DesignFileSystemNode(String name, File file, IFileFinder finder) {
        super(name);
        this.file = file;
        this.finder = finder;
        putInterface(INodeInstantiator.class, this);
    }

    public File getFile() {
        return file;
    }

    /**
     * Open the file through the design's file finder (it may sit inside another file).
     */
    public InputStream openFile() throws IOException {
        return finder != null ? finder.openFile(file) : new FileInputStream(file);
    }

    /**
     * The interfaces that an instance's copy of this node keeps.
     */
    abstract List<Class<?>> getCopyClasses();

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public ISystemNode instantiate() {
        SystemNode copy = new SystemNode(getName());
        for (Class c : getCopyClasses()) {
            Object iface = getInterface(c, IInterfaceContext.Route.THIS);
            if (iface != null) {
                copy.putInterface(c, iface);
            }
        }
        return copy;
    }
}
