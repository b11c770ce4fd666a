/*
 * Wraps a program-model subprogram as a debugger function whose region spans the subprogram's low
 * to high PC, and publishes it as a system node that carries both the function and the subprogram
 * interfaces. Arguments and locals are built lazily on first request: each parameter or variable
 * gets its own node wrapped in a Variable, and these nodes are grouped under an "arguments" or
 * "variables" node attached to the function node. The built lists are cached, so each group node
 * is added at most once.
 */
package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.program.model.IFormalParameter;
import com.torrazo.systemconsole.program.model.ISubprogram;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.internal.core.SubRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IFunction;
import com.torrazo.systemconsole.debugger.IVariable;
import com.torrazo.systemconsole.internal.core.SystemNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Function extends SubRegion implements IFunction {

    public Function(ISubprogram fcn, IRegion pgm) {
        super(fcn.getName(), pgm, fcn.getLowPc(), fcn.getHighPc());
        node = new SystemNode(fcn.getName());
        // Registering both interfaces lets code that holds only the node look up either the
        // debugger function or the underlying subprogram.
        node.putInterface(IFunction.class, this);
        node.putInterface(ISubprogram.class, fcn);

        f = fcn;

    }
    protected final ISystemNode node;

    @Override
    public ISystemNode getNode() {
        return node;
    }

    public String getName() {
        return f.getName();
    }

    @Override
    public String toString() {
        return node.getName();
    }
    private final ISubprogram f;
    private List<IVariable> args;
    private List<IVariable> locals;

    @Override
    public List<IVariable> getArguments() {
        // A null list means not yet built; later calls return the cached list without touching the
        // node tree again.
        if (args == null) {
            List<IFormalParameter> params = f.getParameters();
            args = new ArrayList<IVariable>(params.size());
            List<ISystemNode> nodes = new ArrayList<ISystemNode>(params.size());
            for (IFormalParameter param : params) {
                // This local shadows the field, so the loop's nodes are children, while the
                // insertion below targets the function's own node.
                ISystemNode node = new SystemNode(param.getName());
                IVariable var = new Variable(node, param);
                nodes.add(node);
                args.add(var);
            }
            ISystemNode argsNode = new SystemNode("arguments");
            argsNode.addChildren(0, nodes);
            // Index 0 means the group built later comes first: calling getLocals before
            // getArguments puts "arguments" ahead of "variables".
            node.addChildren(0, Collections.singletonList(argsNode));
        }
        return args;
    }

    @Override
    public List<IVariable> getLocals() {
        if (locals == null) {
            List<com.torrazo.systemconsole.program.model.IVariable> vars = f.getVariables();
            locals = new ArrayList<IVariable>(vars.size());
            List<ISystemNode> nodes = new ArrayList<ISystemNode>(vars.size());
            for (com.torrazo.systemconsole.program.model.IVariable v : vars) {
                ISystemNode node = new SystemNode(v.getName());
                IVariable var = new Variable(node, v);
                nodes.add(node);
                locals.add(var);
            }
            ISystemNode argsNode = new SystemNode("variables");
            argsNode.addChildren(0, nodes);
            node.addChildren(0, Collections.singletonList(argsNode));
        }
        return locals;
    }
}
