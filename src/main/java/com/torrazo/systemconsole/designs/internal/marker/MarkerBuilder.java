package com.torrazo.systemconsole.designs.internal.marker;

import com.torrazo.systemconsole.core.ISystemNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * A utility to generate marker classes for well known marker types.
 */
public class MarkerBuilder
{
   private static final String MARKER_PREFIX= "com.torrazo.systemconsole.core.services.marker.";
   private static final String MARKER_SUFFIX= "Marker";
   private static MarkerClassLoader cl = new MarkerClassLoader();
   private final static Map<String, Class<?>> markers = new HashMap<String, Class<?>>();

   /**
    * Each type's class is defined once and cached. The lock stops two threads from defining the
    * same name in one loader, which defineClass rejects. Type "foo" becomes ...marker.FooMarker.
    * An empty type throws at substring.
    */
   public static synchronized Class<?> getMarker(String type)
   {
      // Types that differ only in the case of the first letter share one class and one key.
      String simpleName= type.substring(0, 1).toUpperCase() + type.substring(1) + MARKER_SUFFIX;
      Class<?> clazz = markers.get(simpleName);
      if (clazz == null)
      {
         String name = MARKER_PREFIX + simpleName;

         byte[] data = getByteCode(name);
         clazz = cl.defineClass(name, data);
         markers.put(simpleName, clazz);
      }
      return clazz;
   }

   /**
    * Inverse of getMarker: "FooMarker" gives "foo". At least one character must precede the
    * suffix, so "AMarker" gives "a"; any class outside the marker package yields null.
    */
   public static String getName(Class<?> clazz)
   {
      String name = clazz.getName();
      if( name.startsWith(MARKER_PREFIX) )
      {
         String simpleName= clazz.getSimpleName();
         int end= simpleName.length() - MARKER_SUFFIX.length();
         if( simpleName.endsWith(MARKER_SUFFIX) && end > 0 )
         {
            return simpleName.substring(0,1).toLowerCase() + simpleName.substring(1, end);
         }
      }
      return null;
   }

   static synchronized void clearMarkersForTest()
   {
      // A fresh loader lets tests define classes with the same names again.
      cl = new MarkerClassLoader();
      markers.clear();
   }

   private static class MarkerClassLoader extends ClassLoader
   {
      Class<?> defineClass(String name, byte[] data)
      {
         Class<?> clazz = defineClass(name, data, 0, data.length);
         resolveClass(clazz);
         return clazz;
      }
   }

   /**
    * Creates a dummy class (called name) that extends
    * the super class, i.e. Object.
    * 
    */
   static byte[] getByteCode(String name)
   {
      String binaryName = name.replace('.', '/');
      Builder builder = new Builder();
      // Magic Header
      builder.putInt(0xCAFEBABE);
      // Version
      builder.putShort(0);
      // Major version 50 is the Java 6 class format. The pool count of 10 below covers entries #1
      // to #9, because the pool is indexed from 1.
      builder.putShort(50);
      // Constant Pool Count
      builder.putShort(10);
      // CP Info #1: Class Info
      builder.put(7);
      builder.putShort(2);
      // CP Info #2: UFT-8 Info
      builder.putUft8Constant(binaryName);
      // CP Info #3: Class Info
      builder.put(7);
      builder.putShort(4);
      // CP Info #4: UFT-8 Info
      builder.putUft8Constant("java/lang/Object");
      // CP Info #5: UFT-8 Info
      builder.putUft8Constant("<init>");
      // CP Info #6: UFT-8 Info
      builder.putUft8Constant("()V");
      // CP Info #7: UFT-8 Info
      builder.putUft8Constant("Code");
      // CP Info #8: Method Ref Info
      builder.put(10);
      // Method ref to Object (#3) with name-and-type #9. The constructor's INVOKESPECIAL refers to
      // it as index 8.
      builder.putShort(3);
      builder.putShort(9);
      // CP Info #9: Name and Type Info
      builder.put(12);
      builder.putShort(5);
      builder.putShort(6);
      // Access Flags: public, super
      builder.putShort(33);
      // This Class
      builder.putShort(1);
      // Super Class
      builder.putShort(3);
      // Implements
      builder.putShort(0);
      // Fields
      builder.putShort(0);
      // Methods
      builder.putShort(1);
      // Method #1: access flags, name, descriptor
      builder.putShort(1);
      // Flag 1 is public, and #5/#6 are "<init>" and "()V", so this is the no-arg constructor.
      // Attribute length 17 is 2+2+4 header bytes, 5 code bytes (1+3+1), then 2+2 for the empty
      // tables.
      builder.putShort(5);
      builder.putShort(6);
      // Method #1: Attributes
      builder.putShort(1);
      // Method #1: Attrubte #1: Code
      builder.putShort(7);
      // Method #1: Attrubte #1: Attribute length
      builder.putInt(17);
      // Method #1: Attrubte #1: Depth of stack
      builder.putShort(1);
      // Method #1: Attrubte #1: Number of local variables
      builder.putShort(1);
      // Method #1: Attrubte #1: Code Length
      builder.putInt(5);
      // Method #1: Attrubte #1: Code, ALOAD_0
      builder.put(0x2a);
      // Method #1: Attrubte #1: Code, INVOKESPECIAL
      builder.put(0xB7, 0, 0x08);
      // Method #1: Attrubte #1: Code, RETURN
      builder.put(0xB1);
      // Method #1: Attributes: Exception Table
      builder.putShort(0);
      // Method #1: Attributes: Attributes Length
      builder.putShort(0);
      // Attributes
      builder.putShort(0);
      return builder.getArray();
   }

