/*
 * Builds marker classes and enum classes at runtime by writing class-file bytes by hand, defining
 * them in a private class loader and caching each under a key derived from its type string.
 * getMarker and getEnum turn a type such as "foo" into a class name under the marker package, get
 * the bytes from getByteCode or getEnumByteCode through the growable Builder, define them and
 * store them in the shared markers map. Every access to the map and the loader happens inside a
 * synchronized static method. putMarker creates a marker instance and registers it on an
 * ISystemNode under its class. The test hooks swap the loader and map out, then put them back with
 * keys rebuilt from class names.
 */
package com.torrazo.systemconsole.internal.marker;

import com.torrazo.systemconsole.core.ISystemNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarkerBuilder {
  private static final String MARKER_PREFIX = "com.torrazo.systemconsole.core.services.marker.";
  private static final String MARKER_SUFFIX = "Marker";
  private static final String ENUM_SUFFIX = "Enum";

  /**
   * Not final because the test hooks replace it; the cached classes belong to whichever loader is
   * current.
   */
  private static MarkerClassLoader classLoader = new MarkerClassLoader();
  /**
   * Keys are the type string for markers and the type plus "$e" for enums, so both kinds share one
   * map without clashing.
   */
  private static final Map<String, Class<?>> markers = new HashMap<>();

  /**
   * The cache is checked first so each name is defined only once per loader, since defining the
   * same name twice in one loader fails. Example: "foo" becomes
   * com.torrazo.systemconsole.core.services.marker.FooMarker. An empty type makes substring throw.
   */
  public synchronized static Class<?> getMarker(String type) {
    Class<?> clazz = markers.get(type);
    if (clazz == null) {
      String simpleName = type.substring(0, 1).toUpperCase() + type.substring(1) + MARKER_SUFFIX;
      String name = MARKER_PREFIX + simpleName;
      byte[] data = getByteCode(name);
      clazz = classLoader.defineClass(name, data);
      markers.put(type, clazz);
    }
    return clazz;
  }

  /**
   * Returns the enum whose constants are the given names in order. Example: getEnum("color", [RED,
   * GREEN]) defines ...marker.ColorEnum and caches it under color$e. A later call must pass the
   * same list, because a defined class cannot be altered.
   */
  @SuppressWarnings("unchecked")
  public synchronized static <T extends Enum<T>> Class<T> getEnum(String type, List<String> values) {
    if (values == null)
      throw new NullPointerException();
    if (values.size() == 0)
      throw new IllegalArgumentException();
    String decType = type + "$e";
    Class<?> clazz = markers.get(decType);
    if (clazz == null) {
      // Nulls are checked only before defining; on a cache hit a null name fails the name
      // comparison and gives IllegalStateException instead.
      for (String v:values) {
        if (v == null)
          throw new NullPointerException();
      }
      String simpleName = type.substring(0, 1).toUpperCase() + type.substring(1) + ENUM_SUFFIX;
      String name = MARKER_PREFIX + simpleName;
      byte[] data = getEnumByteCode(name,values);
      clazz = classLoader.defineClass(name, data);
      markers.put(decType, clazz);
    } else {
      Class<T> enumClazz = (Class<T>)clazz;
      T[] vals = enumClazz.getEnumConstants();
      if (vals.length != values.size())
        throw new IllegalStateException();
      // Order matters because constant i was created with ordinal i.
      for (int i = 0; i < values.size(); i++) {
        if (!vals[i].name().equals(values.get(i)))
            throw new IllegalStateException();
      }
    }

    Class<T> enumClazz = (Class<T>)clazz;
    return enumClazz;
  }

  public static String getName(Class<?> clazz) {
    String name = clazz.getName();
    if (name.startsWith(MARKER_PREFIX)) {
      String simpleName = clazz.getSimpleName();
      // Reverses the getMarker naming: FooMarker gives foo. At least one character must precede
      // the suffix, so AMarker gives a.
      int end = simpleName.length() - MARKER_SUFFIX.length();
      if (simpleName.endsWith(MARKER_SUFFIX) && end > 0) {
        String type = simpleName.substring(0,1).toLowerCase() + simpleName.substring(1, end);
        return type;
      }
    }
    return null;
  }

  synchronized static Object[] clearMarkersForTest() {
    // Snapshot of the loader and the cached classes, returned so restoreMarkersAfterTest can
    // reinstate them.
    Object[] prev = new Object[] { classLoader, new ArrayList<Class<?>>(markers.values()) };
    // A fresh loader lets a test define the same class names again.
    classLoader = new MarkerClassLoader();
    markers.clear();
    return prev;
  }

  synchronized static void restoreMarkersAfterTest(Object[] prev) {
    // The old loader comes back together with its classes, so cache and loader stay consistent.
    classLoader = (MarkerClassLoader)prev[0];
    markers.clear();
    @SuppressWarnings("unchecked")
    List<Class<?>> classes = (List<Class<?>>)prev[1];
    for (Class<?> clazz : classes) {
      // Keys are rebuilt from class names: enums get their $e key, markers go through getName.
      markers.put(clazz.isEnum() ? getEnumKey(clazz) : getName(clazz), clazz);
    }
  }

  /**
   * Reverses the getEnum naming: ColorEnum gives color$e. It assumes the name ends in the Enum
   * suffix, which holds for classes built by getEnum.
   */
  private static String getEnumKey(Class<?> clazz) {
    String simpleName = clazz.getSimpleName();
    int end = simpleName.length() - ENUM_SUFFIX.length();
    return simpleName.substring(0, 1).toLowerCase() + simpleName.substring(1, end) + "$e";
  }

  private static class MarkerClassLoader extends ClassLoader {
    /**
     * Wraps the protected defineClass; resolveClass links the new class at once.
     */
    Class<?> defineClass(String name, byte[] data) {
      Class<?> clazz = defineClass(name, data, 0, data.length);
      resolveClass(clazz);
      return clazz;
    }
  }

  /**
   * Emits a fixed class file in which only the class name varies: a class extending
   * java/lang/Object whose only method is a no-argument <init>. The shorts that follow are
   * constant-pool indices tied to the order of the entries above them; for example, entry 8 points
   * to class 3 (java/lang/Object) and name-and-type 9, which in turn points to <init> and ()V. The
   * constructor body refers to entry 8.
   */
  static byte [] getByteCode(String name) {
    String binaryName = name.replace('.', '/');
    Builder builder = new Builder();
    builder.putInt(0xcafebabe);
    builder.putShort(0);
    builder.putShort(50);
    builder.putShort(10);

    builder.put(7); builder.putShort(2); builder.putUft8Constant(binaryName);
    builder.put(7); builder.putShort(4); builder.putUft8Constant("java/lang/Object");
    builder.putUft8Constant("<init>");
    builder.putUft8Constant("()V");
    builder.putUft8Constant("Code");
    builder.put(10); builder.putShort(3); builder.putShort(9);
    builder.put(12); builder.putShort(5); builder.putShort(6);
    builder.putShort(0x21);
    builder.putShort(1);
    builder.putShort(3);
    builder.putShort(0);
    builder.putShort(0);
    builder.putShort(1);
    builder.putShort(1);
    builder.putShort(5);
    builder.putShort(6);
    builder.putShort(1);
    builder.putShort(7);

    builder.putInt(17);
    builder.putShort(1);
    builder.putShort(1);
    builder.putInt(5);
    builder.put(42);
    builder.put(183, 0, 8);
    builder.put(177);

    builder.putShort(0);
    builder.putShort(0);
    builder.putShort(0);
    return builder.getArray();
  }

  static byte [] getEnumByteCode(String name, List<String> values) {
    String binaryName = name.replace('.', '/');
    Builder builder = new Builder();
    builder.putInt(0xcafebabe);
    builder.putShort(0);
    builder.putShort(50);
    // Reserves the two-byte constant-pool count; it is filled after the loop, once id is one past
    // the last index used.
    int cpcPtr = builder.mark(2);
    // id is the index the next constant takes; each entry written is paired with one id++.
    int id = 1;
    int len = values.size();
    int []valUtf8 = new int[len];
    int []valString = new int[len];
    int []this_value_fid = new int[len];
    // Entry 1 names this class through the UTF-8 entry at 2, so every later reference to 1 means
    // this class.
    id++; builder.put(7); builder.putShort(2); id++; builder.putUft8Constant(binaryName);
    int enum_cid = id++; builder.put(7); builder.putShort(4); id++; builder.putUft8Constant("java/lang/Enum");
    int thisDesc = id++; builder.putUft8Constant("L" + binaryName + ";");
    int enumValues = id++; builder.putUft8Constant("ENUM$VALUES");
    int thisArrayDesc = id++; builder.putUft8Constant("[L" + binaryName + ";");
    int clinitId = id++; builder.putUft8Constant("<clinit>");
    int clinitDesc = id++; builder.putUft8Constant("()V");
    int codeId = id++; builder.putUft8Constant("Code");
    // This class's constructor reference and Enum's share the name-and-type at enum_init_Id, which
    // points forward to the <init> and (String,int) entries written next.
    int this_init = id++; builder.put(10); builder.putShort(1); builder.putShort(id);
    int enum_init_Id = id++; builder.put(12); builder.putShort(id); builder.putShort(id + 1);
    int initId = id++; builder.putUft8Constant("<init>");
    int initDesc = id++; builder.putUft8Constant("(Ljava/lang/String;I)V");
    // The ENUM$VALUES field reference points to the name-and-type entry written right after it.
    int this_enumValues_fid = id++; builder.put(9); builder.putShort(1); builder.putShort(id); id++;
    builder.put(12); builder.putShort(enumValues); builder.putShort(thisArrayDesc);
    int enum_init_mid = id++; builder.put(10); builder.putShort(enum_cid); builder.putShort(enum_init_Id);
    int valuesId = id++; builder.putUft8Constant("values");
    int valuesDesc = id++; builder.putUft8Constant("()[L" + binaryName + ";");
    // Points forward to a class entry at id and a name-and-type at id+2; both are written on the
    // next lines.
    int system_arraycopy_mid = id++; builder.put(10); builder.putShort(id); builder.putShort(id + 2);
    id++; builder.put(7); builder.putShort(id); id++; builder.putUft8Constant("java/lang/System");
    id++;
    builder.put(12); builder.putShort(id); builder.putShort(id + 1);
    id++; builder.putUft8Constant("arraycopy");
    id++; builder.putUft8Constant("(Ljava/lang/Object;ILjava/lang/Object;II)V");
    int valueOfId = id++; builder.putUft8Constant("valueOf");
    int valueOfDesc = id++; builder.putUft8Constant("(Ljava/lang/String;)L" + binaryName + ";");
    // Reference to Enum.valueOf(Class,String), which the generated valueOf calls.
    int enum_valueOf_mid = id++; builder.put(10); builder.putShort(enum_cid); builder.putShort(id);
    id++; builder.put(12); builder.putShort(valueOfId); builder.putShort(id);
    id++; builder.putUft8Constant("(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/Enum;");
    int signatureId = id++; builder.putUft8Constant("Signature");
    int signatureValue = id++; builder.putUft8Constant("Ljava/lang/Enum<L" + binaryName + ";>;");
    // Four constants per value (name, string, field reference, name-and-type), so the pool grows
    // by four for each value.
    for (int i = 0; i < values.size(); i++) {
      valUtf8[i] = id++; builder.putUft8Constant(values.get(i));
      valString[i] = id++; builder.put(8); builder.putShort(valUtf8[i]);
      this_value_fid[i] = id++; builder.put(9); builder.putShort(1); builder.putShort(id); id++;
      builder.put(12); builder.putShort(valUtf8[i]); builder.putShort(thisDesc);
    }
    builder.fillMarkShort(cpcPtr,id);
    builder.putShort(0x4031); // 0x4000 (ENUM) + 0x0020 (SUPER) + 0x0010 (FINAL) + 0x0001 (PUBLIC)
    builder.putShort(1);
    builder.putShort(enum_cid);
    builder.putShort(0);
    // One field per value plus the ENUM$VALUES array.
    builder.putShort(len + 1);
    for (int i = 0; i < len; i++) {
      builder.putShort(0x4019); // 0x4000 (ENUM) + 0x0010 (FINAL) + 0x0008 (STATIC) + 0x0001 (PUBLIC)
      builder.putShort(valUtf8[i]);
      builder.putShort(thisDesc);
      builder.putShort(0);
    }
    builder.putShort(0x101a); // 0x1000 (SYNTHETIC)  + 0x0010 (FINAL) + 0x0008 (STATIC) + 0x0002 (PRIVATE)
    builder.putShort(enumValues);
    builder.putShort(thisArrayDesc);
    builder.putShort(0);
    // Four methods follow: <clinit>, <init>, values and valueOf.
    builder.putShort(4);
    builder.putShort(8); // 0x0008 (STATIC)
    builder.putShort(clinitId);
    builder.putShort(clinitDesc);
    builder.putShort(1);
    builder.putShort(codeId);
    // The attribute length is reserved here and patched at the end from the distance between
    // mark(0) and this mark.
    int codeAttrMark = builder.mark(4);
    builder.putShort(4);
    builder.putShort(0);
    int codeMark = builder.mark(4);
    // For each value, an instance is built from its string constant and ordinal i through
    // this_init and stored in that value's static field.
    for (int i = 0; i < len; i++) {
      builder.put2Index(0xbb,1);
      builder.put(0x59);
      builder.putLdc(valString[i]);
      builder.putIConst(i);
      builder.put2Index(0xb7,this_init);
      builder.put2Index(0xb3,this_value_fid[i]);
    }
    // Next an array of length len is filled from the fields in ordinal order and stored in
    // ENUM$VALUES.
    builder.putIConst(len);
    builder.put2Index(0xbd,1);
    for (int i = 0; i < len; i++) {
      builder.put(0x59);
      builder.putIConst(i);
      builder.put2Index(0xb2,this_value_fid[i]);
      builder.put(0x53);
    }
    builder.put2Index(0xb3,this_enumValues_fid);
    builder.put(0xb1);
    // Code length is the number of bytes written since the reserved length field.
    builder.fillMarkInt(codeMark,builder.mark(0) - codeMark);
    builder.putShort(0); // exception table len
    builder.putShort(0); // attr table len
    builder.fillMarkInt(codeAttrMark, builder.mark(0) - codeAttrMark);
    // Private constructor that forwards the name and ordinal to Enum's constructor.
    builder.putShort(2); // 0x0002 (PRIVATE)
    builder.putShort(initId);
    builder.putShort(initDesc);
    builder.putShort(1);
    builder.putShort(codeId);
    codeAttrMark = builder.mark(4);
    builder.putShort(3); // max stack
    builder.putShort(3); // locals
    codeMark = builder.mark(4);
    builder.put(42); // aload 0
    builder.put(43); // aload 1
    builder.put(28); // iload 2
    builder.put2Index(0xb7, enum_init_mid);
    builder.put(0xb1);
    builder.fillMarkInt(codeMark,builder.mark(0) - codeMark);
    builder.putShort(0); // exception table len
    builder.putShort(0); // attr table len
    builder.fillMarkInt(codeAttrMark, builder.mark(0) - codeAttrMark);
    // values() copies ENUM$VALUES with System.arraycopy into a new array, so the stored array
    // itself is not handed out.
    builder.putShort(9); // 0x0008 (STATIC) + 0x0001 (PUBLIC)
    builder.putShort(valuesId);
    builder.putShort(valuesDesc);
    builder.putShort(1);
    builder.putShort(codeId);
    codeAttrMark = builder.mark(4);
    builder.putShort(5); // max stack
    builder.putShort(3); // locals
    codeMark = builder.mark(4);
    builder.put2Index(0xb2, this_enumValues_fid);
    builder.put(89); // dup
    builder.put(75); // astore_0
    builder.put(3); // iconst_0
    builder.put(42); // aload_0
    builder.put(190); // arraylen
    builder.put(89); // dup
    builder.put(60); // istore_1
    builder.put2Index(0xbd,1);
    builder.put(89); // dup
    builder.put(77); // astore_2
    builder.put(3); // iconst_0
    builder.put(27); // iload_1
    builder.put2Index(0xb8, system_arraycopy_mid);
    builder.put(44); // aload_2
    builder.put(0xb0); // areturn
    builder.fillMarkInt(codeMark,builder.mark(0) - codeMark);
    builder.putShort(0); // exception table len
    builder.putShort(0); // attr table len
    builder.fillMarkInt(codeAttrMark, builder.mark(0) - codeAttrMark);
    // valueOf passes this class and the name to Enum.valueOf, then casts the result to this class.
    builder.putShort(9); // 0x0008 (STATIC) + 0x0001 (PUBLIC)
    builder.putShort(valueOfId);
    builder.putShort(valueOfDesc);
    builder.putShort(1);
    builder.putShort(codeId);
    codeAttrMark = builder.mark(4);
    builder.putShort(2); // max stack
    builder.putShort(1); // locals
    codeMark = builder.mark(4);
    // Constant 1 is this class.
    builder.put(18, 1); // ldc 1
    builder.put(42); // aload 0
    builder.put2Index(0xb8, enum_valueOf_mid);
    builder.put2Index(0xc0, 1); // checkcast
    builder.put(0xb0); // areturn
    builder.fillMarkInt(codeMark,builder.mark(0) - codeMark);
    builder.putShort(0); // exception table len
    builder.putShort(0); // attr table len
    builder.fillMarkInt(codeAttrMark, builder.mark(0) - codeAttrMark);
    // One class attribute: a Signature giving the superclass as Enum of this class.
    builder.putShort(1);
    builder.putShort(signatureId);
    builder.putInt(2);
    builder.putShort(signatureValue);
    return builder.getArray();
  }

  /**
   * Big-endian byte buffer that grows on demand; marks reserve space that is patched later with a
   * count or length.
   */
  private static class Builder {
    ByteBuffer buffer;

    Builder() {
      buffer = ByteBuffer.allocate(1024);
      buffer.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Each int is cut to its low byte, so put(17, value >> 8, value) writes the two bytes of
     * value.
     */
    void put(int ...bytes) {
      ensureSpace(bytes.length);
      for (int b:bytes)
        buffer.put((byte)b);
    }

    /**
     * Returns the end of the reserved gap; fillMarkShort and fillMarkInt write back from that
     * position.
     */
    int mark(int size) {
      ensureSpace(size);
      int p = buffer.position() + size;
      buffer.position(p);
      return p;
    }

    void putShort(int value) {
      ensureSpace(2);
      buffer.putShort((short)value);
    }

    void fillMarkShort(int at, int value) {
      buffer.putShort(at - 2, (short)value);
    }

    void fillMarkInt(int at, int value) {
      buffer.putInt(at - 4, value);
    }

    void putInt(int value) {
      ensureSpace(4);
      buffer.putInt(value);
    }

    /**
     * n counts encoded bytes: one per char from 1 to 0x7F, two for zero and up to 0x7FF, three
     * above. Example: "é" counts 2.
     */
    void putUft8Constant(String string) {
      int n = string.length();
      for (int i = 0; i < string.length(); i++) {
        char c= string.charAt(i);
        if (c == 0 || c >= 128)
          n += c >= 0x800 ? 2 : 1;
      }
      ensureSpace(3 + n);
      put(1);
      putShort(n);
      for (int i = 0; i < string.length(); i++) {
        char c = string.charAt(i);
        if (c > 0 && c < 0x80)
          buffer.put((byte)c);
        else if (c < 0x800) {
          buffer.put((byte)(0xC0 | ((c >> 6) & 0x1F)));
          buffer.put((byte)(0x80 | (c & 0x3F)));
        } else {
          buffer.put((byte)(0xe0 |((c >> 12) & 0xF)));
          buffer.put((byte)(0x80 | ((c >> 6) & 0x3F)));
          buffer.put((byte)(0x80 | (c & 0x3F)));
        }
      }
    }

    /**
     * Picks the shortest form: -1 to 5 take one byte, for example 3 becomes 6; up to 127 take two
     * bytes, such as 100; up to 32767 take three, such as 300 written as its high and low byte.
     * Anything larger throws, which limits getEnum to 32767 values.
     */
    void putIConst(int value) {
      if (value >= -1 && value <= 5)
        put(3 + value);
      else {
        if (value >= -128 && value < 128)
          put(16,value);
        else if (value >= -128 && value < 32768)
          put(17, value >> 8, value);
        else
          throw new IllegalArgumentException();
      }
    }

    /**
     * A constant index below 256 fits a one-byte operand; larger ones use the two-byte form.
     */
    public void putLdc(int id) {
      if (id < 256)
        put(0x12, id);
      else
        put2Index(0x13,id);
    }

    void put2Index(int opcode, int id) {
      ensureSpace(3);
      buffer.put((byte)opcode);
      buffer.putShort((short)id);
    }

    /**
     * Flips the buffer, so it must be the last call on a Builder.
     */
    byte [] getArray() {
      buffer.flip();
      byte [] result = new byte[buffer.remaining()];
      buffer.get(result);
      return result;
    }

    /**
     * Grows to the larger of the exact need and double the limit. Example: limit 1024, position
     * 1020, n 8 gives 2048. Flipping before copying moves only the bytes written so far.
     */
    private void ensureSpace(int n) {
      if (buffer.position() + n > buffer.limit()) {
        int newSize = Math.max(buffer.position() + n, buffer.limit() * 2);
        ByteBuffer newBuff = ByteBuffer.allocate(newSize);
        buffer.flip();
        newBuff.put(buffer);
        buffer = newBuff;
      }
    }
  }

  /**
   * Gets or defines the marker for type, then registers an instance of it.
   */
  public static void putMarker(ISystemNode node, String type) {
    Class<?> marker = getMarker(type);
    putMarker(node,marker);
  }

  /**
   * Needs a no-argument constructor, which generated markers have; any exception from creating or
   * registering the instance is caught, so the call returns normally without registering.
   */
  public static void putMarker(ISystemNode node, Class<?> marker) {
    try {
      Object instance = marker.newInstance();
      putInterface(node, marker, instance);
    } catch (Exception e) { }
  }

  /**
   * The cast gives the instance the class's own type, so node.putInterface receives a class and
   * instance that agree.
   */
  private static <T> void putInterface(ISystemNode node, Class<T> clazz, Object object) {
    T o = clazz.cast(object);
    node.putInterface(clazz, o);
  }
}
