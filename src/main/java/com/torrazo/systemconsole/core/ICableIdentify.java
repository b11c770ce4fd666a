package com.torrazo.systemconsole.core;

/**
 * Interface to identify and/or trigger a device to signal it's been recognized.
 */
@ISystemPlugin.Service(name = "identify")
public interface ICableIdentify
{
   /**
    * Asks the device to signal that it has been recognized.
    */
   void startIdentify();
}
