package com.torrazo.service;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Utility class to handle service loader. Using default factory allows objects
 * to be created without need to set TCCL
 * 
 *
 * @param <T> service type
 */
public class Service<T> implements Iterable<T>
{
  private Class<T>        service;
  private ClassLoader     loader   = null;
  /**
   * Shared by all lookups; once set, every lookup uses it and the loader argument is ignored.
   */
  private static ServiceFactory factory;

  /**
   * Get Iterator
   * @return iterator
   */
  @Override
  public Iterator<T> iterator()
  {
    // A null loader means the loader of this class, not the thread context loader; each call makes
    // a new ServiceLoader, so providers are created again per iteration.
    if (loader == null)
      return ServiceLoader.load(service, Service.class.getClassLoader()).iterator();
    else
      return ServiceLoader.load(service, loader).iterator();
  }

  public static <T> Service<T> lookup(Class<T> service, ClassLoader loader)
  {
    // The factory receives only the service type, not the loader.
    if (factory != null)
      return factory.createService(service);
    else
      return new Service<T>(service, loader);
  }

  public static <T> Service<T> lookup(Class<T> service)
  {
    return lookup(service, null);
  }

  public static void setFactory(ServiceFactory factory)
  {
    Service.factory = factory;
  }

  protected Service(Class<T> service)
  {
    this.service = service;
  }

  protected Service(Class<T> service, ClassLoader loader)
  {
    this(service);
    this.loader = loader;
  }
}
