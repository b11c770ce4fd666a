package com.torrazo.systemconsole.busanalyzer;

import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.Collection;

/**
 * This interface defines a data provider used to obtain results for display.
 */
public interface IDataProvider
{
   /**
    * This provides the latest traffic that has occurred.
    */
   public IResultCollection getLatest();

   /**
    * This provides the latest traffic that has occurred, filtered by a provider
    * source.
    */
   public IResultCollection getLatest(IProviderFilter filter);

   /**
    * This provides all of the latest traffic up to the specified timestamp.
    */
   public IResultCollection getLatest(long time);

   /**
    * This provides all of the latest traffic up to the specified timestamp,
    * filtered by a provider source.
    */
   public IResultCollection getLatest(IProviderFilter filter, long time);

   /**
    * This provides a slice of result data between start time and stop time.
    */
   public IResultCollection getResultSlice(long start, long stop);

   /**
    * This provides a slice of result data between start time and stop time,
    * filtered by a provider source.
    */
   public IResultCollection getResultSlice(IProviderFilter filter, long start, long stop);

   /**
    * This provides the largest value that was encountered for the given key.
    * 
    * If the value is not an integral number, it may not be valid.
    */
   public Object getLargestForKey(ITraceDecoder.ITraceDecodeKey key);

   /**
    * This defines a filter of providers used to filter data provided from an
    * {@link IDataProvider}.
    */
   public interface IProviderFilter
   {
      /**
       * This list of results origin from the following providers only.
       */
      public Collection<IProvider> getIncluded();
   }
}
