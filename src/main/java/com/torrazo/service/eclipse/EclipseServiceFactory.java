package com.torrazo.service.eclipse;

import com.torrazo.service.Service;
import com.torrazo.service.ServiceFactory;

/**
 * Finds the providers of each service through the class loader the Eclipse host gives this
 * plug-in's bundle, rather than through the thread context loader.
 */
public class EclipseServiceFactory implements ServiceFactory
{
  @Override
  public <T> Service<T> createService(Class<T> service)
  {
    return new Service<T>(service, EclipseServiceFactory.class.getClassLoader()) {};
  }
}
