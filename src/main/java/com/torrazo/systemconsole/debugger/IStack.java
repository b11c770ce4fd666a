package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.debugger.IObservableList;
import com.torrazo.systemconsole.core.IRegion;

/**
 * Handles a list of {@link IStackFrame}.
 * 
 */
public interface IStack extends IObservableList<IStackFrame> {

    /**
     * Get the {@link IThread} which has this {@link IStack}.
     * 
     * @return {@link IThread}. Non null.
     */
    IThread getThread();

    /**
     * Get the location of this {@link IStack}, i.e. the address of the top of the memory area allotted for the stack.
     * 
     * @return {@link IRegion} The location. Non null.
     */
    IRegion getLocation();

    /**
     * Get the {@link IThread.IThreadListener} which notifies when the {@link IThread} linked to this {@link IStack}
     * starts or stops.
     * 
     * @return {@link IThread.IThreadListener}
     * @see {@link ThreadListener}
     * @see {@link IStackMaker}
     */
    IThread.IThreadListener getListener();
}
