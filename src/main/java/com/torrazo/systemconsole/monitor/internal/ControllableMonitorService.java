package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.monitor.IControllableMonitorService;
import com.torrazo.systemconsole.monitor.IMemoryAccessGroupper;
import com.torrazo.systemconsole.monitor.IMemoryRange;
import com.torrazo.systemconsole.monitor.IMonitorListener;
import com.torrazo.systemconsole.monitor.IMonitorService;
import com.torrazo.systemconsole.monitor.IMonitorServiceEvent;
import com.torrazo.systemconsole.monitor.IReadResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *	Implementation de MonitorService
 */
public class ControllableMonitorService implements IControllableMonitorService, IMonitorService 
{
	private long period;
	private final IMemoryAccessGroupper grouper;
	final private SimpleMonitorService simple_monitor_service ;
	
	private StringBuffer logger_for_tests;
	/**
	 * Milliseconds to wait for each listener notification.
	 */
	final static public long TIMEOUT = 5000;
 
	/**
	 * Markers appended to the test log: START when the refresher thread begins, STOP when it
	 * exits, EXCEPTION when a step fails.
	 */
	final static char START     = 'A';
	final static char STOP      = 'O';
	final static char EXCEPTION = 'E';

	/**
	 * A null grouper means each aligned read is issued as is. The period is in ms, and 0 disables
	 * periodic refresh.
	 */
	ControllableMonitorService(long period, IMemoryAccessGroupper groupper) throws IllegalArgumentException
	{
		validatePeriod(period);
		this.grouper = groupper;
		this.period = period;
		
		simple_monitor_service = new SimpleMonitorService();
		logger_for_tests = new StringBuffer();
	}
	
	//========================================================
	// implementation of the IMonitorService interface
	//========================================================
	
	private void validatePeriod(long period) throws IllegalArgumentException
  {
	  if (period < 0) throw new IllegalArgumentException(
      "The value of \"period\" must be either positive (ms) or 0 (means no periodic refresh)." );
  }

  @Override
	public IMonitorService getIMonitorService() 
	{
	  return simple_monitor_service;
	}

	//========================================================
	
  @Override
  public synchronized void setPeriod(long period) throws IllegalArgumentException 
  {
    validatePeriod(period);
    this.period = period;

    // A positive period starts the refresher if it is not running and a listener exists, and 0
    // interrupts it.
    if (period > 0)
    {
      simple_monitor_service.refresher.restart();
    }
    else
    {
      simple_monitor_service.refresher.stop();
    }
  }

  @Override
  public synchronized long getPeriod() 
  {
    return simple_monitor_service.getPeriod();
  }

  @Override
	public void addMonitorListener(IMonitorListener monitor_listener, Map<ISystemNode, List<IMemoryRange>> reads,
			Map<ISystemNode, Collection<IMemoryRange>> safe_areas) throws IllegalArgumentException 
	{
	  simple_monitor_service.addMonitorListener(monitor_listener, reads, safe_areas);
	}

  @Override
	public void removeMonitorListener(IMonitorListener monitor_listener) 
	{
	  simple_monitor_service.removeMonitorListener(monitor_listener);
	}

  @Override
  public void forceOneRead() throws Exception
  {
    // Runs one step on the calling thread, apart from the refresher. On failure the listeners are
    // notified and the exception reaches the caller.
    simple_monitor_service.processOneStep();
  }

  private class SimpleMonitorService implements IMonitorService
	{
    /**
     * Weak keys: a listener no longer referenced elsewhere is dropped at garbage collection
     * without removeMonitorListener being called.
     */
    private final WeakHashMap <IMonitorListener, SubscriberSpecs> listeners;
    private Map<ISystemNode, List<EfficientRead>> efficient_reads;
    private Map<ISystemNode, List<MemoryCache>>   data_cache;
    private int current_number_of_listener;
    private long previous_step_time = 0;
    private final AtomicBoolean first_point = new AtomicBoolean(false);
    private final Refresher refresher;
    ExecutorService propgation_executor;
    
    SimpleMonitorService()
    {
      listeners = new WeakHashMap<IMonitorListener, SubscriberSpecs>();
      current_number_of_listener = 0;
      refresher = new Refresher();
      
      first_point.set(true); // the refresher sets it again when it starts

      efficient_reads = new HashMap<ISystemNode, List<EfficientRead> >();
      data_cache       = new HashMap<ISystemNode, List<MemoryCache>>();

      // a single thread, so that the listener notifications are serialized
      propgation_executor = Executors.newSingleThreadExecutor();
    }
    
