package com.torrazo.systemconsole.internal.core.services;

/**
 * What a discovered debug connection is for, as its soft logic reports it in a purpose code.
 */
public class DebugConnectionDiscovery
{
   public static enum ConnectionUsage
   {
      TRANSACTO(0), CONFIGROM(1), DPX_DEBUG(2), DUAL_DPX_DEBUG(3), UNKNOWN(-1);

      private final int purpose;

      private ConnectionUsage(int purpose)
      {
         this.purpose = purpose;
      }

      public int getPurposeId()
      {
         return purpose;
      }

      /**
       * The usage with the given purpose code, or null if there is none.
       */
      public static ConnectionUsage valueOfPurpose(int purpose)
      {
         for (ConnectionUsage u : values())
            if (u.purpose == purpose)
               return u;
         return null;
      }
   }
}
