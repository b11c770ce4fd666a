package com.torrazo.entityinterfaces.message;

/**
 * Collects the problems found while reading a system.
 */
public interface IMessageLogger {
  void logWarning(String message);
}
