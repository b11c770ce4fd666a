package com.torrazo.systemconsole.internal.core.services;

public class DebugConnectionDiscovery
{
}