   private static class Builder
   {
      ByteBuffer buffer;

      Builder()
      {
         // The buffer starts at 1024 bytes. Its limit equals its capacity until getArray flips it,
         // which ensureSpace relies on.
         buffer = ByteBuffer.allocate(1024);
         buffer.order(ByteOrder.BIG_ENDIAN);
      }

      void put(int... values)
      {
         ensureSpace(values.length);
         for (int value : values)
            buffer.put((byte) value);
      }

      void putShort(int value)
      {
         ensureSpace(2);
         buffer.putShort((short) value);
      }

      void putInt(int value)
      {
         ensureSpace(4);
         buffer.putInt(value);
      }

      void putUft8Constant(String string)
      {
         // Modified UTF-8 bytes are counted first because the u2 length precedes them. NUL and
         // chars up to 0x7FF take two bytes, and from 0x800 three, so 0xE9 becomes C3 A9. The
         // length must fit in 16 bits.
         int n = string.length();

         for (int i = 0; i < string.length(); ++i)
         {
            char c = string.charAt(i);
            if (c == 0x00 || c >= 0x80)
            {
               if (c >= 0x800)
                  ++n;
               ++n;
            }
         }

         // Tag, length and data are reserved together, because the loop below writes to the buffer
         // directly.
         ensureSpace(3 + n);
         put(1);
         putShort(n);

         for (int i = 0; i < string.length(); ++i)
         {
            char c = string.charAt(i);
            if (c > 0 && c < 0x80)
            {
               buffer.put((byte) c);
            }
            else
            {
               if (c < 0x800 )
               {
                  buffer.put((byte) (0xC0 | ((c >> 6) & 0x1F)));
                  buffer.put((byte) (0x80 | (c & 0x3F)));
               }
               else
               {
                  buffer.put((byte) (0xE0 | ((c >> 12) & 0xF)));
                  buffer.put((byte) (0x80 | ((c >> 6) & 0x3F)));
                  buffer.put((byte) (0x80 | (c & 0x3F)));
               }
            }
         }
      }

      byte[] getArray()
      {
         // Flip then copy, so the array holds exactly the bytes written.
         buffer.flip();
         byte[] result = new byte[buffer.remaining()];
         buffer.get(result);
         return result;
      }

      private void ensureSpace(int count)
      {
         if (buffer.position() + count > buffer.limit())
         {
            // Growing to at least double keeps repeated small writes cheap.
            int newSize= Math.max(buffer.position() + count, buffer.limit() * 2);
            ByteBuffer newBuff = ByteBuffer.allocate(newSize);
            buffer.flip();
            newBuff.put(buffer);
            buffer= newBuff;
         }
      }
   }

   public static void putMarker(ISystemNode node, String type)
   {
      Class<?> marker= MarkerBuilder.getMarker(type);
      try
      {
         // Calls the generated public no-arg constructor. A failure here leaves the node without
         // the marker, while errors from getMarker propagate.
         Object instance= marker.newInstance();
         putInterface(node, marker, instance);
      }
      catch(Exception e)
      { // we should never get here.
      }
   }

   private static <T> void putInterface(ISystemNode node, Class<T> clazz, Object object)
   {
      // The cast ties the instance to the marker class, so putInterface gets a matching type key
      // and value.
      T o= clazz.cast(object);
      node.putInterface(clazz, o);
   }
}
