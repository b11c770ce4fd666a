package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.debugger.IObservableList;

/**
 * Provides access to all threads and gives an easy way to halt the system, or to resume the system after a halt. If a
 * Nios processor is using a live service, its scope has to be opened for the debugger through
 * {@link IMakerService#createOpenBeforeUseScope(Node)} or {@link IMakerService#createOpenBeforeUseScope(Node[])}!
 */
public interface IThreadService extends IObservableList<IThread> {
    /**
     * Starts thread access and activates thread detection. Threads can be accessed after a successful call to this
     * methods, and the {@link IObservableList} starts its event processing. This method has to be called before using
     * {@link #haltAllThreads()}.
     */
    void start();

    /**
     * This method has an effect inverse to {@link #start()}. After a call to this method, the status of the thread
     * list is cleared. It is no longer monitored through an {@link IObservableList} interface, and no further threads
     * are added or removed from the list.
     */
    void stop();

    /**
     * Suspends all threads that are visible to the debugger. When all threads are suspended after this call, the debugger
     * is able to act on data of the underlying hardware.
     * 
     * @throws Exception
     */
    void haltAllThreads() throws Exception;

    /**
     * Resumes all threads that are currently not running. Once all threads are running again, the system is free.
     * 
     * @throws Exception
     *             if any thread could not be resumed.
     */
    void restart() throws Exception;
}
