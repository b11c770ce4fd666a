package com.torrazo.service;

/**
 * Creates the Service through which the providers of a type are found, when the host has its own
 * way of finding them.
 */
public interface ServiceFactory
{
  public <T> Service<T> createService(Class<T> service);
}
