package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.sopcreport.EnsembleReport;
import com.torrazo.sopcreport.ModuleReport;
import com.torrazo.systemconsole.core.IFileFinder;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.designs.internal.cmsis_svd.LoadedCmsisSvd;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeBadge;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger;
import com.torrazo.systemconsole.internal.utilities.HPath;
import com.torrazo.utilities.AltString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Represents a .SOPCINFO file.
 * 
 */
@ISystemPlugin.Service(name = "sopcinfo_file")
public class SOPCInfoFile extends DesignFileSystemNode
{
	private final HPath hpath;
	private final SopcInfoBadgeFactory badgeFactory;

	SOPCInfoFile(File sopcinfo)
	{
		this(sopcinfo.getName(), sopcinfo, new FileFinder(sopcinfo), null);
	}

	private SOPCInfoFile(String name, File sopcinfo, IFileFinder ff, HPath hpath)
	{
		super(name, sopcinfo, ff);
		this.putInterface(SOPCInfoFile.class, this);
		this.badgeFactory = new SopcInfoBadgeFactory();
		// Each instance has its own badge factory, so badges added in parseSopcinfoFile appear
		// only on this node.
		SystemNodeBadger.addBadgeFactory(this, badgeFactory);
		this.hpath = hpath;
	}

	static class SopcInfoBadgeFactory implements SystemNodeBadger.IBadgeFactory
	{
		private final List<SystemNodeBadger.ISystemNodeBadge> badges = new ArrayList<SystemNodeBadger.ISystemNodeBadge>();

		@Override
		public List<SystemNodeBadger.ISystemNodeBadge> getBadges(ISystemNode node)
		{
			// The list is read-only for callers; badges are added only through addBadge.
			return Collections.unmodifiableList(badges);
		}

		public void addBadge(Level level, String string)
		{
			badges.add(new SystemNodeBadge(level, string, new SystemNodeBadger.ISystemNodeBadge.Flag[0]));
		}

	}

	@Override
	List<Class<?>> getCopyClasses()
	{
		return Arrays.<Class<?>> asList(SOPCInfoFile.class, SOPCParameters.class);
	}

	public File getSOPCInfo()
	{
		return getFile();
	}

	public HPath getHpath()
	{
		return hpath;
	}

	public EnsembleReport createReport() throws IOException
	{
		return createReport(openFile());
	}

	private static EnsembleReport createReport(File path, IFileFinder ff) throws IOException
	{
		return createReport(ff.openFile(path));
	}

	private static EnsembleReport createReport(InputStream is) throws IOException
	{
		InputStreamReader reader = new InputStreamReader(is);
		try (BufferedReader br = new BufferedReader(reader))
		{
			StringBuilder contents = new StringBuilder();

			// EnsembleReport.fromXml takes a string, so the whole stream is read into memory 4096
			// chars at a time.
			char[] buffer = new char[0x1000];
			while (true)
			{
				int n = br.read(buffer);
				if (n <= 0)
				{
					break;
				}
				contents.append(buffer,0,n);
			}

			return EnsembleReport.fromXml(contents.toString());
		}
	}

