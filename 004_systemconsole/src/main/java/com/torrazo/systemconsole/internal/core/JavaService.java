package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.IService;

/**
 * An IService described by the annotation on a Java interface.
 */
public class JavaService
   implements IService
{
   private String serviceName;
   private Class<?> associatedJavaInterface;
   private Class<?>[] secondaryJavaInterfaces = new Class<?>[0];
   private boolean legacy;
   private boolean scriptable;

   public String getServiceName()
   {
      return serviceName;
   }

   public void setServiceName(String serviceName)
   {
      this.serviceName = serviceName;
   }

   public Class<?> getAssociatedJavaInterface()
   {
      return associatedJavaInterface;
   }

   public void setAssociatedJavaInterface(Class<?> associatedJavaInterface)
   {
      this.associatedJavaInterface = associatedJavaInterface;
   }

   public Class<?>[] getSecondaryJavaInterfaces()
   {
      return secondaryJavaInterfaces;
   }

   public void setSecondaryJavaInterfaces(Class<?>[] secondaryJavaInterfaces)
   {
      this.secondaryJavaInterfaces = secondaryJavaInterfaces;
   }

   public boolean isLegacy()
   {
      return legacy;
   }

   public void setLegacy(boolean legacy)
   {
      this.legacy = legacy;
   }

   public boolean isScriptable()
   {
      return scriptable;
   }

   public void setScriptable(boolean scriptable)
   {
      this.scriptable = scriptable;
   }

   @Override
   public String toString()
   {
      return serviceName;
   }
}
