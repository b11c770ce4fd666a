package com.torrazo.entityinterfaces;

/**
 * A connection from a start (master) interface to an end (slave) interface.
 */
public interface IConnection {
  IConnectionPoint getStart();

  IConnectionPoint getEnd();

  /** @return the value of a parameter of the connection (e.g. baseAddress), or null */
  String getParameterValue(String name);
}
