package com.torrazo.systemconsole.internal.marker;

import com.torrazo.systemconsole.core.ISystemNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates and caches marker classes and enum classes at run time as raw class-file bytes,
 * defined in a private class loader under the com.torrazo.systemconsole.core.services.marker
 * package.
 */
public class MarkerBuilder {

	private static final String MARKER_PREFIX = "com.torrazo.systemconsole.core.services.marker.";
	private static final String MARKER_SUFFIX = "Marker";
	private static final String ENUM_SUFFIX = "Enum";
	/**
	 * Not final so the test hooks can swap in a fresh loader; every class this builder defines
	 * lives in the current one.
	 */
	private static MarkerClassLoader loader = new MarkerClassLoader();
	private static final Map<String, Class<?>> markers = new HashMap<String, Class<?>>();
	
	private static class MarkerClassLoader extends ClassLoader {
		 /**
		  * resolveClass links the class at once, so a malformed class file fails here rather than
		  * on first use.
		  */
		 Class<?> defineClass(String name, byte[] data) {
		    Class<?> clazz=defineClass(name, data, 0, data.length);
		    resolveClass(clazz);
		    return clazz;
		 }
	}

	public static synchronized Class<?> getMarker(String type) {
		// The cache stops the same class name from being defined twice in one loader, which
		// defineClass rejects with a LinkageError.
		// Types that differ only in the case of the first letter share one class and one key.
		// An empty type throws StringIndexOutOfBoundsException; "sld" becomes "SldMarker".
		String simpleName = new StringBuilder()
			.append(type.substring(0, 1).toUpperCase())
			.append(type.substring(1))
			.append(MARKER_SUFFIX)
			.toString();
		Class<?> clazz = markers.get(simpleName);
		if (clazz==null) {
			String name = new StringBuilder()
				.append(MARKER_PREFIX)
				.append(simpleName)
				.toString();
			byte[] data = getByteCode(name);
			clazz = loader.defineClass(name, data);
			markers.put(simpleName, clazz);
		}
		return clazz;
	}

	public static synchronized <T extends Enum<T>> Class<T> getEnum(String type, List<String> values) {
		if (values == null) throw new NullPointerException();
		// An enum with no constants is refused.
		if (values.size()==0) throw new IllegalArgumentException();

		String decType = new StringBuilder() // the "$e" suffix keeps enum keys apart from marker keys
				.append(type)
				.append("$e")
				.toString();

		Class<?> clazz = markers.get(decType);
		if (clazz==null) {
			// Nulls in values are only checked on first creation; a cache hit fails on them with
			// NullPointerException in the comparison below.
			for (String v : values) if (v==null) throw new NullPointerException();

			String simpleName = new StringBuilder()
				.append(type.substring(0, 1).toUpperCase())
				.append(type.substring(1))
				.append(ENUM_SUFFIX)
				.toString();
			String name = new StringBuilder()
				.append(MARKER_PREFIX)
				.append(simpleName)
				.toString();
			byte[] data = getEnumByteCode(name, values);
			clazz = loader.defineClass(name, data);
			markers.put(decType, clazz);
		} else {
			Class<T> cachedEnumClazz = (Class<T>)clazz;
			Enum[] vals = cachedEnumClazz.getEnumConstants();
			// A later call must pass exactly the same names in the same order as the first one, or
			// it gets IllegalStateException.
			if (vals.length != values.size()) throw new IllegalStateException();
			for (int i=0; i<values.size(); i++)
				if (!vals[i].name().equals(values.get(i))) throw new IllegalStateException();
		}
		return (Class<T>)clazz;
	}

	public static String getName(Class<?> clazz) {
		String name = clazz.getName();
		if (name.startsWith(MARKER_PREFIX)) {
			String simpleName = clazz.getSimpleName();
			int end = simpleName.length() - MARKER_SUFFIX.length();
			// end > 0 needs at least one character before "Marker", so "XMarker" gives "x" and all
			// "...Enum" classes give null.
			if (simpleName.endsWith(MARKER_SUFFIX) && end > 0) {
				String type = new StringBuilder()
					.append(simpleName.substring(0, 1).toLowerCase())
					.append(simpleName.substring(1, end))
					.toString();
				return type;
			}
		}
		return null;
	}

	/** For unit tests only */
	static synchronized Object[] clearMarkersForTest() {
		// The order loader, then the map of keys to classes, must match what
		// restoreMarkersAfterTest reads back.
		Object[] prev = new Object[] {loader, new HashMap<String, Class<?>>(markers)};
		loader=new MarkerClassLoader();
		markers.clear();
		return prev;
	}

