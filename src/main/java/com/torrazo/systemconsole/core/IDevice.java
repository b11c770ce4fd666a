package com.torrazo.systemconsole.core;

import java.math.BigInteger;
import java.util.Collection;

/**
 * A device connected by {@link #getConnections()} to:
 * <ul>
 * <li> an {@link IBoard} via {@link IBoard#getCableParts()} or
 * <li> an {@link ISystemConsole} instance directly via a {@link ICableService}
 * </ul>
 */
@ISystemPlugin.Service(name = "device", isScriptable = true)
public interface IDevice
   extends ISystemObject
{
   /**
    * For known devices, this should be a device code name. For unknown devices it should be something like &lt;unknown&gt;
    */
   String getDeviceName();

   /**
    * Get the given device property, using the runtime-specified type.
    *
    * @param name the property
    * @param cls the expected type of the value
    */
   <T> T getProperty(DeviceProperty name, Class<T> cls);

   /**
    * Get a list of all connections assigned for this device.
    */
   Collection<IDeviceConnection> getConnections();

   /**
    * Find the connection assigned to this device with the given type, if it exists.
    *
    * @param connType if not null, the requested connection type
    * @return null if not found, or if multiple have that type
    */
   IDeviceConnection getConnection(IDeviceConnection.Type connType);

   /**
    * List of standardized properties which may be known for a device.
    */
   public enum DeviceProperty
   {
      /**
       * Each constant fixes the class to pass to getProperty; for example, JTAG_DEVICE_ID and
       * JTAG_USERCODE pair with Integer.class.
       */
      JTAG_DEVICE_ID(Integer.class),
      JTAG_USERCODE(Integer.class),
      /**
       * Held as BigInteger rather than a fixed-width int.
       */
      DESIGN_HASH(BigInteger.class),
      DEVICE_INSTANCE(Integer.class),
      CONN_INDEX(Integer.class),
      ;

      /**
       * Fixed per constant at declaration; getPropertyClass reports it so callers can pick the
       * Class argument for getProperty.
       */
      private final Class<?> clazz;

      DeviceProperty(Class<?> clazz)
      {
         this.clazz = clazz;
      }

      public Class<?> getPropertyClass()
      {
         return clazz;
      }
   }
}
