package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.ISystemPlugin;

import java.util.List;

/**
 * Makes channels to a trace capture controller and lists the monitors it found.
 */
@ISystemPlugin.Service(name = "trace_capture", isLegacy = false)
public interface ITraceCaptureChannelFactory
   extends IChannelFactory<ITraceCaptureChannel, ITraceCaptureChannelFactory.TraceClaim>
{
   public static class TraceClaim
      implements IClaim
   {
      public static enum TraceClaimFlag
      {
         /** Full control; only one such channel at a time. */
         NORMAL,
         /** Register reads only. */
         READONLY
      }

      private final TraceClaimFlag flag;

      public TraceClaim(TraceClaimFlag flag)
      {
         this.flag = flag;
      }

      public TraceClaimFlag getFlag()
      {
         return flag;
      }

      public boolean isCompatible(IClaim other)
      {
         return !(other instanceof TraceClaim) || flag == TraceClaimFlag.READONLY
            || ((TraceClaim) other).flag == TraceClaimFlag.READONLY;
      }
   }

   public ITraceCaptureChannel create(List<TraceClaim> claims) throws Exception;

   public List<ITraceMonitor> getMonitors();
}
