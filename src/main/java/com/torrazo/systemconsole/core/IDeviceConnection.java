package com.torrazo.systemconsole.core;

import java.util.Map;

/**
 * A connection for some {@link IDevice} to an {@link ISystemConsole}. Generally, this corresponds directly to one
 * {@link ICableService} instance, but it could be a 2 hop connection such as a PLI connection, through one {@link ICableService}
 * over {@link ICableService} to the device.
 */
@ISystemPlugin.Service(name = "deviceConn")
public interface IDeviceConnection
   extends ISystemObject
{
   /**
    * Type of the connection.
    */
   public enum Type
   {
      /**
       * IDevice.getConnection(Type) returns null when more than one connection of a device shares
       * the same type.
       */
      JTAG,
      USB,
      TCP,
      /**
       * A PLI connection may be two hops, through one cable service over another, to reach the
       * device.
       */
      PLI,
      /** If the type is indeterminate or not descriptive enough */
      OTHER,
   }

   /**
    * Return the type of this connection.
    */
   public Type getType();

   /**
    * For known devices, this should be a device code name. For unknown devices it should be something like &lt;unknown&gt;
    */
   String getDeviceName();

   /**
    * Return the {@link IDevice} to which this connection belongs.
    */
   public IDevice getDevice();

   /**
    * Return the {@link ICablePart} through which this connection was established.
    */
   public ICablePart getCable();

   /**
    * Get properties for this connection, possibly containing {@link IDevice.DeviceProperty} keys, or any other properties (e.g.
    * "agent" for PLI agent name).
    */
   Map<IDevice.DeviceProperty, Object> getProperties();
}
