/*
 * Collects warnings in memory in the order they are logged. getWarnings returns the live list, so
 * warnings logged later also appear in a list that was already handed out.
 */
package com.torrazo.sopcmodel.util;

import com.torrazo.entityinterfaces.message.IMessageLogger;

import java.util.ArrayList;
import java.util.List;

public class MessageLogger implements IMessageLogger {
  private final List<String> warnings = new ArrayList<String>();

  public static MessageLogger create() {
    return new MessageLogger();
  }

  public void logWarning(String message) {
    warnings.add(message);
  }

  public List<String> getWarnings() {
    return warnings;
  }
}
