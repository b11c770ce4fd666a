package com.torrazo.entityinterfaces;

/**
 * An interface of a module, e.g. "data_master" of module "cpu".
 */
public interface IConnectionPoint {
  String getName();

  IModule getModule();
}
