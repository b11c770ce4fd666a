package com.torrazo.systemconsole.core;

import com.torrazo.service.Service;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implemented to describe a provider capable of delivering a System Console debug model.
 * Provided as a {@link com.torrazo.service.Service}.
 */
public abstract class SystemConsoleProvider
{
   /**
    * The property naming the wanted provider, matched exactly and case-sensitively against
    * getName().
    */
   public static final String SERVICE_KEY = "debug.service";

   /**
    * Deliver the lowest level implementation service. Only service guaranteed available everywhere.
    */
   public static ISystemConsole createDefault()
   {
      final Properties p = new Properties();
      // "base" is the provider expected to exist everywhere. If none has that name, this returns
      // null.
      p.put(SERVICE_KEY, "base");

      return createDebugModel(p);
   }

   /**
    * Construct a debug model, using a provider that matches the given properties.
    */
   public static ISystemConsole createDebugModel(final Properties p)
   {
      final String desiredService = p.getProperty(SERVICE_KEY);
      // Without this property, or with no provider of that name, the result is null. The first
      // matching provider wins.
      if (desiredService != null)
      {
         for (final SystemConsoleProvider dsp : knownProviders())
         {
            if (desiredService.equals(dsp.getName()))
            {
               return dsp.createDebugService(p);
            }
         }
      }
      return null;
   }

   /**
    * Find the known service providers. The default service should be in there.
    */
   public static Iterable<SystemConsoleProvider> knownProviders()
   {
      return Service.lookup(SystemConsoleProvider.class);
   }

   /**
    * The properties are not read here. The class is created through its no-argument constructor.
    */
   public ISystemConsole createDebugService(final Properties p)
   {
      try
      {
         final Class<?> c = Class.forName(serviceClassname());
         final Object o = c.newInstance();
         // A class that does not implement ISystemConsole yields null without any log entry.
         if (!(o instanceof ISystemConsole))
         {
            return null;
         }
         return (ISystemConsole)o;
      }
      catch (final Throwable t)
      {
         // Any failure, such as a missing class or a throwing constructor, is logged and turned
         // into null rather than thrown.
         final Logger l = Logger.getLogger(ISystemConsole.LOG_NAME);
         l.log(Level.SEVERE, "Unable to load ISystemConsole implementation: " + serviceClassname(), t);
         return null;
      }
   }

   /**
    * This is the method to override in a new provider, supplying the class which implements ISystemConsole.
    */
   protected abstract String serviceClassname();

   public abstract String getName();
}
