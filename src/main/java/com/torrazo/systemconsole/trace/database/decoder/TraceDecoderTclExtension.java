/*
 * Adds the trace decoder to the console's Tcl scripting as one instantiable service,
 * trace_decoder. A new TraceDecoderService is created on each call, and the extension declares no
 * service types.
 */
package com.torrazo.systemconsole.trace.database.decoder;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.scripting.ISystemConsoleTclExtension;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class TraceDecoderTclExtension implements ISystemConsoleTclExtension 
{
    private final ISystemConsole sys;

    public TraceDecoderTclExtension(final ISystemConsole sys)
    {
        this.sys = sys;
    }
    
    public Set<ITCLInstantiableService> getInstantiableServices() 
    {
        return Collections.<ITCLInstantiableService> singleton(
            new TraceDecoderService(sys));
    }

    public Map<String, Class> getServiceTypes() 
    {
        return Collections.emptyMap();
    }
}
