/*
 * Holds an immutable pair of a module class name and a version string, and is published as the
 * service named module_class_marker.
 */
package com.torrazo.systemconsole.designs.internal;

import com.torrazo.systemconsole.core.ISystemPlugin;

@ISystemPlugin.Service(name="module_class_marker")
public class ModuleClassMarker {
    public ModuleClassMarker(String moduleClassName, String version) {
        this.moduleClassName = moduleClassName;
        this.version = version;
        
    }

    public String getVersion() { return version; }

    public String getModuleClassName() { return moduleClassName; }
    
    private final String moduleClassName;
    private final String version;
}
