package com.torrazo.systemconsole.core;

/**
 * Receives the result of an asynchronous request: the value, or the exception that stopped it.
 */
public interface IInfoRequest<T>
{
   public void processInfo(T info, Exception e);
}
