/*
 * Enum constants print as looked-up resource strings, and getAlteraVersion builds and caches a
 * version-plus-build label.
 */
package com.torrazo.version;

import com.torrazo.utilities.StringResource;

public enum AlteraVersion
{
	VERSION,
	BUILD_NUMBER,
	YEAR;

	static String alteraVersion;

	public String toString()
	{
		return StringResource.getResourceString(this);
	}

	public static String getAlteraVersion()
	{
		// Built on the first call only, so later calls return the cached string.
		if (alteraVersion == null) 
		{
			alteraVersion = VERSION.toString() + " " + BUILD_NUMBER.toString();
		}
		return alteraVersion;
	}
}
