package com.torrazo.systemconsole.transceivers;

import com.torrazo.systemconsole.scripting.TCLCommand;

/**
 * ITransceiverSimpleWriteLock defines lock on write interaction which is
 * needed on some transceiver plugins. If lock is enabled plugins will by
 * default not allow write functions until it is unlocked.
 */
public interface ITransceiverSimpleWriteLock {

	/**
	 * Per the interface comment, while the lock is on, plugins refuse write functions by default
	 * until it is unlocked.
	 */
	public void setWriteLock(boolean lock) throws Exception;

	public boolean getWriteLock();

	public void setWriteLockName(String newName);

	public void openBackdoor(String password) throws Exception;

	/**
	 * Declared to throw TCLCommand.UserMsgLogException.
	 */
	public void throwStdLockVoilationException() throws TCLCommand.UserMsgLogException;

	/**
	 * Queried together with openBackdoor and closeBackdoor.
	 */
	public boolean isBackdoorOpened();

	public void closeBackdoor();
}