	/**
	 * The matching .debuginfo and .regmap files are optional. A failure reading either one leaves
	 * it out instead of failing the load; a .regmap parse error becomes a warning badge. A JDI is
	 * required.
	 */
	static void parseSopcinfoFile(SopcInfoLoader loader, File path, IFileFinder ff, IJdiFile jdi, List<HPath> hpaths) throws Exception
	{
		if (jdi == null)
		{
			// Sanity check. A JDI file is required to load an SOPCINFO file.
			throw new NullPointerException();
		}
		EnsembleReport er = createReport(path, ff);
		SOPCParameters sopcp = new SOPCParameters(er);
		EnsembleReport ler = null;
		ISystemNode debuginfoNode = null;
		try
		{
			// Look for a matching .debuginfo file
			File debuginfoPath = findMatchingFile(ff, path, ".debuginfo");
			if (debuginfoPath != null)
			{
				ler = createReport(debuginfoPath, ff);
				if (ler != null)
				{
					debuginfoNode = new SystemNode(debuginfoPath.getName());
				}
			}
		}
		catch (Exception e)
		{
			ler = null;
		}
		LoadedCmsisSvd cmsis = null;
		ISystemNode cmsisNode = null;
		String cmsisWarning = null;
		try
		{
			File regmapPath = findMatchingFile(ff, path, ".regmap");
			if (regmapPath != null)
			{
				InputStream is = ff.openFile(regmapPath);
				try
				{
					cmsis = LoadedCmsisSvd.loadFile(is);
					cmsisNode = new SystemNode(regmapPath.getName());
				}
				catch (Exception e)
				{
					cmsisWarning = "Problem reading .regmap file:" + e.getMessage();
				}

			}
		}
		catch (Exception e)
		{
		}
		boolean systemIsSopcFabric = er.isSopcFabric();
		boolean populateLinks = true;
		// A null list comes from a legacy single SOPCINFO. An empty list comes from one of several
		// old-style files. Both guess the path from the JDI, but only null keeps linking enabled.
		if (hpaths == null || hpaths.isEmpty())
		{
			if (hpaths != null)
			{
				populateLinks = false;
			}
			hpaths = calculateHpath(jdi, er.getModules(), systemIsSopcFabric);
			if (hpaths.size() == 1)
			{
			}
			else if (hpaths.size() > 1)
			{
				// We have a JDI file that has multiple instances of a module.
				// Link to just the first, and create a warning badge.
				populateLinks = false;
				// When several paths are guessed, only the first is used, and a badge marks the
				// node as having linking disabled.
				hpaths = Collections.singletonList(hpaths.get(0));
			}
			else if (hpaths.isEmpty())
			{
				// Use null here to trigger the Sopcinfo loader to load the
				// sopcinfo without a base path.
				hpaths = Collections.singletonList((HPath) null);
			}
		}

		int n = 1;
		for (HPath hpath : hpaths)
		{
			String name = path.getName();
			// When the JDI gives several instances, each node name gets a suffix, such as
			// sys.sopcinfo#1 and sys.sopcinfo#2.
			if (hpaths.size() > 1)
			{
				name = String.format("%s#%d", name, n++);
			}
			SOPCInfoFile sif = new SOPCInfoFile(name, path, ff, hpath);
			// All instances share one parsed SOPCParameters.
			sif.putInterface(SOPCParameters.class, sopcp);

			boolean missingConnections = loader.importSopcinfoFile(systemIsSopcFabric, hpath, populateLinks, sif, er, ler, cmsis, jdi);

			// Warn the user when linking has been disabled.
			if (!populateLinks)
			{
				sif.badgeFactory.addBadge(Level.SEVERE, "Multiple instances, linking disabled");
			}
			// If missingConnections, then just warn the user that the SOPCINFO
			// file may
			// be broken.
			if (missingConnections)
			{
				sif.badgeFactory.addBadge(Level.WARNING, "Debug connections are missing (sopcinfo file may be broken)");
			}
			if (cmsisWarning != null)
			{
				sif.badgeFactory.addBadge(Level.WARNING, cmsisWarning);
			}
		}
		// Add some auxiliary files as children of this SOPCINFO
		if (debuginfoNode != null)
		{
			// Auxiliary nodes are added once, after the loop, whatever the instance count.
			loader.addDesignFileNode(debuginfoNode);
		}
		if (cmsisNode != null)
		{
			loader.addDesignFileNode(cmsisNode);
		}
	}

	/**
	 * Tries the exact path with .sopcinfo replaced by the suffix first. Failing that, it takes a
	 * leaf-name match anywhere in the finder, but only if there is exactly one. Several leaf
	 * matches return null.
	 */
	private static File findMatchingFile(IFileFinder ff, File path, String suffix)
	{
		String pstr = path.getPath();
		if (!pstr.toLowerCase().endsWith(".sopcinfo"))
		{
			return null;
		}
		List<File> allCandidates = ff.listFiles(suffix, false);
		if (allCandidates == null || allCandidates.isEmpty())
		{
			return null;
		}
		String candidateName = pstr.replaceFirst("\\.sopcinfo$", suffix);
		for (File file : allCandidates)
		{
			if (candidateName.equals(file.getPath()))
			{
				return file;
			}
		}
		String candidateLeaf = path.getName().replaceFirst("\\.sopcinfo$", suffix);
		List<File> leafMatches = new ArrayList<File>();
		for (File file : allCandidates)
		{
			if (candidateLeaf.equals(file.getName()))
			{
				leafMatches.add(file);
			}
		}
		if (leafMatches.size() == 1)
		{
			return leafMatches.get(0);
		}
		return null;
	}

