/*
 * Carries the description of a service as plain settable properties: its name, main Java
 * interface, extra interfaces and two flags. Equality and hashing cover every property, so two
 * instances built from the same description match, for example as map keys.
 */
package com.torrazo.systemconsole.internal.core;

import java.util.Arrays;
import java.util.Objects;

import com.torrazo.systemconsole.core.IService;

/**
 * An IService described by the annotation on a Java interface.
 */
public class JavaService
   implements IService
{
   private String serviceName;
   private Class<?> associatedJavaInterface;
   /**
    * Starts empty rather than null, so a service without extra interfaces equals another that
    * never set them.
    */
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
      // Keeps the given array itself, so changing its elements later changes this object's equals
      // and hashCode.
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
   public boolean equals(Object o)
   {
      if (!(o instanceof JavaService)) {
         return false;
      }
      JavaService s = (JavaService) o;
      // The name is compared null-safely, the main interface by identity, and the extra interfaces
      // element by element in order, so {A, B} and {B, A} differ.
      return Objects.equals(serviceName, s.serviceName)
            && associatedJavaInterface == s.associatedJavaInterface
            && Arrays.equals(secondaryJavaInterfaces, s.secondaryJavaInterfaces)
            && legacy == s.legacy && scriptable == s.scriptable;
   }

   @Override
   public int hashCode()
   {
      // Uses Arrays.hashCode so arrays with equal elements hash alike, matching the Arrays.equals
      // test in equals.
      return Objects.hash(serviceName, associatedJavaInterface, Arrays.hashCode(secondaryJavaInterfaces), legacy, scriptable);
   }

   @Override
   public String toString()
   {
      // Returns just the name, which is null until setServiceName is called.
      return serviceName;
   }
}
