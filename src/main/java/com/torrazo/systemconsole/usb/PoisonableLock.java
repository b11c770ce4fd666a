/*
 * Provides a lock that can be poisoned: after setPoison, lockInterruptably returns false instead
 * of acquiring, while finalLock still waits for and takes the lock. Sync keeps a LOCKED bit and a
 * CLOSING bit in the AbstractQueuedSynchronizer state and lets that synchronizer queue blocked
 * threads. The acquire argument, 1 for finalLock and 0 otherwise, tells tryAcquire whether poison
 * applies. No code clears CLOSING, and the lock is not reentrant.
 */
package com.torrazo.systemconsole.usb;

import java.util.concurrent.locks.AbstractQueuedSynchronizer;

public class PoisonableLock {

    static class PoisonException extends RuntimeException {
    }

    static class Sync extends AbstractQueuedSynchronizer {
        static final int LOCKED = 1;
        static final int CLOSING = 2;

        /**
         * Takes a free lock with one CAS and uses the synchronizer queue only when LOCKED is set;
         * a failed CAS rereads the state. Example: with state 3 a normal call fails at once, while
         * a final call queues until unlock leaves 2.
         */
        void lockInterruptibly(boolean finalLock) throws InterruptedException {

            while (true) {
                int s = getState();
                if ((s & CLOSING) != 0 && !finalLock) {
                    throw new PoisonException();
                } else if ((s & LOCKED) != 0) {
                    acquireInterruptibly(finalLock ? 1 : 0);
                    break;
                } else if (compareAndSetState(s, s | LOCKED)) {
                    setExclusiveOwnerThread(Thread.currentThread());
                    break;
                }
            }
        }

        /**
         * The synchronizer also calls this for queued threads, so a normal waiter woken after
         * poisoning gets PoisonException instead of the lock; a thread asking again for a lock it
         * holds gets IllegalMonitorStateException.
         */
        @Override
        protected boolean tryAcquire(int f) {
            Thread current = Thread.currentThread();
            while (true) {
                int s = getState();
                if ((s & CLOSING) != 0 && f == 0) {
                    throw new PoisonException();
                } else if ((s & LOCKED) != 0) {
                    if (current == getExclusiveOwnerThread()) {
                        throw new IllegalMonitorStateException();
                    }
                    return false;
                } else if (compareAndSetState(s, s | LOCKED)) {
                    setExclusiveOwnerThread(current);
                    return true;
                }
            }
        }

        /**
         * Only the holder may release; the owner is cleared and then only LOCKED is dropped, so
         * CLOSING survives the unlock.
         */
        @Override
        protected boolean tryRelease(int f) {
            if (Thread.currentThread() != getExclusiveOwnerThread()) {
                throw new IllegalMonitorStateException();
            }
            setExclusiveOwnerThread(null);
            while (true) {
                int s = getState();
                if (compareAndSetState(s, s & ~LOCKED)) {
                    return true;
                }
            }
        }

        void setPoison() {
            while (true) {
                int s = getState();
                if ((s & CLOSING) != 0) {
                    // Already closing
                    break;
                }
                if (compareAndSetState(s, s | CLOSING)) {
                    break;
                }
            }
        }

        boolean innerIsClosed() {
            return (getState() & CLOSING) != 0;
        }

        Thread getOwner() {
            return ((getState() & LOCKED) != 0) ? getExclusiveOwnerThread()
                    : null;
        }
    }

    private final Sync sync = new Sync();

    public boolean lockInterruptably() throws InterruptedException {
        try {
            sync.lockInterruptibly(false);
        } catch (PoisonException e) {
            return false;
        }
        return true;
    }

    public void unlock() {
        sync.release(1);
    }

    public void setPoison() {
        sync.setPoison();
    }

    public boolean isPoisoned() {
        return sync.innerIsClosed();
    }

    public void finalLock() throws InterruptedException {
        sync.lockInterruptibly(true);
    }

    Thread getOwner() {
        return sync.getOwner();
    }
}
