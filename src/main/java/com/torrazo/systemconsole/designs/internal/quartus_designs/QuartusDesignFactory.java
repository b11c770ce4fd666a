package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.IFileFinder;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemExecutor;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.core.IDesignFactory;
import com.torrazo.systemconsole.designs.internal.hybrid.DeviceLinker;
import com.torrazo.systemconsole.designs.internal.sof.LoadedSofFile;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuartusDesignFactory implements IDesignFactory
{
	Logger logger;

	@Override
	public List<ISystemNode> create(File designFile, final ISystemNode parent) throws Exception
	{
		// Canonical form resolves relative paths before the extension checks and parent-folder
		// lookups.
		designFile = designFile.getCanonicalFile();

		// There are 3 reasonable ways to load a design.
		// 1) Load a project from its .QPF.
		// 2) Load a specific revision from its .QSF.
		// 3) Load from a "fat" .SOF which also contains the necessary debug
		// files.

		// The factory also handles these cases:
		// * .JDI
		// * .ZIP
		// * Project folder

		// The first specific error found is reported in preference to any
		// later exception.
		Exception bestException = null;

		// One keeper serves the whole call, so each SOF is parsed once and its parsed form is
		// handed straight to FatSofFileFinder.
		SofKeeper keepSofs = new SofKeeper();

		try
		{

			// If a Quartus project directory is chosen, substitute the .QPF.
			if (designFile.isDirectory())
			{
				File[] qpfs = designFile.listFiles(new FileFinder.ExtensionFileFilter(".qpf"));

				if (qpfs == null || qpfs.length == 0)
				{
					bestException = new Exception(designFile.getPath() + " does not contain any " + "Quartus project files");
				}
				else if (qpfs.length > 1)
				{
					bestException = new Exception(designFile.getPath() + " contains multiple " + "Quartus project files");
				}
				else
				{
					designFile = qpfs[0];
					// and then continue and allow the .QPF case to load it
					// below
				}
			}

			// The path is still a directory only when the .qpf substitution failed. Each fat SOF
			// in the folder then becomes its own design, and the recorded error is thrown only if
			// none is found.
			if (designFile.isDirectory())
			{
				File[] files = designFile.listFiles(new FileFinder.ExtensionFileFilter(".sof"));
				if (files != null)
				{
					List<ISystemNode> children = new ArrayList<ISystemNode>();
					for (File f : files)
					{
						// Only SOF files with debug information are loaded
						if (keepSofs.isFatSof(f))
						{
							// getLastSof must be read right after isFatSof returns true, before
							// the next file is tested.
							children.add(create(new FatSofFileFinder(f, keepSofs.getLastSof()), parent, null));
						}
					}
					if (!children.isEmpty())
					{
						return children;
					}
				}
			}

			if (designFile.isFile())
			{
				List<String> initialWarnings = new ArrayList<String>();
				File designFolder = designFile.getParentFile();

				// If a .SOF file is chosen, substitute .JDI if available.
				// If a .SOF file without a .JDI is chosen, and there exists a
				// .QSF with the same
				// name, substitute that.
				if (fileHasExt(designFile, "sof"))
				{
					if (keepSofs.isFatSof(designFile))
					{
						return Collections.singletonList(create(new FatSofFileFinder(designFile, keepSofs.getLastSof()), parent, null));
					}

					// No debug information from SOF. It may come from jdi, or
					// from qsf. If neither is present
					// the SOF should not be loaded, since the debug view could
					// be confusing without debug info.
					bestException = new Exception(designFile.getPath() + " does not contain debug information");

					// .jdi is tried before .qsf, so top.sof looks for top.jdi and then top.qsf.
					File substitute = neighbourFile(designFile, "jdi", "qsf");
					if (substitute == null)
					{
						throw bestException;
					}

					initialWarnings.add(String.format("%s does not contain debug information, loaded %s instead", designFile.getName(),
							substitute.getName()));
					designFile = substitute;
					// We continue below so .JDI will be substituted as if it
					// had been selected in the file chooser.
				}
				if (fileHasExt(designFile, "jdi"))
				{
					// qsfFile is null when no .qsf shares the .jdi's stem.
					File qsfFile = neighbourFile(designFile, "qsf");

					IFileFinder ff = new FileFinder(designFolder, qsfFile, designFile);
					ff = checkFatSofAlternative(keepSofs, ff, initialWarnings);
					return Collections.singletonList(create(ff, parent, initialWarnings));
				}

				if (fileHasExt(designFile, "qsf"))
				{
					IFileFinder ff = new FileFinder(designFolder, designFile, null);
					ff = checkFatSofAlternative(keepSofs, ff, initialWarnings);
					return Collections.singletonList(create(ff, parent, initialWarnings));
				}
				if (fileHasExt(designFile, "qpf"))
				{
					// Create children for each revision's .QSF file.
					List<String> revisions = readRevisions(new FileInputStream(designFile));
					List<ISystemNode> children = new ArrayList<ISystemNode>();
					for (final String revision : revisions)
					{
						File qsfFile = new File(designFolder, revision + ".qsf");
						if (!qsfFile.isFile())
						{
							// Revision missing.
						}
						else
						{
							IFileFinder ff = new FileFinder(designFolder, qsfFile, null);
							// With a null warnings list, substitution notes for .qpf revisions are
							// not recorded.
							ff = checkFatSofAlternative(keepSofs, ff, null);
							children.add(create(ff, parent, null));
						}
					}
					if (!children.isEmpty())
					{
						return children;
					}
				}

				if (fileHasExt(designFile, "zip"))
				{
					ZipFileFinder ff = new ZipFileFinder(designFile);
					return Collections.singletonList(create(ff, parent, ff.getWarnings()));
				}
			}
		}
		catch (Exception e)
		{
			// A specific error recorded earlier, such as a SOF without debug information, is
			// reported in preference to whatever exception followed.
			if (bestException != null)
			{
				throw bestException;
			}
			throw e;
		}

		if (bestException != null)
		{
			throw bestException;
		}
		// Reached for an unknown extension, or for a .qpf none of whose revisions has a .qsf file.
		throw new Exception(designFile.getPath() + " can not be loaded as a design");
	}

	/**
	 * Helper class that keeps track of sof files, and remembers the last valid
	 * one.
	 * 
	 */
	static class SofKeeper
	{
		/**
		 * Every SOF that reads successfully is held here, including ones with no debug files.
		 * lastSof moves only on fat ones.
		 */
		private final List<LoadedSofFile> keepSofs = new ArrayList<LoadedSofFile>();
		private LoadedSofFile lastSof;

		/**
		 * True only for a readable SOF listing at least one debug file. An IOException or a null
		 * read counts as not fat instead of failing the load.
		 */
		boolean isFatSof(File sof)
		{
			try
			{
				LoadedSofFile loadedSof = LoadedSofFile.read(sof, true);
				if (loadedSof == null)
				{
					return false;
				}
				keepSofs.add(loadedSof);
				if (loadedSof.getDebugFileNames().isEmpty())
				{
					// Empty SOF file still isn't fat.
					return false;
				}
				lastSof = loadedSof;
				return true;
			}
			catch (IOException e)
			{
				return false;
			}
		}

		LoadedSofFile getLastSof()
		{
			return lastSof;
		}
	}

	/**
	 * design.QSF matches "qsf". A path starting with a dot, such as .qsf, does not match.
	 * dir.v2/file does not match either, because its dot comes before the last '/'. Only the
	 * file's extension is lowercased, so ext must be passed in lowercase.
	 */
	static boolean fileHasExt(File f, String ext)
	{
		String abs = f.getPath();
		int slashPos = abs.lastIndexOf('/');
		int dotPos = abs.lastIndexOf('.');
		if (dotPos <= 0 || dotPos < slashPos)
		{
			return false;
		}
		final String lower = abs.substring(dotPos + 1).toLowerCase();
		return ext.equals(lower);
	}

	/**
	 * Keeps the path up to and including the last dot, then appends each extension in turn and
	 * returns the first existing file. For example, /p/top.sof with ("jdi", "qsf") tries
	 * /p/top.jdi and then /p/top.qsf.
	 */
	static File neighbourFile(File f, String... exts)
	{
		String abs = f.getPath();
		int dotPos = abs.lastIndexOf('.');
		String stem = abs.substring(0, dotPos + 1);
		for (String ext : exts)
		{
			File ff = new File(stem + ext);
			if (ff.isFile())
			{
				return ff;
			}
		}
		return null;
	}

	/**
	 * Matches only whole lines of the form PROJECT_REVISION = "name", with trailing whitespace
	 * allowed. Revisions keep file order, and duplicates are kept.
	 */
	static List<String> readRevisions(InputStream is) throws IOException
	{
		List<String> revisions = new ArrayList<String>();
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(is));
			String line;
			Pattern pattern = Pattern.compile("PROJECT_REVISION = \"([^\"]+)\"\\s*");
			while ((line = br.readLine()) != null)
			{
				Matcher m = pattern.matcher(line);
				if (!m.matches())
				{
					continue;
				}
				final String revision = m.group(1);
				revisions.add(revision);
			}
		}
		finally
		{
			// Close errors are ignored so the original exception propagates
			if (br != null)
				try
				{
					br.close();
				}
				catch (Exception e)
				{
				}
		}
		return revisions;
	}

	/**
	 * Swaps in a fat SOF only when the finder lists exactly one .sof. It switches when the SOF
	 * carries a .sopcinfo, or when the project has none to lose. Otherwise it keeps the project
	 * finder so the project's .sopcinfo is not dropped, and records a warning.
	 */
	private IFileFinder checkFatSofAlternative(SofKeeper keepSofs, IFileFinder ff, List<String> initialWarnings) throws IOException
	{
		List<File> sofs = ff.listFiles(".sof", true);
		if (sofs.size() != 1)
		{
			return ff;
		}
		final File sofFile = sofs.get(0);
		if (!keepSofs.isFatSof(sofFile))
		{
			return ff;
		}
		final LoadedSofFile sof = keepSofs.getLastSof();
		if (hasSopcinfo(sof.getDebugFileNames()) ||
				ff.listFiles(SOPCINFO, false).isEmpty())
		{
			final File origFile = ff.getProjectId();
			ff = new FatSofFileFinder(sofFile, sof);
			if (initialWarnings != null)
			{
				initialWarnings.add(String.format("%s contains debug information, using it instead of %s", sofFile.getName(), origFile
						.getName()));
			}
		}
		else
		{
			if (initialWarnings != null)
			{
				initialWarnings.add(String.format("%s contains partial debug information, using jdi file instead", sofFile.getName()));
			}
		}

		return ff;
	}

	private boolean hasSopcinfo(List<String> debugFileNames)
	{
		for (String s : debugFileNames)
		{
			if (s.toLowerCase().endsWith(SOPCINFO))
			{
				return true;
			}
		}
		return false;
	}

	private static final String SOPCINFO = ".sopcinfo";

	public static class FatSofFileFinder implements IFileFinder
	{
		private final File sofFile;
		private final LoadedSofFile sof;

		public FatSofFileFinder(File f, LoadedSofFile sof)
		{
			// A fat SOF finder cannot serve any file without its parsed SOF, so null is rejected
			// here.
			if (sof == null)
			{
				throw new NullPointerException();
			}
			this.sofFile = f;
			this.sof = sof;
		}

		@Override
		public File getProjectId()
		{
			return sofFile;
		}

		@Override
		public List<File> listFiles(String extension, boolean recursive)
		{
			// The SOF itself is the only .sof. Other extensions are matched against the embedded
			// debug file names with those names lowercased, and recursive is ignored.
			if (".sof".equals(extension))
			{
				return Collections.singletonList(sofFile);
			}
			List<File> fs = new ArrayList<File>();
			for (String s : sof.getDebugFileNames())
			{
				if (s.toLowerCase().endsWith(extension))
				{
					fs.add(new File(s));
				}
			}
			return fs;
		}

		@Override
		public Map<SofProperty, Object> getSofProperties()
		{
			return sof.getSofProperties();
		}

		@Override
		public InputStream openFile(File f) throws IOException
		{
			if (f.equals(sofFile))
			{
				return new FileInputStream(sofFile);
			}
			// Embedded debug files are looked up with forward slashes, so backslash separators in
			// the requested path are converted first.
			return sof.openDebugFile(f.getPath().replace('\\', '/'));
		}
	}

	@Override
	public ISystemNode create(final IFileFinder ff, final ISystemNode parent, final List<String> initialWarnings) throws Exception
	{
		final ISystemExecutor exec = parent.getInterface(ISystemExecutor.class);
		return SystemExecutor.addTaskIfNecessary(exec, TaskPriority.MUTATOR,
				new Callable<ISystemNode>()
		{
			@Override
			public ISystemNode call() throws Exception
			{
				return elaborateQuartusDesign(ff, parent, initialWarnings);
			}
		});
	}

	private ISystemNode elaborateQuartusDesign(IFileFinder ff, ISystemNode parent, List<String> initialWarnings) throws Exception
	{

		ISystemConsole sys = parent.getInterface(ISystemConsole.class);
		logger = parent.getInterface(Logger.class);

		File f = ff.getProjectId();
		if (f == null)
		{
			// Every file finder is expected to supply a project file as the
			// design handle.
			throw new NullPointerException();
		}
		if (logger != null)
			logger.fine("QuartusDesignFactory elaborating " + f.toString());

		QuartusDesign designHandle = null;

		// Look for an existing handle.
		// Also build up a list of currently loaded designs for the renamer to
		// look at
		List<QuartusDesign> designHandles = new ArrayList<QuartusDesign>();
		// Siblings are scanned for two reasons. A design already loaded from the same project file
		// is rescanned instead of duplicated. All Quartus designs are also collected so names can
		// be disambiguated.
		for (ISystemNode node : parent.getChildren())
		{
			IDesign design = node.getInterface(IDesign.class, IInterfaceContext.Route.THIS);
			if (design instanceof QuartusDesign)
			{
				QuartusDesign qd = (QuartusDesign) design;
				designHandles.add(qd);
				if (qd.getQuartusDesignPath().equals(f))
				{
					designHandle = qd;
				}
			}
		}

		if (designHandle != null)
		{
			if (logger != null)
			{
				logger.fine(f.toString() + " is already loaded at " + designHandle.getPath() + ".  Rescanning for changes.");
			}
		}
		else
		{
			designHandle = new QuartusDesign(null, f, ff);
			designHandles.add(designHandle);

			// Name the new design to disambiguate it from others.
			renameDesignsWithUniqueNames(designHandles, f.getName());
			// Renaming happens before addChild, so the new node is attached under its
			// disambiguated name.
			parent.addChild(designHandle);
			ISystemFilesystem fs = parent.getInterface(ISystemFilesystem.class);
			if (fs != null)
			{
				ServiceManager.addServiceInstanceLink(fs, designHandle.getNode(), IDesign.class);
			}
			else
			{
				throw new IllegalStateException("Cannot find " + ISystemFilesystem.class.getSimpleName());
			}
		}
		// A null or empty list is stored as the shared empty list. Otherwise the caller's list is
		// stored.
		designHandle.setInitialWarnings(initialWarnings == null || initialWarnings.isEmpty() ? Collections.<String> emptyList()
				: initialWarnings);

		// Rescan the design and fire a change event only if something changed.
		if (designHandle.refresh(sys, logger))
		{
			// Notify friends that the design has changed.
			DeviceLinker.fireDesignChanged(parent);
		}

		return designHandle.getNode();
	}

	/**
	 * Designs whose file name differs from fileName, ignoring case, keep their names. A lone match
	 * is named by its file name alone. Several matches all get the smallest number of trailing
	 * path segments that makes every name distinct. For example, /a/x/top.qpf and /b/x/top.qpf
	 * need 3 segments, giving a|x|top.qpf and b|x|top.qpf.
	 */
	static void renameDesignsWithUniqueNames(List<QuartusDesign> designHandles, String fileName)
	{
		List<QuartusDesign> withThisFileName = new ArrayList<QuartusDesign>(designHandles.size());
		for (QuartusDesign d : designHandles)
		{
			if (fileName.equalsIgnoreCase(d.getQuartusDesignPath().getName()))
			{
				withThisFileName.add(d);
			}
		}
		if (withThisFileName.size() < 2)
		{
			withThisFileName.get(0).setName(fileName);
		}
		else
		{
			//
			// There is more than one design with the same project/qsf file name
			// To disambiguate these we need more of the file name.
			// Pick two path segments and see if that was good enough
			//
			Set<String> newFileNames = new HashSet<String>();
			int segmentsToPick = 2;
			// Capped at 256. If the names are still not unique, the loop ends at 256, and
			// pickSegments then returns the whole path.
			for (; segmentsToPick < 256; ++segmentsToPick)
			{
				newFileNames.clear();
				for (QuartusDesign d : withThisFileName)
				{
					File srcPath = d.getQuartusDesignPath();
					newFileNames.add(pickSegments(srcPath, segmentsToPick));
				}
				if (newFileNames.size() == withThisFileName.size())
				{
					break;
				}
			}
			for (QuartusDesign d : withThisFileName)
			{
				File srcPath = d.getQuartusDesignPath();
				d.setName(pickSegments(srcPath, segmentsToPick));
			}
		}
	}

	/**
	 * Return just n path segments
	 * 
	 * @param path
	 * @param segments
	 *            number of path segments
	 * @return the last n segments of path
	 */
	static String pickSegments(File path, int segments)
	{
		// Separators become '|'. With 2 segments, /p/q/top.qsf gives q|top.qsf. Asking for more
		// segments than the path has returns the whole converted path, because pos reaches -1.
		String str = path.getPath().replace(File.separatorChar, '|');
		int pos = Integer.MAX_VALUE;
		while (segments-- > 0 && pos >= 0)
		{
			pos = str.lastIndexOf('|', pos - 1);
		}
		return str.substring(pos + 1);
	}
}
