/*
 * Describes one unwound call frame: the code address, the frame's memory region and the register
 * context produced while unwinding. The compile unit, function, line, arguments and locals are
 * looked up on each call through the program of the ITarget interface on the node, and nothing is
 * cached. Lookups give null, or 0 for the line, when there is no target, no program or no match
 * for the address. The constructor registers the frame on its node as IStackFrame.
 */
package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IStack;
import com.torrazo.systemconsole.debugger.IStackFrame;
import com.torrazo.systemconsole.debugger.ITarget;
import com.torrazo.systemconsole.program.IProgram;
import com.torrazo.systemconsole.program.model.ICompileUnit;
import com.torrazo.systemconsole.program.model.IFormalParameter;
import com.torrazo.systemconsole.program.model.ILineMapping;
import com.torrazo.systemconsole.program.model.ILocation;
import com.torrazo.systemconsole.program.model.ISubprogram;
import com.torrazo.systemconsole.program.model.IVariable;

import java.util.List;

public class StackFrame extends VariableSet implements IStackFrame
{
   public StackFrame(ISystemNode node,IAddress pc,ILocation.ILocationContext context,IRegion r)
   {
      super(node);
      this.pc=pc;
      this.context=context;
      this.region=r;
      node.putInterface(IStackFrame.class,this);
   }

   public IRegion getRegion()
   {
      return region;
   }

   protected ILocation.ILocationContext getContext()
   {
      return context;
   }

   public IAddress getAddress()
   {
      return pc;
   }

   public ICompileUnit getFile()
   {
      IProgram pgm=getProgram();
      ICompileUnit file=(pgm!=null ? pgm.getCompilationUnitAtAddress(pc) : null);

      return file;
   }

   public ISubprogram getFunction()
   {
      IProgram pgm=getProgram();
      ISubprogram fcn=(pgm!=null ? pgm.getFunctionAtAddress(getAddress())  : null);

      return fcn;
   }

   /**
    * Returns 0 when no line is known: there is no program, no compile unit at the address, or no
    * line mapping for it.
    */
   public int getLine()
   {
      ICompileUnit file=getFile();

      if (file!=null)
      {
         ILineMapping map=file.getLineMapping(pc);
         if (map!=null)
            return map.getLineNumber();
      }

      return 0;
   }

   public IStack getStack()
   {
      return node.<IStack>getInterface(IStack.class);
   }

   /**
    * Returns null when no function contains the frame's address; the local-variable lookup below
    * follows the same rule.
    */
   public List<IFormalParameter> getArguments()
   {
      ISubprogram fcn=getFunction();

      if (fcn!=null)
         return fcn.getParameters();

      return null;
   }

   public List<IVariable> getLocalVariables()
   {
      ISubprogram fcn=getFunction();

      if (fcn!=null)
         return fcn.getVariables();

      return null;
   }

   /**
    * The register values come from the per-frame context built while unwinding, not from the live
    * processor.
    */
   public IRegion getRegisters()
   {
      return context.getRegisters();
   }

   protected IProgram getProgram()
   {
      ITarget t=node.<ITarget>getInterface(ITarget.class);

      return (t!=null ? t.getProgram() : null);
   }

   /**
    * The label is the address text, followed by the function when one is found.
    */
   public String toString()
   {
      String label=getAddress().toString();
      ISubprogram fcn=getFunction();

      if (fcn!=null)
         label+=" "+fcn;

      return label;
   }

   private IAddress pc;
   private final IRegion region;
   protected final ILocation.ILocationContext context;
}
