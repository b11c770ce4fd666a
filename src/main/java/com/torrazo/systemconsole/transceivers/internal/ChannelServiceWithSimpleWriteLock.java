/*
 * Tracks a write lock held by one user, for channel services, together with an optional holder
 * name and a one-shot backdoor. Locking twice or unlocking an unlocked service throws, and each
 * transition clears the name, so setWriteLockName must follow setWriteLock(true). openBackdoor
 * opens only for the matching holder name, and ensureWritable then lets one write through before
 * closing the backdoor.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.ChannelService;
import com.torrazo.systemconsole.scripting.TCLCommand;
import com.torrazo.systemconsole.transceivers.ITransceiverSimpleWriteLock;

/**
 * Implement ITransceiverSimpleWriteLock
 */
public abstract class ChannelServiceWithSimpleWriteLock extends ChannelService implements ITransceiverSimpleWriteLock {

    /**
     * Lock state, holder name and backdoor flag are shared by the lock methods and ensureWritable.
     */
    boolean isWriteLocked = false;
    String userName;// can be used for error messages
    boolean isBackdoorOpened = false;

    public ChannelServiceWithSimpleWriteLock(ISystemNode node) {
        super(node);
    }

    @Override
    public synchronized void setWriteLock(boolean locked) throws Exception {
        if (locked) {
            if (isWriteLocked) {
                throw new Exception("Internal Error: invalid locking state: Try to lock a service that was locked by "
                    + (userName == null ? "unknown" : userName));
            }
            // Lock this service object.
            isWriteLocked = true;
            userName = null;
        }
        else if (!locked) {
            if (!isWriteLocked) {
                throw new Exception("Internal Error: invalid locking state.  Try to unlock a service that wasn't locked.");
            }
            // Unlock this service object.
            isWriteLocked = false;
            userName = null;
        }
    }

    @Override
    public synchronized boolean getWriteLock() {
        return isWriteLocked;
    }

    @Override
    public synchronized void setWriteLockName(String userName) {
        this.userName = userName;
    }

    @Override
    public synchronized void openBackdoor(String name) throws Exception {
        // The name must be non-null; it never matches when no holder name was set.
        if (name.equals(userName)) {
            // Open the backdoor.
            isBackdoorOpened = true;
        }
    }

    @Override
    public boolean isBackdoorOpened() {
        return isBackdoorOpened;
    }

    @Override
    public void closeBackdoor() {
        // Close the backdoor.
        isBackdoorOpened = false;
    }

    /**
     * Throws while the service is locked and the backdoor is closed. Otherwise it closes the
     * backdoor, so each openBackdoor permits exactly one write.
     */
    protected void ensureWritable() throws TCLCommand.UserMsgLogException {
        if (getWriteLock() && !isBackdoorOpened()) {
            throwStdLockVoilationException();
        }
        closeBackdoor();
    }

    @Override
    public void throwStdLockVoilationException() throws TCLCommand.UserMsgLogException {
        // The message reports the holder name, which is null if none was set after locking.
        throw new TCLCommand.UserMsgLogException(String.format(
            TransceiverMessages.getString("ChannelServiceWithSimpleWriteLock.WRITE_ERR_DUE_TO_LOCK"), userName));
    }
}
