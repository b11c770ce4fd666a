package com.torrazo.infrastructure.devices;

/**
 * The device database itself cannot be reached: no file, no connection, nothing to read.
 */
public class DeviceDBEnvironmentException extends DeviceDBException {
   public DeviceDBEnvironmentException(String message) {
      super(message);
   }

   public DeviceDBEnvironmentException(String message, Throwable cause) {
      super(message, cause);
   }
}
