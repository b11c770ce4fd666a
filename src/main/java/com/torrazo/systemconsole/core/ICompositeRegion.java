package com.torrazo.systemconsole.core;

/**
 * A region made of other regions (its descendants) of type T.
 */
public interface ICompositeRegion<T extends IRegion>
   extends IRegion
{
}
