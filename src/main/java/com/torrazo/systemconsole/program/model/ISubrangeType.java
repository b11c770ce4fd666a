package com.torrazo.systemconsole.program.model;

/**
 * The index range of an array dimension.
 */
public interface ISubrangeType extends IType {

  Integer getLowerBound();

  Integer getUpperBound();

  Integer getCount();
}