    /**
     * Shuts down the notification thread; tasks already submitted still run.
     */
    @Override
    public void finalize()
    {
      try
      {
        propgation_executor.shutdown();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }

    //========================================================
    // First phase (processes the logic upstream from monitor calculations)
    //========================================================
		
    private void propagateListenersChanges() throws IllegalArgumentException
    {
      // The cached count is refreshed only here. With no listener left, the previous read plan is
      // kept and the refresher stops through shouldKeepRunning instead.
      current_number_of_listener = listeners.size();
      if (current_number_of_listener == 0)
      {
        return;
      }

      // gather all the needed data for each node, across all listeners
      Collection<Map<ISystemNode, Collection<IMemoryRange>>> temp_all_reads = new LinkedList<Map<ISystemNode, Collection<IMemoryRange>>>() ;
      Collection<Map<ISystemNode, Collection<IMemoryRange>>> temp_all_safe_areas = new LinkedList<Map<ISystemNode, Collection<IMemoryRange>>>() ;  
      for (IMonitorListener listener : listeners.keySet()) 
      {
        SubscriberSpecs specs = listeners.get(listener);
        temp_all_reads.add(specs.aligned_reads);
        temp_all_safe_areas.add(specs.safe_areas);
      } 
      // Ranges from all listeners are concatenated per node and duplicates are kept. Without a
      // grouper, two listeners asking for the same aligned range therefore yield two reads of it.
      Map<ISystemNode, Collection<IMemoryRange>> temp_all_reads_per_node = organizePerISystemNode(temp_all_reads);
      Map<ISystemNode, Collection<IMemoryRange>> temp_all_safe_areas_per_node = organizePerISystemNode(temp_all_safe_areas);

      // for each node: generate an optimized read plan
      efficient_reads = new HashMap<ISystemNode, List<EfficientRead> >();
      data_cache       = new HashMap<ISystemNode, List<MemoryCache>>();
      for (ISystemNode node : temp_all_reads_per_node.keySet())
      {
        Collection<IMemoryRange> reads_for_node = temp_all_reads_per_node.get(node);
        if (grouper != null)
        {
        	reads_for_node =  grouper.generateGrouppedMemoryAccesses(reads_for_node, 
        			temp_all_safe_areas_per_node.get(node));
        }
        // Caches are built from the merged ranges, while reads are issued for the unmerged ones.
        // Each EfficientRead must lie fully inside one cache or its constructor throws.
        List<IMemoryRange> nonmerged_efficient_ranges = UtilsMemoryRange.collection2list(reads_for_node);
        List<IMemoryRange> merged_efficient_ranges = MemoryRange.tidy(nonmerged_efficient_ranges);
        List<MemoryCache> efficient_read_cache_for_node = new LinkedList<MemoryCache>();
        for (IMemoryRange merged_efficient_range : merged_efficient_ranges)
        {
          efficient_read_cache_for_node.add(new MemoryCache(merged_efficient_range));
        }
        data_cache.put(node, efficient_read_cache_for_node);
        
        List<EfficientRead> efficient_reads_for_node = new LinkedList<EfficientRead>();
        for(IMemoryRange read_for_node : reads_for_node)
        {
          efficient_reads_for_node.add(new EfficientRead(node, read_for_node, efficient_read_cache_for_node));
        }
        efficient_reads.put(node, efficient_reads_for_node);
        
      }

      // for all listeners
      for (IMonitorListener listener : listeners.keySet()) 
      {
        // Every subscriber's reads are rebound to the new caches and reads. A read left without a
        // cache or without an overlapping efficient read aborts the rebuild.
        for (ComplexReadInfo complex_read : listeners.get(listener).complex_reads)
        {
          boolean updated = complex_read.updateAssociations(efficient_reads, data_cache);
          if (!updated) // safety
          {
            throw new RuntimeException("The algorithm lost the following aligned access: " + complex_read.aligned_read);
          }
        }
      }

    }
    
    private Map<ISystemNode, Collection<IMemoryRange>> organizePerISystemNode(
        Collection<Map<ISystemNode, Collection<IMemoryRange>>> maps)
    {
      Map<ISystemNode, Collection<IMemoryRange>> result = new HashMap<ISystemNode, Collection<IMemoryRange>>();      
      for (Map<ISystemNode, Collection<IMemoryRange>> map : maps)
      {
        for (ISystemNode node : map.keySet())
        {
          if (!result.containsKey(node))
          {
            result.put(node, new LinkedList<IMemoryRange>());
          }
          Collection<IMemoryRange> result_ranges = result.get(node);
          for (IMemoryRange range : map.get(node))
          {
            result_ranges.add(range);
          }
        }
      }
      return result;      
    }
    
    /**
     * The inputs reads & safe_areas follow the format of the ones of the master function, but
     * this does not produce flat collections of memory ranges, only divided per node.
     */
		@Override
		public synchronized void addMonitorListener(IMonitorListener monitor_listener,
		    Map<ISystemNode, List<IMemoryRange>> reads, Map<ISystemNode, Collection<IMemoryRange>> safe_areas)
        throws IllegalArgumentException
      {
				if (monitor_listener == null)
				{
          throw new IllegalArgumentException("The IMonitorListener can't be null");				  
				}
				if (reads == null || reads.size() == 0)
				{
          throw new IllegalArgumentException("The requested reads can't be null or empty");				  
				}
        if (safe_areas == null || safe_areas.size() == 0)
        {
          throw new IllegalArgumentException("The safe areas can't be null or empty");          
        }
        // The old entry is removed before the new specs are validated, so a rejected
        // re-registration leaves the listener unsubscribed.
        listeners.remove(monitor_listener); // just in case
        SubscriberSpecs ss = new SubscriberSpecs(reads, safe_areas);
        listeners.put(monitor_listener, ss);

        propagateListenersChanges();

				// A thread is started only if none is running and the period is positive;
				// otherwise the next step picks up the new plan.
				refresher.restart();
      }

    @Override
    public synchronized long getPeriod()
    {
      return ControllableMonitorService.this.period;
    }		

		@Override
		public synchronized void removeMonitorListener(IMonitorListener monitor_listener) 
		{
			listeners.remove(monitor_listener);
			propagateListenersChanges();
			
			if (!shouldKeepRunning())
			{
			  refresher.stop();
			}
		}
		
    int detectAndPropagateSilentListenersListChanges()
    {
      // A listener dropped from the weak map is noticed here by comparing the cached count with
      // the live size, which triggers a rebuild of the plan. Returns how many went away silently.
      int nb_silent_removals = current_number_of_listener - listeners.size();
      if (nb_silent_removals > 0)
      {
        propagateListenersChanges();
      }
      return nb_silent_removals;
    }
		
		private boolean isThereAnyListenerLeft()
		{
			return (current_number_of_listener > 0);
		}
		
		private boolean shouldKeepRunning()
		{
			if (getPeriod() <= 0)
			{
				return false;
			}			
			return isThereAnyListenerLeft();
		}

		//========================================================
		// periodic processing of the monitor calculations
		//========================================================

		private class Refresher implements Runnable
		{
		  private Thread internal_singleuse_thread;

		  public synchronized void stop()
		  {
		    if ((internal_singleuse_thread != null) &&
		        !internal_singleuse_thread.isInterrupted())
		    {
		      internal_singleuse_thread.interrupt();
		    }
		  }

		  public synchronized boolean isInterrupted()
      {
        if ((internal_singleuse_thread != null) &&
            internal_singleuse_thread.isInterrupted())
        {
          return true;
        }
        return false;
      }
		  
      /**
       * Called by the refresher thread itself on every exit; STOP in the test log pairs with
       * START.
       */
      private synchronized void buryThread()
      {
        if (internal_singleuse_thread == Thread.currentThread())
        {
          internal_singleuse_thread = null; // just in case
        }
        
        // log
        logger_for_tests.append(STOP);
      }		  

		  public void restart()
		  {
		    boolean keep_running = shouldKeepRunning(); // evaluated before taking the refresher lock
		    synchronized (this)
		    {
		      if (!isRunning() && keep_running)
		      {
  		      // reminder: the thread used here should die by itself 
		        //    when there is no more listener to be refreshed.
		        // it is also exited when a period of 0 is set.
		        internal_singleuse_thread = new Thread(this, "internal_singleuse_thread");
		        internal_singleuse_thread.start();

		        first_point.set(true); // init to true, and the refresher will put it to false
		      }
		    }
		  }

		  /**
		   * An interrupted thread counts as not running even before it has exited.
		   */
		  public synchronized boolean isRunning()
		  {
		    if ((internal_singleuse_thread != null) &&
		        internal_singleuse_thread.isAlive() && !internal_singleuse_thread.isInterrupted())
        {
          return true;
        }
		    return false;
		  }
		  
      @Override
      public void run()
      {

        try
        {
          // log
          logger_for_tests.append(START);

          // The loop ends when the period is 0, no listener is left, or any exception escapes,
          // including the interrupt raised by stop. Every exit goes through buryThread.
          while(shouldKeepRunning())
          {
            // does the real measurement and propagate the results to listeners
            long myperiod = processOneStep();

            if (isInterrupted()) // because the sleep below may not not throw the correct exception
            {
              throw new InterruptedException(); // normal & expected exit
            }

            // Sleeping after the step means there is no catch-up: with a period of 1000 ms and a
            // 50 ms step, steps start about 1050 ms apart. The period is read again at each step,
            // so setPeriod takes effect after the current sleep.
            Thread.sleep(myperiod);
          }

        } 
        catch (Exception e) { // normal exit if interrupted, otherwise the loop is stopped anyway
        }

        // bury our own thread
        buryThread();
      }
		}


		/**
		 * One monitoring step. It holds the service lock the whole time, so
		 * add/removeMonitorListener wait until the step and its listener notifications are done.
		 * On any failure every listener gets the exception and it is rethrown, which ends the
		 * refresher loop. Listeners stay registered in that case.
		 */
		private synchronized long processOneStep() throws Exception
		{
      try
      {
        // send all the requested reads, and wait for the reply.
        // (ensure at the same time that there is no "catch up mechanism"
        // that could cause a activation burst.
        long before_all_reads = System.currentTimeMillis();

        // iterate one time on all the "efficient_reads"
        // and initiating the request all at once.
        for (List<EfficientRead> efficient_reads_sublist : efficient_reads.values())
        {
          // All reads are initiated before any is awaited, so their transfers can overlap.
          // global_duration therefore measures the whole batch, not the sum of single reads.
          for (EfficientRead efficient_read : efficient_reads_sublist)
          {
            efficient_read.initiateOneEfficientRead();
          }
        }  

        // iterate a second time on all the "efficient_reads"
        // processing the data as soon as readable (blocking for the one not yet ready)
        for (List<EfficientRead> efficient_reads_sublist : efficient_reads.values())
        {
          for (EfficientRead efficient_read : efficient_reads_sublist)
          {
            efficient_read.processOneEfficientRead(); // or throws an Exception
          }
        }
        long current_step_time = System.currentTimeMillis();
        
        long global_duration = current_step_time - before_all_reads;
        // previous_step_time starts at 0, so the first delta would be the whole epoch time in ms,
        // and first_point forces it to 0. Example: steps ending at 10000 and 11050 ms give a delta
        // of 1050.
        long global_delta_t = current_step_time - previous_step_time;
        previous_step_time = current_step_time;

        if (first_point.get()) // will occur only on the very first time
        {
          global_delta_t = 0; // we don't know which delta to use, since we lost a point.
        }
        sendNewDataToListeners(global_delta_t, global_duration);

        // check changes in the list of listeners (mainly in case one was just silently closed/deleted)
        detectAndPropagateSilentListenersListChanges();

        // first_point is cleared only after the data has been sent, because outputOneRequestedRead
        // also reads it to zero each per-read delta of the first step.
        if (first_point.get())
        {
          first_point.set(false);
        }

      }
      catch (InterruptedException ie)
      {
        throw ie; // ordinary stop, the listeners are not notified
      }
      catch (Exception e)
      {
        // log
        logger_for_tests.append(EXCEPTION);

        e.printStackTrace();          

        // !!!!
        // Notify all the listeners.
        // (ONLY CASE where a listener is still active when removeListener is NOT explicitly called)
        // NOTE: if the global algorithm has a bug, or if something in the input has changed underneath, 
        // this is not them that should receive this exception, because there no warranty is given about
        // the stability of the monitor service service (so, we might not be in an operating mode).
        
        for (IMonitorListener l : listeners.keySet())
        {
          // The exception reaches each listener through the same single-thread executor, one after
          // another.
          MonitorServiceExceptionPropagationTask task_exc = 
              new MonitorServiceExceptionPropagationTask(l, e);
            
          Future<?> future_exc = propgation_executor.submit(task_exc);
          
          // we still wait maxium for that
          try
          {
            future_exc.get(TIMEOUT, TimeUnit.MILLISECONDS);
          }
          catch(Exception ie)
          {
          }
        } 
        
        // !!!!
        // terminate myself !!! (FATAL ERROR)
        
        throw e; // stops the loop if problems in any processing step
      } // clearly, this internal thread will have to finish by itself.
      
      return getPeriod();
		}

		private void sendNewDataToListeners(long global_delta_t, long global_duration) 
		      throws InterruptedException
		{
			List<IMonitorListener> to_be_removed = new LinkedList<IMonitorListener>();
			for (IMonitorListener listener : listeners.keySet()) 
			{
			  
			  // generates the correct data for the particular listeners (if several
			  // are listening to the same node)
				Map<ISystemNode, List<IReadResult>> results = listeners.get(listener).getRequestedDataFromCaches();
				// !!!!
				// ALWAYS keep these notifications async   (they might be calling user code unknown to us)
				IMonitorServiceEvent event = new MonitorServiceEvent(this, results, global_delta_t, global_duration);
				         
				MonitorServiceEventPropagationTask task = 
				    new MonitorServiceEventPropagationTask(listener, event);
				
        // Each listener is notified in turn and waited for up to TIMEOUT (5000 ms). A listener
        // that times out is sent a timeout exception, waited for up to another TIMEOUT, and then
        // removed, so one step can block about 10 s per such listener.
        Future<?> future = propgation_executor.submit(task);               		
		    
        boolean time_out = false;
		    try
        {
          future.get(TIMEOUT,TimeUnit.MILLISECONDS);

        } catch (TimeoutException e)
        {
          // remove the listener
          e.printStackTrace();
          time_out = true;
          future.cancel(true); // that probably won't interrupt the underlying thread
          // (that may actually be waiting on some comm channel or something)
        } catch (ExecutionException e)
        {
          e.printStackTrace();
        }
	    		
	    if (time_out)
	    {	
	      // notify the listener
	      // (and the listener will possibly kill the monitor service, if we go to the default
	      //  message)
	      Exception e = 
	          new MonitorServicePropagationToListenerTimedOutException(listener, event, TIMEOUT);
	      MonitorServiceExceptionPropagationTask task_exc = 
	          new MonitorServiceExceptionPropagationTask(listener, e);
	      Future<?> future2 = propgation_executor.submit(task_exc);
	      try
	      {
	        future2.get(TIMEOUT,TimeUnit.MILLISECONDS);
	      } catch (TimeoutException e2)
	      {
	        e2.printStackTrace();
	        future2.cancel(true);
	      } catch (ExecutionException e3)
	      {
	        e3.printStackTrace();
	      }
	      
        to_be_removed.add(listener); // has to remove it, or it would create
        // a cascade that would quickly go the whole loop again.
	    }
			}
			
			// Removal waits until after the loop because removeMonitorListener changes the map
			// being iterated and rebuilds the read plan. The lock is already held by
			// processOneStep, and Java monitors are reentrant.
			for (IMonitorListener listener : to_be_removed)
			{
			  removeMonitorListener(listener);
			}
		}
		
		private class SubscriberSpecs
		{
			public final Map<ISystemNode, List<IMemoryRange>> reads;  
		  public final Map<ISystemNode, Collection<IMemoryRange>> safe_areas;
		  public final Map<ISystemNode, Collection<IMemoryRange>> aligned_reads;
		  public final List<ComplexReadInfo> complex_reads; // final flat list for easier posterior processing
		  
      SubscriberSpecs(Map<ISystemNode, List<IMemoryRange>> reads,
          Map<ISystemNode, Collection<IMemoryRange>> safe_areas) throws IllegalArgumentException
      {
        this.reads = reads;
        this.safe_areas = safe_areas;
        
        aligned_reads = new HashMap<ISystemNode, Collection<IMemoryRange>>();
        complex_reads  = new LinkedList<ComplexReadInfo>();

        // detects any consistency error that may occur in the input (impacting all sub-cases)
        // --> we can't rely of that error being raised later on since there is no guarantee about
        // a 100% perfect link between the data cache and the logical requested read.
        for(ISystemNode node : reads.keySet())
        {
          // Every node with reads needs safe areas and a master channel. Nodes present only in
          // safe_areas are ignored.
          if (!safe_areas.containsKey(node))
          {
            throw new IllegalArgumentException("node "+ node + " has requested reads but no safe_areas.");
          }
          MonitorSerivceMasterChannel msmc = MonitorSerivceMasterChannel.find(node ,false);
          if (msmc == null || msmc.getMasterChannel() == null)
          {
            throw new IllegalArgumentException("Tha master/node has no associated memory service");
          }

          List<IMemoryRange> list_safe_areas =   UtilsMemoryRange.collection2list(safe_areas.get(node));
          List<IMemoryRange> aligned_reads_for_node = new LinkedList<IMemoryRange>();
          for (IMemoryRange read : reads.get(node))
          {
            // Each read is widened to a range aligned on 4. The aligned range, not the original,
            // enters the read plan, which is why it must also lie inside a safe area.
            IMemoryRange aligned_read = read.getSmallestEncapsulatingAlignedRange(MEMORY_ACCESS_ALIGNMENT_CONSTANT);
            aligned_reads_for_node.add(aligned_read);
            
            boolean covered = false;
            boolean covered_aligned = false;
            for (IMemoryRange safe_area : list_safe_areas)
            {
              if (read.isFullyInside(safe_area))
              {
                covered = true;
              }
              if (aligned_read.isFullyInside(safe_area))
              {
                covered_aligned = true;
              }
            }
            if (!covered)
            {
              throw new IllegalArgumentException(
                  "requested read \"" + read +
                  "\" on node \""+ node +
                  "\" is not covered by the provided \"safe_areas\" for that node");
            }
            if (!covered_aligned)
            {
              throw new IllegalArgumentException(
                  "requested read \"" + read +
                  "\" on node \""+ node +
                  "\" aligned to " + aligned_read +
                  " is not covered by the provided \"safe_areas\" for that node");
            }

            ComplexReadInfo cri = new ComplexReadInfo(node, read, aligned_read);
            complex_reads.add(cri);
          }
          aligned_reads.put(node,aligned_reads_for_node);
        }

      }  
      
      /**
       * Builds one list per requested node, keeping the order of that node's requested reads.
       */
      Map<ISystemNode, List<IReadResult>> getRequestedDataFromCaches()
      {
        Map<ISystemNode, List<IReadResult>> results = new HashMap<ISystemNode, List<IReadResult>>();
        for(ISystemNode node : reads.keySet())
        {
          // generates the needed results for this particular listener on this particular node
          List<IReadResult> rrl = new ArrayList<IReadResult>(complex_reads.size());
          for (ComplexReadInfo complex_read : complex_reads)
          {
            if (node.equals(complex_read.master)) // restrict to the current node
            {
              rrl.add(complex_read.outputOneRequestedRead());
            }
          }
          results.put(node, rrl);
        }
        return results;
      }      
		}
	
		private class ComplexReadInfo
    {
      public final ISystemNode master;
      public final IMemoryRange original_read;
  		public final IMemoryRange aligned_read;      
  		private MemoryCache associated_datacache;
  		private List<EfficientRead> assocaited_efficientreads;
  		
  		/**
  		 * -1 until this read has produced its first result.
  		 */
  		private long cached_latest_previous_postread_time = -1;
  		
      public ComplexReadInfo(ISystemNode master, IMemoryRange original_read, IMemoryRange aligned_read)
      {
        this.master = master;
        this.original_read = original_read;
        this.aligned_read = aligned_read;
      }

      /**
       * If several caches contain the aligned read, the last one wins. Every efficient read
       * overlapping it is kept so their timings can be combined. Returns false when either is
       * missing.
       */
      public boolean updateAssociations(
          Map<ISystemNode, List<EfficientRead>> efficient_reads_in,
          Map<ISystemNode, List<MemoryCache>> data_cache_in)
      {
        associated_datacache = null;
        List<MemoryCache> caches_for_this_master = data_cache_in.get(master);
        for (MemoryCache cache_for_this_master : caches_for_this_master)
        {
          if (aligned_read.isFullyInside(cache_for_this_master.getMemoryRange()))
          {
            associated_datacache = cache_for_this_master;
          }
        }

        assocaited_efficientreads = new LinkedList<EfficientRead>();        
        List<EfficientRead> efficient_reads_for_this_master = efficient_reads_in.get(master);
        for (EfficientRead efficient_read_for_this_master : efficient_reads_for_this_master)
        {
          if (efficient_read_for_this_master.efficient_read_range.isPartiallyInside(aligned_read))
          {
            assocaited_efficientreads.add(efficient_read_for_this_master);
          }
        }
            
        // (safety)
        return (associated_datacache!=null) && (assocaited_efficientreads.size()>0);
      }
      
      /**
       * Generate one standard IReadResult, specific to ONE Monitor Listener.
       * <br>
       * It might update:
       * <i>cached_latest_previous_postread_time</i> .
       */
      public IReadResult outputOneRequestedRead()
      {
        // extracts the one needed from a bunch of caches;
        // so the 'data' field is statically hard-linked from now on ...
        // (we will NOT do deep-copy until the last minute: 
        // there is more space needed here, but saves a lot of time passed in copying data)
        MemoryCache single_use_requested_read_cache = new MemoryCache(original_read);
        if (associated_datacache == null )
        {
          throw new RuntimeException ("associated_datacache is null!");
        }        
        
        
        // Data comes from the shared cache, cut to the original unaligned range.
        single_use_requested_read_cache.setData(associated_datacache.getData(original_read));

        // keep the latest timings across all the efficient reads involved
        EfficientRead main_efficient_read = assocaited_efficientreads.get(0);
        long latest_current_postread_time = main_efficient_read.getCurrent_postread_time();
        long latest_current_preread_time = main_efficient_read.getCurrent_preread_time();
        long latest_previous_postread_time = cached_latest_previous_postread_time; 
        // With several efficient reads, the latest pre-read and post-read times are used. Example:
        // post times 1012 and 1020 with pre times 1000 and 1005 give read_time 1020 - 1005 = 15.
        for (int i = 1; i < assocaited_efficientreads.size(); i++)
        {
          EfficientRead other_efficient_read = assocaited_efficientreads.get(i);
          if (other_efficient_read.getCurrent_postread_time() > latest_current_postread_time)
          {
            latest_current_postread_time = other_efficient_read.getCurrent_postread_time();
          }
          if (other_efficient_read.getCurrent_preread_time() > latest_current_preread_time)
          {
            latest_current_preread_time = other_efficient_read.getCurrent_preread_time();
          }
        }

        long delta_time = latest_current_postread_time - latest_previous_postread_time;
        // Example: previous post time 1012 and current 2020 give delta_time 1008.
        if (first_point.get() || (cached_latest_previous_postread_time == -1))
        {
          delta_time = 0; // we don't know which delta to use, since we lost a point.
        }
        cached_latest_previous_postread_time = latest_current_postread_time;
        
        long read_time = latest_current_postread_time - latest_current_preread_time;

        return new ReadResult(single_use_requested_read_cache, delta_time, read_time);
      }
    } 
	} 
	
	// ======= Functions for the current unit-tests on the class ================

	String getCurrentLogInfo_for_test_only()
	{
	  return logger_for_tests.toString();
	}
	
	void resetLog_for_test_only()
  {
    logger_for_tests = new StringBuffer();
  }

  int getListenersCount_for_test_only()
  {
    return simple_monitor_service.listeners.size();
  }

	/**
	 * If several tests are run in a row, after each end, we should call "waitForInternalMonitorThreadEnd_for_test_only()"
	 * otherwise the test happen that we will call "removeMonitorListener()" afterwards don't finish with the state that
	 * we expect ... (so, in this module, test designer has to be careful!)
	 */
	synchronized boolean waitForInternalMonitorThreadEnd_for_test_only(int second) 
	throws Exception
	{
	  try
	  {
	    // Waits second * 1000 ms. If no thread exists the join throws and is ignored, and the
	    // result then only reflects isRunning.
	    simple_monitor_service.refresher.internal_singleuse_thread.join(second*1000);
	  }
	  catch(Exception e)
    {
    }
	  return (!simple_monitor_service.refresher.isRunning());
	}
}
