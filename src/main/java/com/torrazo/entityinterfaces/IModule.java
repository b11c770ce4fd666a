package com.torrazo.entityinterfaces;

/**
 * A module instance of a system.
 */
public interface IModule {
  String getName();

  String getKind();
}
