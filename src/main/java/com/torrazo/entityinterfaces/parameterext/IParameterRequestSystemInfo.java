package com.torrazo.entityinterfaces.parameterext;

/**
 * A parameter whose value the system fills in from information about the rest of the system.
 */
public interface IParameterRequestSystemInfo
{
  /** The kind of system information a parameter asks for. */
  enum ESystemInfoType
  {
    CLOCK_RATE, CLOCK_DOMAIN, RESET_DOMAIN, ADDRESS_MAP, ADDRESS_WIDTH, DEVICE_FAMILY, DEVICE_FEATURES, GENERATION_ID, UNIQUE_ID
  }
}
