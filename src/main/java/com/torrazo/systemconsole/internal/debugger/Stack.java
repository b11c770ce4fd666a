/*
 * Keeps a thread's call stack as the child nodes of the thread's system node. It is rebuilt from
 * DWARF call-frame information whenever the thread stops and cleared whenever it starts. Unwinding
 * reads the program counter and stack pointer and walks the frames with the unwind rules. Each
 * frame covers the memory from its start up to its canonical frame address (CFA), and the rules
 * derive the next frame's registers and return address. The stack is flagged corrupt when rules
 * are missing or evaluation throws, and the frames found so far are kept.
 */
package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.debugger.IMemory;
import com.torrazo.systemconsole.debugger.IStack;
import com.torrazo.systemconsole.debugger.IStackFrame;
import com.torrazo.systemconsole.debugger.ITarget;
import com.torrazo.systemconsole.debugger.IThread;
import com.torrazo.systemconsole.debugger.maker.IStackMaker;
import com.torrazo.systemconsole.dwarf.IDWARF;
import com.torrazo.systemconsole.dwarf.IVirtualUnwindRuleset;
import com.torrazo.systemconsole.internal.debugger.ObservableList;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.dwarf.LocationContext;
import com.torrazo.systemconsole.program.IProgram;
import com.torrazo.systemconsole.program.model.ILocation;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Stack extends ObservableList<IStackFrame> implements IStack,IThread.IThreadListener
{
   public Stack(ISystemNode node)
   {
      super(node,IStackFrame.class);

      node.putInterface(IStack.class,this);

      IThread thr=node.<IThread>getInterface(IThread.class);

      // A thread that is already suspended will not report stopped again, so the stack is filled
      // immediately.
      if (thr.isSuspended())
         stopped(thr);
   }

   public IRegion getLocation()
   {
      return location;
   }

   /**
    * Drops every frame node and resets the region and corruption flag; failures are logged rather
    * than thrown.
    */
   public void started(IThread t)
   {
      try
      {
         node.removeChildren(node.getChildren());
         location=null;
         corrupt=false;
      }
      catch (Exception e)
      {
         Logger l=node.<Logger>getInterface(Logger.class);

         l.log(Level.SEVERE,e.getLocalizedMessage(),e);
      }
   }

   public void stopped(IThread t)
   {
      try
      {
         java.util.List<IStackFrame> frames=unwind();

         if (frames!=null)
         {
            java.util.List<ISystemNode> nodes=new ArrayList(frames.size());

            for (IStackFrame frame : frames)
               nodes.add(frame.getNode());

            // Frame nodes are inserted at the front in unwind order, innermost frame first; when
            // no DWARF data is available nothing is added.
            node.addChildren(0,nodes);
         }
      }
      catch (Exception e)
      {
         Logger l=node.<Logger>getInterface(Logger.class);

         l.log(Level.SEVERE,e.getLocalizedMessage(),e);
      }
   }

   protected List<IStackFrame> unwind() throws Exception
   {
      IProcessorService ps=node.<IProcessorService>getInterface(IProcessorService.class);
      IProgram pgm=getProgram();

      // The stack region is computed first because unwindUsingDwarf uses it as the bound for every
      // CFA.
      location=computeStackLocationBeforeUnwind(pgm,ps);

      IDWARF dwarf=(pgm!=null ? pgm.getNode().<IDWARF>getInterface(IDWARF.class) : null);

      if (dwarf!=null)
         return unwindUsingDwarf(dwarf,ps);

      return null;
   }

   /**
    * Hook that returns null here, so unwinding is bounded only by the current frame start unless a
    * subclass supplies a stack region.
    */
   protected IRegion computeStackLocationBeforeUnwind(IProgram pgm,IProcessorService ps) throws Exception
   {
      return null;
   }

   protected List<IStackFrame> unwindUsingDwarf(IDWARF dwarf,IProcessorService ps) throws Exception
   {
      List<IStackFrame> frames=new ArrayList();
      // The program counter and stack pointer are fetched through Utility's 32-bit register helper
      // and become the first code address and frame start.
      long pc=Utility.getUnsigned32Register(ps.getProgramCounter());
      long sp=Utility.getUnsigned32Register(ps.getStackPointer());

      IMemory mem=node.<IMemory>getInterface(IMemory.class);
      LocationContext context=new LocationContext(mem,new ProcessorRegisterSet(ps));

      IAddress codeAddr=mem.createAddress(pc);
      IAddress frameStart=mem.createAddress(sp);

      // The loop ends when the code address becomes null: after a boundary frame, an exception, or
      // a null return address from the rules.
      while (codeAddr!=null)
      {
         IVirtualUnwindRuleset frameRules=dwarf.getCallFrameInfo(codeAddr);
         // With no call-frame rules for this address the walk cannot continue, so the stack is
         // flagged corrupt and the frames gathered so far are returned.
         if (frameRules==null)
         {
            corrupt=true;
            break;
         }
         else
         {
            try
            {
               // Stop unwinding when the frame address leaves the known stack region
               // or lies below the start of the current frame.
               boolean done=false;
               IAddress cfa=frameRules.getCannonicalFrameAddress(context);

               // A CFA outside the known stack region, or below the current frame start, ends the
               // walk. That last frame is cut off at the region end, or at its own start when no
               // region is known.
               if ((location!=null && !location.containsAddress(cfa)) ||
                   (cfa.compareTo(frameStart)<0))
               {
                  cfa=(location!=null ? location.getEnd() : frameStart);
                  done=true;
               }

               // The name labels the frame's memory subregion and also prefixes the register set
               // built for the next frame.
               String cfaName="cfa-"+cfa.toString();

               IRegion frameRegion=mem.createSubRegion(cfaName,frameStart,cfa);

               frames.add(createFrame(codeAddr,context,frameRegion));
               // The caller's register context is derived from this frame's rules, so the return
               // address and next CFA are evaluated with the caller's registers.
               context=new LocationContext(mem,
                                  frameRules.getRegistersForNextFrame(cfaName+"-registers",context));

               codeAddr=(!done ? frameRules.getReturnAddress(context) : null);
               frameStart=cfa;
            }
            catch (Exception e)
            {
               // Any failure while evaluating the rules flags the stack corrupt, logs a warning
               // and ends the walk with the frames gathered so far.
               corrupt=true;

               Logger l=node.<Logger>getInterface(Logger.class);

               l.log(Level.WARNING,"Unable to cleanly unwind stack",e);
               codeAddr=null;
            }
         }
      }

      return frames;
   }

   public boolean isCorrupt()
   {
      return corrupt;
   }

   public IThread.IThreadListener getListener()
   {
      return this;
   }

   public IThread getThread()
   {
      return node.<IThread>getInterface(IThread.class);
   }

   protected IProgram getProgram()
   {
      ITarget t=node.<ITarget>getInterface(ITarget.class);

      return (t!=null ? t.getProgram() : null);
   }

   protected IStackFrame createFrame(IAddress pc,ILocation.ILocationContext context,IRegion r)
   {
      // The frame gets its own node; stopped later attaches it as a child of the stack node.
      ISystemNode f=new SystemNode(null);      // Node without a parent

      return new StackFrame(f,pc,context,r);
   }

   protected IMemory getMemory()
   {
      if (mem==null)
         mem=node.<IMemory>getInterface(IMemory.class);

      return mem;
   }

   /**
    * Bounds of the stack memory, reassigned at the start of each unwind; null means no bound is
    * known.
    */
   protected IRegion location=null;

   private IMemory mem;
   /**
    * Set when an unwind fails; started clears it.
    */
   private boolean corrupt=false;

   /**
    * Factory that builds a stack for a thread node.
    */
   public static class Maker implements IStackMaker
   {
      public IStack createStack(ISystemNode node)
      {
         return new Stack(node);
      }
   }
}
