/*
 * Reads and writes program variable values and locations by queuing work on the node's system
 * executor. Each public method wraps its work in a VIEW-priority CallbackTask whose getRequest
 * resolves variables through the ILocation context supplied by the subclass's getContext. When the
 * caller passes no receiver, a SyncInfoRequest stands in and the method returns what its getInfo
 * gives back. When a receiver is given, the method returns null and the result goes to that
 * receiver. setValue is a one-element form of setValues.
 */
package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.IInfoRequest;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IVariableSet;
import com.torrazo.systemconsole.internal.core.CallbackTask;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemObject;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.program.model.ILocation;
import com.torrazo.systemconsole.program.model.IProgramVariable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class VariableSet extends SystemObject implements IVariableSet
{
   protected VariableSet(ISystemNode node)
   {
      super(node);
   }

   public List<IRegion> getLocation(final IProgramVariable pv, IInfoRequest<List<IRegion>> receiver)
         throws Exception
   {
      // sync stays null when the caller supplied a receiver, and that null later decides whether
      // the method returns a result or null.
      SyncInfoRequest<List<IRegion>> sync = null;
      if (receiver == null)
      {
         sync = new SyncInfoRequest<List<IRegion>>();
         receiver = sync;
      }
      getExecutor().addTask(new CallbackTask<List<IRegion>>(TaskPriority.VIEW, receiver){
         @Override
         protected List<IRegion> getRequest() throws Exception
         {
            // The context is fetched inside the task, so it reflects the state when the task runs,
            // not when it was queued.
            ILocation.ILocationContext context = getContext();
            return pv.getLocation().locations(context);
         }
      });
      // Example: getLocation(v, null) returns the regions from sync, while getLocation(v, r)
      // returns null and leaves the result to r.
      return (sync != null) ? sync.getInfo() : null;
   }
   
   public ByteBuffer getValue(final IProgramVariable pv, IInfoRequest<ByteBuffer> receiver)
         throws Exception
   {
      SyncInfoRequest<ByteBuffer> sync = null;
      if (receiver == null)
      {
         sync = new SyncInfoRequest<ByteBuffer>();
         receiver = sync;
      }
      getExecutor().addTask(new CallbackTask<ByteBuffer>(TaskPriority.VIEW, receiver)
      {
         @Override
         protected ByteBuffer getRequest() throws Exception
         {
            ILocation.ILocationContext context = getContext();
            return pv.getLocation().getValue(context);
         }
      });
      return (sync != null) ? sync.getInfo() : null;
   }
   
   public void setValue(final IProgramVariable var, ByteBuffer value, IInfoRequest<Void> receiver)
         throws Exception
   {
      // Wrapping both arguments in one-element lists makes the size check in setValues pass and
      // reuses its queuing.
      setValues(Collections.singletonList(var), Collections.singletonList(value), receiver);
   }
   
   public List<List<IRegion>> getLocations(final List<IProgramVariable> vars,
         IInfoRequest<List<List<IRegion>>> receiver)
         throws Exception
   {
      SyncInfoRequest<List<List<IRegion>>> sync = null;
      if (receiver == null)
      {
         sync = new SyncInfoRequest<List<List<IRegion>>>();
         receiver = sync;
      }
      getExecutor().addTask(new CallbackTask<List<List<IRegion>>>(TaskPriority.VIEW, receiver)
      {
         @Override
         protected List<List<IRegion>> getRequest() throws Exception
         {
            ILocation.ILocationContext context = getContext();
            // The result keeps the order of vars: position i holds the regions of vars.get(i).
            List<List<IRegion>> ret = new ArrayList<List<IRegion>>(vars.size());
            for (IProgramVariable v : vars)
            {
               ret.add(v.getLocation().locations(context));
            }
            return ret;
         }
      });
      return (sync != null) ? sync.getInfo() : null;
   }

   public List<ByteBuffer> getValues(final List<IProgramVariable> vars, IInfoRequest<List<ByteBuffer>> receiver)
         throws Exception
   {
      SyncInfoRequest<List<ByteBuffer>> sync = null;
      if (receiver == null)
      {
         sync = new SyncInfoRequest<List<ByteBuffer>>();
         receiver = sync;
      }
      getExecutor().addTask(new CallbackTask<List<ByteBuffer>>(TaskPriority.VIEW, receiver)
      {
         @Override
         protected List<ByteBuffer> getRequest() throws Exception
         {
            ILocation.ILocationContext context = getContext();
            // Values come back in the order of vars, one buffer per variable.
            List<ByteBuffer> ret = new ArrayList<ByteBuffer>(vars.size());
            for (IProgramVariable v : vars)
            {
               ret.add(v.getLocation().getValue(context));
            }
            return ret;
         }
      });
      return (sync != null) ? sync.getInfo() : null;
   }
   
   public void setValues(final List<IProgramVariable> vars, final List<ByteBuffer> values,
         IInfoRequest<Void> receiver)
         throws Exception
   {
      // The check runs before anything is queued, so mismatched lists throw on the caller's thread
      // and nothing is written.
      if (vars.size() != values.size())
      {
         throw new IllegalArgumentException("ProgramVariable list size must match value list size");
      }
      SyncInfoRequest<Void> sync = null;
      if (receiver == null)
      {
         sync = new SyncInfoRequest<Void>();
         receiver = sync;
      }
      getExecutor().addTask(new CallbackTask<Void>(TaskPriority.VIEW, receiver)
      {
         @Override
         protected Void getRequest() throws Exception
         {
            ILocation.ILocationContext context = getContext();
            // index pairs each variable with the value at the same position: with vars [a, b] and
            // values [x, y], x is written to a and then y to b.
            int index = 0;
            for (IProgramVariable v : vars)
            {
               v.getLocation().write(values.get(index++), context);
            }
            return null;
         }
      });
      if (sync != null)
      {
         // The result is Void and is discarded; the call only routes the no-receiver case through
         // sync before returning.
         sync.getInfo();
      }
   }
   
   protected abstract ILocation.ILocationContext getContext();
   
   public ByteBuffer createBufferForVariable(IProgramVariable var)
   {
      // The buffer is sized by the variable and created by the memory region of the current
      // context.
      final int size = var.getSize();
      final IRegion region = getContext().getMemory();
      return region.createBuffer(size);
   }
   
   /**
    * The executor is looked up on the node at first use and cached in the field below.
    */
   protected ISystemExecutor getExecutor() {
      if (executor == null)
         executor = node.getInterface(ISystemExecutor.class);
      return executor;
   }  
   
   private ISystemExecutor executor = null;
}
