/*
 * Defines the trace_decoder service that the Tcl extension offers. Adding an instance takes one
 * script argument and builds a TclTraceDecoderFactory from the console, the node's name and that
 * script. The factory is attached to the node as its ITraceDecoderFactory and also registered with
 * the console's TraceDecoderBroker.
 */
package com.torrazo.systemconsole.trace.database.decoder;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.scripting.ISystemConsoleTclExtension;
import com.torrazo.systemconsole.trace.database.ITraceDecoderFactory;
import com.torrazo.systemconsole.trace.database.internal.TraceDecoderBroker;

public class TraceDecoderService
    implements ISystemConsoleTclExtension.ITCLInstantiableService
{
    private final ISystemConsole sys;

    TraceDecoderService(final ISystemConsole sys)
    {
        this.sys = sys;
    }

    public void addService(final ISystemNode node, final String[] args)
        throws RuntimeException
    {
        final String name = node.getName();
        // getArgumentCount reports one argument; if args is empty, this line throws
        // ArrayIndexOutOfBoundsException.
        final String script = args[0];
        final ITraceDecoderFactory factory = new TclTraceDecoderFactory(
            this.sys, name, script);
        node.putInterface(ITraceDecoderFactory.class, factory);
        TraceDecoderBroker.getInstance(this.sys).addFactory(factory);
    }

    public String getServiceName()
    {
        return "trace_decoder";
    }

    public Class<?> getInterface() 
    {
        return ITraceDecoderFactory.class;
    }

    public EServiceKind getServiceKind()
    {
        return EServiceKind.OTHERS;
    }

    public int getArgumentCount()
    {
        return 1;
    }

    public String getHelpString()
    {
        return "To instantiate a Trace Decoder service, " +
               "type 'add_service trace_decoder <instance_name> <script>'";
    }

}
