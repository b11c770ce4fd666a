package com.torrazo.infrastructure.devices;

import java.util.Collection;
import java.util.List;

/**
 * A device family: its internal (debug) name, its display names (the preferred one first) and its
 * traits.
 */
public interface IDevFamily {
   public String getInternalName();
   public String getDisplayName();
   public List<String> getDisplayNames();
   public Collection<String> getTraits();
}
