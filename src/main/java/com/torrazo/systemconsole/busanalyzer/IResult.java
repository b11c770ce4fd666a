package com.torrazo.systemconsole.busanalyzer;

import com.torrazo.systemconsole.trace.database.ITraceDisplayNode;
import com.torrazo.systemconsole.trace.database.ITraceEvent;

/**
 * One decoded value from a single trace event, tagged with the provider that produced it. getType
 * tells the display how to read getValue.
 */
public interface IResult
{
   /**
    * This is the type of display that can be used to present the results.
    */
   public ITraceDisplayNode.TraceDisplayNodeType getType();

   /**
    * The value of the result... may be multiple types depending on the nature of
    * the type.
    */
   public Object getValue();

   /**
    * This is the provider that created this result.
    */
   public IProvider getProvider();

   /**
    * This is the ITraceEvent that created this result.
    */
   public ITraceEvent getEvent();

   /**
    * The timestamp that this result occurred/completed at.
    */
   public long getTimestamp();
}
