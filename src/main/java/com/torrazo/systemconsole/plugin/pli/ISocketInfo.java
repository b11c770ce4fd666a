package com.torrazo.systemconsole.plugin.pli;

/**
 * The TCP port a node's socket connects to.
 */
public interface ISocketInfo
{
  int getPort();
}
