package com.torrazo.systemconsole.busanalyzer;

import com.torrazo.systemconsole.trace.database.ITraceDecoder;

import java.util.List;
import java.util.Map;

/**
 * This interface used to collect a group of results from the instrument.
 * 
 * The timestamps of the results are not generally altered, but they may be
 * instantly collected.
 */
public interface IResultCollection
{
   /**
    * Generate an immutuable copy of the results.
    */
   public Map<ITraceDecoder.ITraceDecodeKey, List<IResult>> getResults();

   /**
    * Generate an immutuable copy of the results for the listed providers only.
    */
   public Map<ITraceDecoder.ITraceDecodeKey, List<IResult>> getResultsForProvider(IProvider provider);

   /**
    * The timestamp that the list of traffic starts at.
    */
   public long getFirstEventTimestamp();

   /**
    * The timestamp that the list of traffic ends at.
    */
   public long getLastEventTimestamp();
}
