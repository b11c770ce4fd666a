package com.torrazo.systemconsole.internal.core;

import java.math.BigInteger;

/**
 * Where an element (a slave) sits in a master's address space.
 */
public class ElementInfo
{
	private long address;
	private BigInteger span;

	public long getAddress()
	{
		return address;
	}

	public void setAddress(long address)
	{
		this.address = address;
	}

	public BigInteger getSpan()
	{
		return span;
	}

	public void setSpan(BigInteger span)
	{
		this.span = span;
	}
}
