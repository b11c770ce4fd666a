package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.internal.utilities.HPath;

import java.util.List;

/**
 * The hierarchy paths of the interfaces a monitoring agent watches.
 */
public interface IMonitoredNodes
{
    List<HPath> getMonitoredHpaths();
}
