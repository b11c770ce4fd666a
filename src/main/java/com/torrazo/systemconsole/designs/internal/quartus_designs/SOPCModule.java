/*
 * Wraps one module from a sopcinfo report as a design node, attaching the module's kind/version
 * marker and its parameters. getCopyClasses lists which interfaces must be carried over when the
 * node is copied.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.sopcreport.ModuleReport;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.designs.internal.ModuleClassMarker;
import com.torrazo.systemconsole.designs.internal.hybrid.IFabricChildProvider;

import java.util.Arrays;
import java.util.List;

class SOPCModule extends DesignFileSystemNode {
    public SOPCModule(ModuleReport m, String name) {
        super(name);
        // With a null report the node carries only its name, with no marker, parameters or
        // self-registration.
        if (m != null) {
            ModuleClassMarker marker = new ModuleClassMarker(m.getKind(), m.getVersion());
            this.putInterface(ModuleClassMarker.class, marker);
            SOPCParameters params = new SOPCParameters(m);
            this.putInterface(SOPCParameters.class, params);
            this.putInterface(SOPCModule.class, this);
        }
    }

    static SOPCModule create(ModuleReport m, String name) {
        return new SOPCModule(m, name);
    }

    @Override
    List<Class<?>> getCopyClasses() {
        // IRegion, LinkPoint and IFabricChildProvider are not attached here, but are still copied
        // whenever they have been added to the node.
        return Arrays.asList(SOPCModule.class, SOPCParameters.class, IRegion.class, LinkPoint.class,
                IFabricChildProvider.class);
    }

}
