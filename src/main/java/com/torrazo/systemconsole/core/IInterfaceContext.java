package com.torrazo.systemconsole.core;

import java.util.Set;

/**
 * A registry of instances keyed by Class. Lookups with a Route may also search linked contexts,
 * while getAvailableInterfaces covers only this context.
 */
public interface IInterfaceContext
{
   /**
    * Represents the scope of the request for an interface
    */
   public enum Route
   {
      /**
       * Scope is an exact match of the context in question
       */
      THIS,
      /**
       * Scope is the context in question and any context linked tagged with navigation group
       */
      GROUPS,
      /**
       * Scope is the context in question and any context linked
       */
      FULL,
      /**
       * Scope is the context in question and any context linked directly to the root context
       */
      ROOT,
      ;
   }

   /**
    * Return unmodifiable set of keys for interfaces registered with this context. This does not include
    * interfaces registered with linked contexts. In this case it is the callers responsibility to access each linked context
    * to get a full picture of the available interfaces
    */
   Set<Class> getAvailableInterfaces();

   <T> T getInterface(Class<T> cls);

   <T> T getInterface(Class<T> cls, Route route);

   <T> void putInterface(Class<T> cls, T inst);
}