	/** For unit tests only */
	static synchronized void restoreMarkersAfterTest(Object[] prev) {
		loader=(MarkerClassLoader)prev[0];
		markers.clear();
		Map<String, Class<?>> classes=(Map<String, Class<?>>)prev[1];
		// Classes are put back under the keys they had.
		markers.putAll(classes);
	}

	// the byte code...
	
	static byte[] getByteCode(String name) {

		String binaryName = name.replace('.', '/');
		
		Builder builder = new Builder();
		
		// class file header
		
		builder.putInt(0xCAFEBABE);
		// Minor version 0, major version 50.
		builder.putShort(0);
		builder.putShort(50);

		// const pool

		builder.putShort(10);
		// The count of 10 above means entries 1 to 9; entry 1 is this class, 3 is
		// java/lang/Object, 8 is the Methodref Object.<init>()V.
		builder.put(7);	builder.putShort(2);
			builder.putUft8Constant(binaryName);
		builder.put(7); builder.putShort(4);
			builder.putUft8Constant("java/lang/Object");
		builder.putUft8Constant("<init>");
		builder.putUft8Constant("()V");
		builder.putUft8Constant("Code");
		builder.put(10); builder.putShort(3); builder.putShort(9);
		builder.put(12); builder.putShort(5); builder.putShort(6);
		
		// class
		
		builder.putShort(0x21); // public super

		// Constant pool indexes, not literal values.
		builder.putShort(1);  // this
		builder.putShort(3);  // super
		
		builder.putShort(0);  // interfaces

		// fields, none
		builder.putShort(0);

		// methods
		
		builder.putShort(1);

		// <init>
		builder.putShort(1); // public
		builder.putShort(5); // init
		builder.putShort(6); // ()V
		//  attributes
		builder.putShort(1);
		//    code
		builder.putShort(7); // code index

		// 17 = max_stack 2 + max_locals 2 + code_length 4 + 5 code bytes + exception table count 2
		// + attribute count 2.
		builder.putInt(17); // size
		
		builder.putShort(1); // depth
		builder.putShort(1); // locals
		
		builder.putInt(5); // 5 bytes
		builder.put(0x2A);
		// invokespecial #8, the superclass constructor; the whole body is aload_0, invokespecial,
		// return.
		builder.put(0xB7, 0,8);
		builder.put(0xB1);
		
		// zero execption table
		builder.putShort(0);
		
		// zero code attributes
		builder.putShort(0);

		// zero class attributes
		builder.putShort(0);

		// done
		return builder.getArray();
	}

