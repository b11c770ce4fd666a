package com.torrazo.systemconsole.core;

/**
 * A service type, as declared by an {@link ISystemPlugin.Service} annotation on its Java interface.
 */
public interface IService
{
   public String getServiceName();

   public Class<?> getAssociatedJavaInterface();

   public Class<?>[] getSecondaryJavaInterfaces();

   public boolean isLegacy();

   public boolean isScriptable();
}
