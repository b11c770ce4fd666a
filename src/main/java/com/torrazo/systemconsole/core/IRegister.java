package com.torrazo.systemconsole.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A processor register; its value is moved through byte buffers in the register's byte order.
 */
public interface IRegister
{
   public String getName();

   public int sizeInBits();

   public int sizeInBytes();

   public ByteOrder getByteOrder();

   /**
    * Puts the register's bytes at the buffer's position.
    */
   public void getValue(ByteBuffer buffer) throws Exception;

   /**
    * Sets the register from the bytes at the buffer's position.
    */
   public void setValue(ByteBuffer buffer) throws Exception;
}
