/*
 * Wraps one memory read on a node's master channel, issued in two phases per monitoring step:
 * initiateOneEfficientRead starts an asynchronous read and stamps the start time, then
 * processOneEfficientRead waits for the bytes, stamps the end time and copies them into the
 * MemoryCache whose range contains the read. The constructor resolves the channel and that cache
 * once, so each step only repeats the two calls, in that order. The timing getters let callers
 * compute the read duration and the time between successive reads.
 */
package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.monitor.IMemoryRange;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * One memory read issued on a master channel during the processing of one step;
 * the data read is stored into its associated data cache.
 */

public class EfficientRead
{

  // ---
  public final IMasterChannel memory_channel;
  public final IMemoryRange efficient_read_range;
  private MemoryCache associated_datacache;
  private Future<ByteBuffer> futureBuffer;
  
  private final IAddress iaddress; // cached for speed-up
  private final int span_in_byte;
  
  private long current_preread_time;
  private long current_postread_time;
  private long previous_postread_time;
  
  public EfficientRead(ISystemNode master_node, IMemoryRange efficient_read_range, 
      List<MemoryCache> read_cache_for_node)
  {
    memory_channel = MonitorSerivceMasterChannel.find(master_node, false).getMasterChannel();
    if (memory_channel == null)
    {
      throw new IllegalArgumentException("Tha master/node intendded to be used for this efficient_read has no associated memory service");
    }
    
    this.efficient_read_range = efficient_read_range;
    this.iaddress =  new Address32(efficient_read_range.getStartAddress());
    this.span_in_byte = (int)efficient_read_range.getSpanInByte();
    
    MemoryCache associated_cache = null;
    // When several caches contain the range, the last matching one in the list wins; if none
    // matches, the constructor throws.
    for (MemoryCache cache : read_cache_for_node)
    {
      if (efficient_read_range.isFullyInside(cache.getMemoryRange()))
      {
        associated_cache = cache;
      }
    }
    if (associated_cache != null)
    {
      associated_datacache = associated_cache;
    } 
    else
    {
      throw new IllegalArgumentException("This EfficientRead can't find its associated data-cache "+
          efficient_read_range);
    }
  }

  public synchronized void initiateOneEfficientRead() throws Exception 
  { // about to perform the costly operation
    // The old end time is kept before the new read starts, so getPrevious_postread_time reports
    // the end of the prior step.
    previous_postread_time = current_postread_time;
    current_preread_time = System.currentTimeMillis();
    // This only starts the read; processOneEfficientRead must follow to collect it, otherwise
    // futureBuffer is null or still holds the previous step's read.
    futureBuffer = memory_channel.readMemory(iaddress, span_in_byte);
  }
  public synchronized void processOneEfficientRead() throws Exception 
  {
    // wait a maximum of 30 seconds before giving up, so that we don't block
    // the whole thing am otherwise
    ByteBuffer buffer = futureBuffer.get(30, TimeUnit.SECONDS);
    current_postread_time = System.currentTimeMillis();
    // Rewinding sets the position back to zero, so the cache takes the bytes from their start.
    buffer.rewind();
    associated_datacache.setData(efficient_read_range, buffer); // takes the
    // buffer "AS IS".
  }
  
  synchronized public long getCurrent_preread_time()
  {
    return current_preread_time;
  }

  synchronized public long getCurrent_postread_time()
  {
    return current_postread_time;
  }

  synchronized public long getPrevious_postread_time()
  {
    return previous_postread_time;
  }

  synchronized public MemoryCache getAssociated_datacache()
  {
    return associated_datacache;
  }
}
