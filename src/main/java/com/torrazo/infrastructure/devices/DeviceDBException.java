package com.torrazo.infrastructure.devices;

/**
 * A query or update of the device database failed.
 */
public class DeviceDBException extends Exception {
   public DeviceDBException(String message) {
      super(message);
   }

   public DeviceDBException(String message, Throwable cause) {
      super(message, cause);
   }
}
