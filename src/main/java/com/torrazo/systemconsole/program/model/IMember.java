package com.torrazo.systemconsole.program.model;

/**
 * A member of a structure, union or class.
 */
public interface IMember extends IProgramObject {

  String getMemberName();

  IType getType();

  /**
   * @return the location of the member relative to the start of its container
   */
  ILocation getDataMemberLocation();
}
