package com.torrazo.systemconsole.core.services;

/**
 * A part of a service that a channel claims; claims that are not compatible cannot be held at once.
 */
public interface IClaim
{
   public boolean isCompatible(IClaim other);
}
