package com.torrazo.systemconsole.program.model;

import com.torrazo.systemconsole.core.IRegion;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Where a value lives: worked out against a context of memory and registers.
 */
public interface ILocation {

  /**
   * @return the pieces (memory or register regions) that hold the value, in order
   */
  List<IRegion> locations(ILocationContext context) throws Exception;

  /**
   * @return the bytes of the value, pieces joined in order
   */
  ByteBuffer getValue(ILocationContext context) throws Exception;

  /**
   * Stores value into the pieces, in order.
   */
  void write(ByteBuffer value, ILocationContext context) throws Exception;

  /**
   * The machine state that a location is worked out against.
   */
  interface ILocationContext {

    IRegion getMemory();

    IRegion getRegisters();

    /**
     * @return the regions already found by an enclosing location (pushed before evaluating), or
     *         null
     */
    List<IRegion> getPartialResults();
  }
}
