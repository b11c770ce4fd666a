/*
 * Sorts regions by ascending start address via IAddress.compareTo; regions with equal starts
 * compare equal whatever their ends.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IRegion;

import java.util.Comparator;

/**
 * Orders regions by their start address.
 */
public class RegionComparator
   implements Comparator<IRegion>
{
   public int compare(IRegion a, IRegion b)
   {
      return a.getStart().compareTo(b.getStart());
   }
}
