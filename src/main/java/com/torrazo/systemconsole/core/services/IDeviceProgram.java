package com.torrazo.systemconsole.core.services;

import java.io.File;

/**
 * Programs a device with a .sof file.
 */
public interface IDeviceProgram extends IChannelService
{
    void programDevice(File sofFile) throws Exception;
}
