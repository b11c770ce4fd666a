/*
 * Holds a device family's internal name, display names and traits; the constructor copies both
 * lists, so later changes to the caller's lists don't reach it, while the getters hand out the
 * held lists themselves.
 */
package com.torrazo.infrastructure.devices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DevFamily implements IDevFamily {
   private final String internalName;
   private final List<String> displayNames;
   private final List<String> traits;
   private boolean installed = true;

   /**
    * @param displayNames the preferred display name first, then the aliases
    */
   public DevFamily(String internalName, List<String> displayNames, List<String> traits) {
      this.internalName = internalName;
      this.displayNames = new ArrayList<String>(displayNames);
      this.traits = new ArrayList<String>(traits);
   }

   public String getInternalName() {
      return internalName;
   }

   /**
    * An empty display-name list falls back to the internal name; otherwise the first entry, the
    * preferred one, is used.
    */
   public String getDisplayName() {
      return displayNames.isEmpty() ? internalName : displayNames.get(0);
   }

   public List<String> getDisplayNames() {
      return displayNames;
   }

   public Collection<String> getTraits() {
      return traits;
   }

   public void setInstalled(boolean installed) {
      this.installed = installed;
   }

   @Override
   public String toString() {
      return getDisplayName();
   }
}