	/**
	 * Builds a class equivalent to a source-level enum with the given constant names, in list
	 * order, with values() and valueOf().
	 */
	static byte[] getEnumByteCode(String name, List<String> values) {

		String binaryName = name.replace('.', '/');

		Builder builder = new Builder();

		// class file header

		builder.putInt(0xCAFEBABE);
		builder.putShort(0);
		builder.putShort(50);

		// const pool
		int cpcPtr = builder.mark(2);
		// id always holds the next free constant pool index; several entries below refer forward
		// to id or id + 1 before those entries are written.
		int id = 1;
		
		int len = values.size();
		int this_cid = id++; builder.put(7); builder.putShort(id);
				id++; builder.putUft8Constant(binaryName);
		int enum_cid = id++; builder.put(7); builder.putShort(id);
				id++; builder.putUft8Constant("java/lang/Enum");
		int thisDesc = id++; builder.putUft8Constant("L"+binaryName+";");

		int enumValues = id++; builder.putUft8Constant("ENUM$VALUES");
		int thisArrayDesc = id++; builder.putUft8Constant("["+"L"+binaryName+";");
		int clinitId = id++; builder.putUft8Constant("<clinit>");
		int clinitDesc = id++; builder.putUft8Constant("()V");
		int codeId = id++; builder.putUft8Constant("Code");
		// Class index 1 is this_cid, since id starts at 1.
		int this_init = id++; builder.put(10); builder.putShort(1); builder.putShort(id); // enum_init_Id
		int enum_init_Id = id++; builder.put(12); builder.putShort(id); builder.putShort(id + 1); // initId, initDesc
		int initId = id++; builder.putUft8Constant("<init>");
		int initDesc = id++; builder.putUft8Constant("(Ljava/lang/String;I)V");
		int this_enumValues_fid = id++; builder.put(9); builder.putShort(1); builder.putShort(id); // enumValues
				id++; builder.put(12); builder.putShort(enumValues); builder.putShort(thisArrayDesc);
		int enum_init_mid = id++; builder.put(10); builder.putShort(enum_cid); builder.putShort(enum_init_Id);

		int valuesId = id++; builder.putUft8Constant("values");
		int valuesDesc = id++; builder.putUft8Constant("()["+"L"+binaryName+";");
		// The Class entry for java/lang/System sits at id and its NameAndType at id + 2.
		int system_arraycopy_mid = id++; builder.put(10); builder.putShort(id); builder.putShort(id + 2);
				id++; builder.put(7); builder.putShort(id);
				id++; builder.putUft8Constant("java/lang/System");
				id++; builder.put(12); builder.putShort(id); builder.putShort(id + 1);
				id++; builder.putUft8Constant("arraycopy");
				id++; builder.putUft8Constant("(Ljava/lang/Object;ILjava/lang/Object;II)V");
		int valueOfId = id++; builder.putUft8Constant("valueOf");
		int valueOfDesc = id++; builder.putUft8Constant("(Ljava/lang/String;)L"+binaryName+";");
		int enum_valueOf_mid = id++; builder.put(10); builder.putShort(enum_cid); builder.putShort(id);
				id++; builder.put(12); builder.putShort(valueOfId); builder.putShort(id);
				id++; builder.putUft8Constant("(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/Enum;");

		int signatureId = id++; builder.putUft8Constant("Signature");
		int signatureValue = id++; builder.putUft8Constant("Ljava/lang/Enum<L"+binaryName+";>;");



		int[]valUtf8 = new int[len];
		int[]valString = new int[len];
		int[]this_value_fid = new int[len];
		for(int i=0; i<values.size(); i++) {
			valUtf8[i] = id++; builder.putUft8Constant(values.get(i));
			valString[i] = id++; builder.put(8); builder.putShort(valUtf8[i]);
			// Each Fieldref's NameAndType is written right after it at id.
			this_value_fid[i] = id++; builder.put(9); builder.putShort(1); builder.putShort(id);
					id++; builder.put(12); builder.putShort(valUtf8[i]); builder.putShort(thisDesc);
		}

		// The pool count is one past the last index used.
		builder.fillMarkShort(cpcPtr, id);
		
		// class

		  // public final super enum
		builder.putShort(0x4031);

		// 0x4031 above is ACC_PUBLIC, ACC_FINAL, ACC_SUPER and ACC_ENUM.
		builder.putShort(this_cid);  // this
		builder.putShort(enum_cid);  // super

		builder.putShort(0);  // interfaces

		// fields: the enum constants and ENUM$VALUES
		builder.putShort(len+1);
		// 0x4019 is public static final enum; 0x101A on the next line is private static final
		// synthetic.
		for(int i=0; i<len; i++) { builder.putShort(0x4019); builder.putShort(valUtf8[i]); builder.putShort(thisDesc); builder.putShort(0);}
		
		builder.putShort(0x101A); builder.putShort(enumValues); builder.putShort(thisArrayDesc); builder.putShort(0);

		// methods
		
		builder.putShort(4);

		// <clinit>
		builder.putShort(0x0008); // static
		builder.putShort(clinitId);
		builder.putShort(clinitDesc);
		// attributes
		builder.putShort(1);
		//    code
		builder.putShort(codeId); // code index
		// The u4 attribute length is reserved here and filled in once the attribute's end is
		// known.
		int codeAttrMark = builder.mark(4);

		// 4 covers new, dup, name and ordinal, and later array, dup, index and element.
		builder.putShort(4); // depth
		builder.putShort(0); // locals

		int codeMark = builder.mark(4);

		// Ordinals follow list order, which the cached-class check in getEnum relies on.
		for(int i=0; i<len; i++) {
			builder.put2Index(0xBB, this_cid); // new
			builder.put(0x59); // dup
			builder.putLdc(valString[i]);
			builder.putIConst(i);
			builder.put2Index(0xB7, this_init); // invokespecial
			builder.put2Index(0xB3, this_value_fid[i]); // putstatic
		}

		// putIConst cannot encode 32768 or more, so larger enums throw IllegalArgumentException.
		builder.putIConst(len);
		builder.put2Index(0xBD, this_cid); // anewarray
		for(int i=0; i<len; i++) {
			builder.put(0x59); // dup
			builder.putIConst(i);
			builder.put2Index(0xB2, this_value_fid[i]); // getstatic
			builder.put(0x53); // aastore
		}

		builder.put2Index(0xB3, this_enumValues_fid); // putstatic

		builder.put(0xB1); // return

		// The code length counts from just after its own u4 field to the final return.
		builder.fillMarkInt(codeMark, builder.mark(0) - codeMark);
		
		// zero execption table
		builder.putShort(0);
		// zero code attributes
		builder.putShort(0);

		builder.fillMarkInt(codeAttrMark, builder.mark(0) - codeAttrMark);

		// <init>
		builder.putShort(0x0002); // private
		builder.putShort(initId);
		builder.putShort(initDesc);
		// attributes
		builder.putShort(1);
		//    code
		builder.putShort(codeId); // code index
		codeAttrMark = builder.mark(4);

		// this, name and ordinal for Enum.<init>(String, int).
		builder.putShort(3); // depth
		builder.putShort(3); // locals

		codeMark = builder.mark(4);

		builder.put(0x2A); // aload_0
		builder.put(0x2B); // aload_1
		builder.put(0x1C); // iload_2
		builder.put2Index(0xB7, enum_init_mid); // invokespecial
		builder.put(0xB1); // return

		builder.fillMarkInt(codeMark, builder.mark(0) - codeMark);
		
		// zero execption table
		builder.putShort(0);
		// zero code attributes
		builder.putShort(0);

		builder.fillMarkInt(codeAttrMark, builder.mark(0) - codeAttrMark);

		// values
		builder.putShort(0x0009); // public static
		builder.putShort(valuesId);
		builder.putShort(valuesDesc);
		// attributes
		builder.putShort(1);
		//    code
		builder.putShort(codeId); // code index
		codeAttrMark = builder.mark(4);

		builder.putShort(5); // depth
		builder.putShort(3); // locals

		codeMark = builder.mark(4);

		// Returns a copy made with System.arraycopy, so callers cannot change ENUM$VALUES; the
		// five arraycopy arguments set max_stack to 5.
		builder.put2Index(0xB2, this_enumValues_fid); // getstatic
		builder.put(0x59); // dup
		builder.put(0x4B); // astore_0
		builder.put(3); // iconst_0
		builder.put(0x2A); // aload_0
		builder.put(0xBE); // arraylength
		builder.put(0x59); // dup
		builder.put(0x3C); // istore_1
		builder.put2Index(0xBD, this_cid); // anewarray
		builder.put(0x59); // dup
		builder.put(0x4D); // astore_2
		builder.put(3); // iconst_0
		builder.put(0x1B); // iload_1
		builder.put2Index(0xB8, system_arraycopy_mid); // invokestatic
		builder.put(0x2C); // aload_2
		builder.put(0xB0); // areturn

		builder.fillMarkInt(codeMark, builder.mark(0) - codeMark);
		
		// zero execption table
		builder.putShort(0);
		// zero code attributes
		builder.putShort(0);

		builder.fillMarkInt(codeAttrMark, builder.mark(0) - codeAttrMark);
		// valueOf
		builder.putShort(0x0009); // public static
		builder.putShort(valueOfId);
		builder.putShort(valueOfDesc);
		// attributes
		builder.putShort(1);
		//    code
		builder.putShort(codeId); // code index
		codeAttrMark = builder.mark(4);

		builder.putShort(2); // depth
		builder.putShort(1); // locals

		codeMark = builder.mark(4);

		// Index 1 fits in one byte only because this_cid is always 1.
		builder.put(0x12, 1); // ldc this class (index is byte)
		builder.put(0x2A); // aload_0
		builder.put2Index(0xB8, enum_valueOf_mid); // invokestatic
		builder.put2Index(0xC0, this_cid); // checkcast
		builder.put(0xB0); // areturn

		builder.fillMarkInt(codeMark, builder.mark(0) - codeMark);

		// zero execption table
		builder.putShort(0);
		// zero code attributes
		builder.putShort(0);

		builder.fillMarkInt(codeAttrMark, builder.mark(0) - codeAttrMark);

		// end of methods

		// class attributes
		builder.putShort(1);
		//    Signature
		builder.putShort(signatureId); // attribute name index
		// The Signature attribute makes the class read as extending Enum of itself.
		builder.putInt(2); // attribute length
		builder.putShort(signatureValue); // signature index

		// done
		return builder.getArray();
	}

