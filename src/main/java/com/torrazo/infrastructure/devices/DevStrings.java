/*
 * Message keys whose text comes from StringResource, looked up each time toString is called.
 */
package com.torrazo.infrastructure.devices;

import com.torrazo.utilities.StringResource;

public enum DevStrings {
   UNKNOWN_DEVICE_FAMILY_DISPLAY_NAME,
   EXCEPTION_CREATING_DEV_FAMILY_MANAGER;

   @Override
   public String toString() {
      return StringResource.getResourceString(this);
   }
}
