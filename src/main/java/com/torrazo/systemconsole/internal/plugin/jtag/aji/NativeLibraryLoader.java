package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.utilities.AltLibraryLoader;

//
// Loads a JNI library from its absolute file name.
//
final class NativeLibraryLoader extends AltLibraryLoader {
	@Override
	protected void load(String filename) {
		// System.load needs an absolute path, unlike System.loadLibrary which takes a bare library
		// name.
		System.load(filename);
	}
}