	private static class Builder {
		ByteBuffer buffer = ByteBuffer.allocate(1024);
		{buffer.order(ByteOrder.BIG_ENDIAN);}

		/**
		 * Each int is truncated to its low byte.
		 */
		void put(int ... v) {
			ensureSpace(v.length);
			for(int vv: v) buffer.put((byte)vv);
		}

		/**
		 * Reserves size bytes and returns the position after them; fillMarkShort and fillMarkInt
		 * write back at that position minus 2 or 4.
		 */
		int mark(int size) {
			ensureSpace(size);
			int p = buffer.position()+size;
			buffer.position(p);
			return p;
		}

		void putShort(int v) {
			ensureSpace(2);
			buffer.putShort((short) v);
		}

		void fillMarkShort(int at, int v) {
			buffer.putShort(at-2, (short)v);
		}

		void fillMarkInt(int at, int v) {
			buffer.putInt(at-4, v);
		}

		void putInt(int v) {
			ensureSpace(4);
			buffer.putInt(v);
		}
		/**
		 * Writes a CONSTANT_Utf8 entry in the class file's modified UTF-8: '\0' takes two bytes
		 * and each UTF-16 char, surrogates included, is encoded on its own. Lengths past 65535 are
		 * not checked.
		 */
		void putUft8Constant(String string) {
			// tag + string len (2)
			int n = string.length();
			for(int i=0; i<string.length(); i++) {
				char c = string.charAt(i);
				// n counts encoded bytes, not chars.
				if (c == '\0' || c>= 0x80) n += c < 0x800 ? 1 : 2;
			}
			ensureSpace(3+n);

			put(1);
			putShort(n);
			for(int i=0; i<string.length(); i++) {
				char c = string.charAt(i);
				if (c>'\0' && c< 0x80) buffer.put((byte)c);
				else if (c < 0x800) {
					buffer.put((byte)(0xC0 | (c>>6)&0x1f));
					buffer.put((byte)(0x80 | c&0x3f));
				} else {
					buffer.put((byte)(0xE0 | (c>>12)&0xf));
					buffer.put((byte)(0x80 | (c>>6)&0x3f));
					buffer.put((byte)(0x80 | c&0x3f));
				}
			}
		}

