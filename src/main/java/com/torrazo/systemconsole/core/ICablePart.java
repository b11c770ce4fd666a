package com.torrazo.systemconsole.core;

/**
 * A cable, or a part of one, that can tell its serial number and the ids of the board it is on.
 */
public interface ICablePart
{
   public static final class BoardTypeIds
   {
      public final int vendorId;
      public final int productId;

      public BoardTypeIds(int vendorId, int productId)
      {
         this.vendorId = vendorId;
         this.productId = productId;
      }

      @Override
      public String toString()
      {
         return String.format("%04x:%04x", vendorId, productId);
      }
   }

   public String getSerial();

   public BoardTypeIds getBoardTypeIds();
}
