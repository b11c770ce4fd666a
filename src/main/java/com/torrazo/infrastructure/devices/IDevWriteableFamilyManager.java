/*
 * Extends the query-only family manager contract with operations that change its contents: setting
 * the default family, adding families, their device lists and traits, and populating families. It
 * also exposes a decrypted-stream factory and per-part trait and installation checks.
 */
package com.torrazo.infrastructure.devices;

import java.io.InputStream;
import java.util.Collection;

public interface IDevWriteableFamilyManager extends IDevFamilyManager {
   public void setDefaultFamily(String familyName);
   public void addFamily(DevFamily devFamily);
   public void addDeviceFamilyDevices(String familyName,
                                      DevFamilyDevices devFamilyDevices);
   
   public InputStream createDecryptedStream(String plainText);
   
   public void populateQuartusDeviceFamilies();
   public boolean partSupportsTrait(String familyName, 
                                    String part, 
                                    String compatibleWith);
   public void addTrait(String trait);
   boolean isFamilyInstalled(Collection<String> installedFamilies, 
         String family);
}