		void putIConst(int value) {
			// Uses iconst_m1 to iconst_5, then bipush, then sipush.
			if (value >=-1 && value<=5) put(0x03+value);
			else if (value>=-128 && value < 128) put(0x10, value);
			else if (value>=-128 && value < 0x8000) put(0x11, value>>8, value);
			else throw new IllegalArgumentException();
		}
		/**
		 * ldc takes a one-byte index, so pool indexes of 256 or more need ldc_w.
		 */
		public void putLdc(int id) {
			if (id < 256) put(0x12, id); // ldc (index is byte)
			else put2Index(0x13, id); // ldc_w (index is two bytes)
		}

		void put2Index(int v, int id) {
			ensureSpace(3);
			buffer.put((byte) v);
			buffer.putShort((short)id);
		}

		byte[] getArray() {
			buffer.flip();
			byte[] result = new byte[buffer.remaining()];
			buffer.get(result);
			return result;
		}

		/**
		 * Grows to the larger of the needed size and double the limit, copying the bytes written
		 * so far; marks stay valid because positions are kept.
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

	// PUBLIC API

	/** Marker Type is given to the NODE as a unique label, e.g. "sld" will put the singleton
	 * marker SldMarker (full name: com.torrazo.systemconsole.core.services.marker.SldMarker) in the provided node.
	 *
	 * @param node the node that receives the marker
	 * @param type some simple string which is associated with a marker class.
	 */
	public static void putMarker(ISystemNode node, String type) {
		Class<?> marker = getMarker(type);
		putMarker(node, marker);
	}

	/** Puts a new instance of the marker for the given type into the map, keyed by the marker class.
	 * The marker's class name is the type with its first letter upper-case, followed by "Marker".
	 *
	 * @param services the map that receives the marker
	 * @param type the marker type
	 */
	public static void putMarker(Map<Class<?>, Object> services, String type) {
		Class<?> marker;
		// Any failure, including a bad type, leaves the map unchanged and is not reported.
		try {
			marker = getMarker(type);
			services.put(marker, marker.newInstance());
		} catch (Exception e) {
			// ignored, the marker is not added
		}
	}


	/** Puts a new instance of the given marker class into the node. */
	public static void putMarker(ISystemNode node, Class<?> marker) {
		try {
			Object instance = marker.newInstance();
			putInterface(node, marker, instance);
		} catch (Exception e) {
			// ignored, the marker is not added
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> void putInterface(ISystemNode node, Class<T> clazz, Object object) {
		T o = clazz.cast(object);
		node.putInterface(clazz, o);
	}

}
