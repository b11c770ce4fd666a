/*
 * Lets Tcl scripts create GDB servers. The extension names itself as the one instantiable service
 * and maps the gdbserver service name to GdbServer. addService turns the two script arguments into
 * a server on the given node. It resolves the processor path in the virtual filesystem and parses
 * and range-checks the port before anything is built; each failure throws a RuntimeException whose
 * message ends with "GDB server not added."
 */
package com.torrazo.systemconsole.gdbserver;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.scripting.ISystemConsoleTclExtension;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Adds the gdbserver service type and "add_service gdbserver name processor-path port".
 */
public class GdbServerTclExtension implements ISystemConsoleTclExtension, ISystemConsoleTclExtension.ITCLInstantiableService
{
    private final ISystemConsole sysc;

    public GdbServerTclExtension(ISystemConsole sysc)
    {
        this.sysc = sysc;
    }

    @Override
    public Set<ITCLInstantiableService> getInstantiableServices()
    {
        return Collections.<ITCLInstantiableService> singleton(this);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Map<String, Class> getServiceTypes()
    {
        return Collections.<String, Class> singletonMap(GdbServer.SERVICE_NAME, GdbServer.class);
    }

    @Override
    public void addService(ISystemNode node, String[] args) throws RuntimeException
    {
        // args[0] is the processor service path and args[1] the port, matching getArgumentCount.
        ISystemNode target = sysc.getVirtualFilesystem().findPath(args[0]);
        // A path that does not resolve and a node without an IProcessor both give the same error.
        IProcessor processor = target != null ? target.getInterface(IProcessor.class) : null;
        if (processor == null)
            throw new RuntimeException(args[0] + " is not a processor. GDB server not added.");
        int port;
        try
        {
            port = Integer.parseInt(args[1]);
        }
        catch (NumberFormatException e)
        {
            throw new RuntimeException("Cannot parse port number from " + args[1] + ". GDB server not added.");
        }
        // Accepts 0 to 65535. For example, "70000" parses but is rejected here, while "abc"
        // already fails at parseInt above.
        if (port < 0 || port > 65535)
            throw new RuntimeException("An invalid port number was given: " + port + ". GDB server not added.");
        // The new server registers itself on the node in its constructor, so the reference need
        // not be kept; it starts listening only once opened.
        new GdbServer(node, processor, port);
    }

    @Override
    public String getServiceName()
    {
        return GdbServer.SERVICE_NAME;
    }

    @Override
    public Class<?> getInterface()
    {
        return GdbServer.class;
    }

    @Override
    public EServiceKind getServiceKind()
    {
        return EServiceKind.OTHERS;
    }

    @Override
    public int getArgumentCount()
    {
        return 2;
    }

    @Override
    public String getHelpString()
    {
        return "add_service gdbserver <name> <processor service path> <TCP port>: serves the processor to GDB on the port once opened";
    }
}
