package com.torrazo.systemconsole.core.services;

import java.io.File;

/**
 * Programs a device with a .sof file.
 */
public interface IDeviceProgram
{
    void programDevice(File sofFile) throws Exception;
}
