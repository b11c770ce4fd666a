package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IJtagChannel;

/**
 * A user of a JTAG channel whose accesses {@link JtagExecutor} orders and runs with the channel
 * locked.
 */
public abstract class JtagAgent
{
	protected abstract IJtagChannel getChannel();

	protected void lock(int timeout) throws ChannelException, InterruptedException
	{
		getChannel().lock(timeout);
	}

	protected void unlock() throws ChannelException
	{
		getChannel().unlock();
	}

	/** Told of any failure of an access of this agent. */
	protected abstract void failed(Exception e);
}