	private static List<HPath> calculateHpath(IJdiFile jdi, List<ModuleReport> modules, boolean systemIsSopcFabric)
	{
		Map<String, String> modulePaths = new HashMap<String, String>();
		for (ModuleReport m : modules)
		{
			modulePaths.put(m.getName(), getModulePath(m, systemIsSopcFabric));
		}

		return LegacyHpathGuesser.guessHpath(jdi, modulePaths);
	}

	/**
	 * Maps each .sopcinfo to the hierarchy paths of its instances taken from the JDI's SLD
	 * entries. QSYS_NAME is matched against the file name without its extension, ignoring case.
	 * Insertion order is kept.
	 */
	static Map<File, List<HPath>> findHpathsForSopcinfos(IJdiFile jdi, List<File> sopcinfoPaths, List<String> warnings)
	{
		if (sopcinfoPaths == null)
		{
			return Collections.emptyMap();
		}
		boolean sldInfoPresent = false;

		// Build a map from QSYS filenames to file objects
		Map<String, File> sopcinfoNames = new LinkedHashMap<String, File>();
		for (File p : sopcinfoPaths)
		{
			sopcinfoNames.put(p.getName().toLowerCase().replaceFirst("\\.sopcinfo$", ""), p);
		}
		Map<File, List<HPath>> sopcinfosToLoad = new LinkedHashMap<File, List<HPath>>();
		if (jdi != null)
		{
			for (final LoadedJdiFile.SldInfo sldInfo : jdi.getSldInfos())
			{
				sldInfoPresent = true;
				Map<String, String> values = sldInfo.getValues();
				String qsysName = values.get("QSYS_NAME");
				String hasSopcinfoStr = values.get("HAS_SOPCINFO");
				if (qsysName == null || hasSopcinfoStr == null)
				{
					// Skip entries that don't describe a Qsys system
					continue;
				}
				// A HAS_SOPCINFO value of 0 means no SOPCINFO exists for this system, so the entry
				// is skipped with a warning.
				int hasSopcinfo = AltString.stringToInt(hasSopcinfoStr);
				if (hasSopcinfo == 0)
				{
					// just warn the user we can't pull any info from SOPCINFO
					// for this Qsys System
					warnings.add(String.format("%s.sopcinfo not found, debug agents within this component may not function correctly",
							qsysName));
					continue;
				}

				File sopcinfo = sopcinfoNames.get(qsysName.toLowerCase());
				if (sopcinfo == null)
				{
					// File not found
					continue;
				}
				List<HPath> hpaths = sopcinfosToLoad.get(sopcinfo);
				if (hpaths == null)
				{
					hpaths = new ArrayList<HPath>();
					sopcinfosToLoad.put(sopcinfo, hpaths);
				}
				hpaths.add(sldInfo.getHpath());
			}
		}
		// A JDI with no SLD entries is treated as legacy. A single file maps to null and several
		// files map to an empty list; parseSopcinfoFile handles these two cases differently.
		if (sldInfoPresent || sopcinfoPaths.size() < 1)
		{
			// new style, or no sopcinfo files
		} // Old style file
		else
		{
			String warning;
			if (sopcinfoPaths.size() == 1)
			{
				File sopcinfo = sopcinfoPaths.get(0);
				warning = "Old style JDI file, legacy loading SOPCINFO file " + sopcinfo.toString();
				sopcinfosToLoad.put(sopcinfo, null);
			}
			else
			{
				// Each SOPCINFO file is mapped to an empty HPath list.
				warning = "Old style JDI file, unable to handle multiple SOPCINFO files";
				for (File sopcinfo : sopcinfoPaths)
				{
					sopcinfosToLoad.put(sopcinfo, Collections.<HPath> emptyList());
				}
			}
			warnings.add(warning);
		}
		return sopcinfosToLoad;
	}

	/**
	 * Calculate the hierarchical path for this Module
	 * 
	 * Sometimes the path is the hierarchical path in the .SOPCINFO. Otherwise
	 * the module name is used.
	 * 
	 * @param module
	 *            the module to get the path for
	 * @param systemIsSopcFabric
	 *            true if the .SOPCINFO file is from SOPC Builder
	 * @return the module path
	 */
	static String getModulePath(ModuleReport module, boolean systemIsSopcFabric)
	{
		// SOPC Builder modules get a the_ prefix, so cpu becomes the_cpu. Otherwise dots in the
		// hierarchical path become '|', so a.b becomes a|b. The module name is used when there is
		// no path.
		if (systemIsSopcFabric)
		{
			return "the_" + module.getName();
		}
		String path = module.getPath();
		if (path != null)
		{
			return path.replace('.', '|');
		}
		return module.getName();
	}
}
