/*
 * Supplies the designs plugin's starting nodes by passing the root's virtual filesystem to
 * ServiceManager.installServicesAtStartup along with four service classes: ModuleClassMarker,
 * SOPCInfoFile, IDesign and IDesignInstance.
 */
package com.torrazo.systemconsole.designs.internal;

import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemNodeProvider;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.core.IDesignInstance;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOPCInfoFile;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

/**
 * Supplier of initial nodes for the designs plugin.
 */
public class DesignsNodeProvider implements ISystemNodeProvider {
    public void addInitialNodes(ISystemNode filesystemRoot) {
        // The filesystem is read from the root node handed in, so the services go into the same
        // tree that this provider is asked to populate.
        ISystemFilesystem fs = filesystemRoot.getInterface(ISystemFilesystem.class);
        ServiceManager.installServicesAtStartup(fs,
                ModuleClassMarker.class,
                SOPCInfoFile.class,
                IDesign.class,
                IDesignInstance.class);
    }
}
