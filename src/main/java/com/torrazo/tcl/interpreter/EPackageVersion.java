/*
 * Lists package versions in declaration order after UNSET, so newest() returns whichever constant
 * is declared last.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.Utilities;

public enum EPackageVersion
{
	UNSET,
	ACDS_9_0,
	ACDS_9_1,
	ACDS_10_0,
	ACDS_10_1,
	ACDS_11_0,
	ACDS_11_1,
	ACDS_12_0,
	ACDS_12_1,
	ACDS_13_0,
	ACDS_13_1;

	public static EPackageVersion newest()
	{
		EPackageVersion[] vals = EPackageVersion.values();
		return vals[vals.length - 1];
	}

	@Override
	public String toString()
	{
		// ACDS_12_1 prints as 12.1; UNSET prints unchanged.
		return name().replaceAll("ACDS_", "").replace('_', '.');
	}

	public static EPackageVersion fromString(String versionString)
	{
		// "12.1" maps to ACDS_12_1; a null lookup gives UNSET.
		String ver = "ACDS_" + versionString.replace('.', '_');
		EPackageVersion version = Utilities.valueOf(EPackageVersion.class, ver);
		if (version == null)
		{
			version = UNSET;
		}
		return version;
	}
}
