package monitor.project;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import monitor.Globals;
import monitor.Logger;
import monitor.Util;
import monitor.architecture.Endianness;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SamplesStore;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.architecture.nios2.debugger.NDebugger;
import monitor.architecture.nios2.ui.DisconnectDeviceDlg;
import monitor.os.linux.LinuxSystemInformation;
import monitor.os.windows.WindowsSystemInformation;
import monitor.systeminfo.JTAGUARTTerminalComponent;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponent;
import monitor.systeminfo.SystemComponentSlaveInterface;
import monitor.systeminfo.SystemInfo;
import monitor.systeminfo.TerminalComponent;
import monitor.ui.NUserInterface;
import monitor.ui.UserInterface;
import monitor.ui.dialogs.CableNotFoundDlg;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Nios2 extends Architecture
{
	private NUserInterface		ui;					/* Nios II UI interface */
	private String				quartusRootDir;		/* quartus root dir */
	private String				niosRootDir;		/* Nios II EDS root directory */

	private SystemConfig		sysConfig;			/* system configuration */
	private String				settingsDir;		/* settings directory */
	private ProgramConfig		progConfig;			/* program configuration */
	private String				configFileName;		/* full file name of the configuration file */
	private boolean				configChanged;		/* true if config has changed, false if not */
	private SamplesStore		samplesStore;		/* samples store */
	private String				osName;				/* operating system name */

	@Override
	public String getName()
	{
		return "Nios II";
	}

	@Override
	public int getMemoryWordSize()
	{
		return 4;
	}

	@Override
	public int getMemoryAddressSize()
	{
		return 4;
	}

	@Override
	public int[] getMemoryElementSizes()
	{
		// The shared array is returned, not a copy, so callers must not modify it.
		return MEMORY_ELEMENT_SIZES;
	}

	@Override
	public String getMemoryElementSizeName(int elemSize)
	{
		switch (elemSize)
		{
		case 1:
			return "byte";
		case 2:
			return "half-word";
		case 4:
			return "word";
		default:
			throw new IllegalArgumentException("Invalid Nios II memory element size.");
		}
	}

	@Override
	public Endianness getEndianness()
	{
		return Endianness.LITTLE;
	}

	@Override
	public UserInterface getUserInterface()
	{
		return ui;
	}

	@Override
	public boolean init(String[] args)
	{
		// executeCommand, combineCommandParts and openPDFDocument branch on this string, so init
		// must run before them.
		osName = System.getProperty("os.name").toLowerCase();
		if (osName.contains("windows"))
			sysInfo = new WindowsSystemInformation();
		else if (osName.contains("linux"))
			sysInfo = new LinuxSystemInformation();

		// On any other system the Quartus, Nios and settings directories stay null, yet init still
		// creates the UI and returns true.
		if (sysInfo != null)
		{
			quartusRootDir = stripTrailingSeparator(sysInfo.getQuartusRootDir());
			// Taken from the host's Quartus directory, not from sysInfo; for example,
			// /opt/q/quartus gives /opt/q/quartus/../nios2eds.
			niosRootDir = Globals.gHost.getQuartusInstallDir() + "/../nios2eds";

			settingsDir = stripTrailingSeparator(sysInfo.getSettingsDir());
		}

		// initialize the UI
		ui = new NUserInterface(this);
		return true;
	}

	/**
	 * getSamplesStore returns null until this has been called.
	 */
	public void initSamplesStore()
	{
		// samples store
		samplesStore =
				new SamplesStore(Globals.gHost.getMonitorProgramRootDir() + File.separator
						+ "samples.xml");
	}

	@Override
	public void cleanup()
	{
	}

	public String getQuartusInstallDir()
	{
		return quartusRootDir;
	}

	@Override
	public String getSettingsDir()
	{
		return settingsDir;
	}

	public String getOSName()
	{
		return osName;
	}
	
	@Override
	public String getRecentConfigListingFileName()
	{
		return settingsDir + File.separator + "recentFiles.dat";
	}

	@Override
	protected Debugger createDebugger()
	{
		return new NDebugger(this);
	}

	/**
	 * Returns a configured ProcessBuilder that has not been started. On Windows and Linux the
	 * parts are joined into one bash -c script; on other systems they are used as they are. The
	 * "quartus_II_version" UI property must hold a Double, because it is cast and unboxed.
	 */
	public ProcessBuilder executeCommand(String[] commandParts)
	{
		String[] fullCommand;

		// different handling for windows and linux
		if (osName.contains("windows"))
			fullCommand = composeWindowsExecuteCommand(commandParts);
		else if (osName.contains("linux"))
			fullCommand = composeLinuxExecuteCommand(commandParts);
		else
			fullCommand = commandParts;

		// run the process
		ProcessBuilder procBuilder = new ProcessBuilder(fullCommand);

		// Set environment variables for Quartus II versions after 12.0:
		// turn off Cygwin security and disable text/binary translation for shell pipes
		if (osName.contains("windows") && (Double) Globals.gArch.getUserInterface().getProperty("quartus_II_version") > 12.0)
		{
			// Only for versions strictly above 12.0; for example, 13.1 gets these variables and
			// 12.0 does not.
			Map<String, String> env = procBuilder.environment();
			env.put("CYGWIN", "nontsec nodosfilewarning");
			// igncr makes bash ignore carriage returns, so scripts with CRLF line endings still
			// run.
			env.put("SHELLOPTS", "igncr");
		}

		// stderr is merged into stdout, so callers read only getInputStream and see errors in
		// order with the other output.
		procBuilder.redirectErrorStream(true);

		return procBuilder;
	}

	public SystemConfig getSystemConfig()
	{
		return sysConfig;
	}

	public void setSystemConfig(SystemConfig sysConfig)
	{
		// OR-ed in so a change flagged earlier is not cleared by an unchanged replacement.
		// sysConfig must not be null.
		configChanged |= sysConfig.hasChanged();
		this.sysConfig = sysConfig;
	}

	public ProgramConfig getProgramConfig()
	{
		return progConfig;
	}

	public void setProgramConfig(ProgramConfig progConfig)
	{
		// Clearing the program configuration counts as a change only when one existed and it was
		// not a blank SREC configuration.
		configChanged |=
				progConfig != null ? progConfig.hasChanged() : this.progConfig != null
						&& !this.progConfig.isBlankSRECConfig();
		this.progConfig = progConfig;
	}

	public void setDebugger(Debugger debugger)
	{
		this.debugger = debugger;
	}

	/**
	 * Check for a programming cable. If none found, show the selection dialog.
	 * 
	 * @return true if a cable is available, false if not
	 */
	public boolean checkCable()
	{
		// Drops the cached list so cables are detected again rather than served from an earlier
		// query.
		Globals.gHost.getCableStrings().clearCache();
		String[] cachedCables = Globals.gHost.getCableStrings().getCableStrings();
		
		// if no cable detected, show the cable selection dialog again
		// this is necessary for download .sof file button and menu item
		if (cachedCables.length == 0)
		{
			// clear any previous selections
			getSystemConfig().setCable(null);

			// show the cable selection again
			new CableNotFoundDlg(ui.getMainFrame(), false, this);

			// if cable is still null, no cable detected
			if (getSystemConfig().getCable() == null)
			{
				Logger.error("Error: Programming hardware cable not detected. Make sure the hardware cable is properly connected to your device from the host computer.");
				return false;
			}
			else
			{
				Logger.info("Info: Hardware cable detected. Proceeding with operation.");
				return true;
			}
		}

		return true;
	}

	/**
	 * Download an SOF file to the FPGA. The download runs in a separate thread; this method waits until the thread
	 * has finished or has detected an error.
	 * 
	 * @param file
	 * @param mode
	 * @return true if the SOF file was downloaded successfully
	 */
	public boolean downloadSOFFile(String file, String mode)
	{
		// Runs quartus_pgm on its own thread. The caller polls the complete/error flags and then
		// reads result.
		class downloadSOFFileThread implements Runnable
		{
			private boolean result = false; // true if Altera SOF download was successful
			private volatile boolean downloadComplete = false; // true if SOF download has completed
			private volatile boolean errorDetected = false; // true if error was detected during SOF download
			private NUserInterface ui = null; // reference to the user interface object

			public downloadSOFFileThread(NUserInterface ui)
			{
				this.ui = ui;
			}

			public boolean getResult()
			{
				return result;
			}

			public boolean isDownloadComplete()
			{
				return downloadComplete;
			}

			public boolean isErrorDetected()
			{
				return errorDetected;
			}

			public void run()
			{
				// Make sure there is a programming cable attached
				if (!checkCable())
				{
					errorDetected = true;
					return;
				}

				String s = null;
				// Seven characters are enough to peek at "Please" after the programmer's end line.
				// mark(8) lets the peeked characters be pushed back.
				char[] buf = new char[7]; // buffer for reading some lines
				boolean isTimeLimited = false; // if an ISP-capable cable is detected, the quartus_pgm displays the message "Time
												// Limited ..."

				try
				{
					// run the quartus_pgm executable to download the SOF file to the device
					ProcessBuilder pb = executeCommand(new String[] { getQuartusInstallDir() + File.separator + "bin" + File.separator + "quartus_pgm", "-c", getSystemConfig().getCable(), "-m",
								mode, "-o", "\"P;" + file + "\"" });
					Process p = pb.start();
					BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
					BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

					// read output
					while ((s = stdInput.readLine()) != null)
					{
						Logger.info(s);

						if (s.contains("Programmer cable"))
						{
							Logger.error("Make sure the hardware cable is properly connected to your device from the host computer.");
						}

						// "unsuccessful" contains "successful", so it has to be excluded
						// explicitly.
						if (s.contains("successful") && !s.contains("unsuccessful"))
						{
							result = true;
						}
						// A prompt starting with "Please" after this line means the device stays
						// in a time-limited state. Reading stops and the process is left running
						// for the disconnect dialog.
						if (s.contains("Ended Programmer operation"))
						{
							// peek at the start of the next output to check for a time-limited message
							stdInput.mark(8);
							stdInput.read(buf, 0, 7);
							s = new String(buf);
							if (s.contains("Please"))
							{
								// result = true indicates successful SOF download
								result = true;
								isTimeLimited = true;
								break;
							}
							else
							{
								// Pushes the peeked characters back so the next readLine sees the
								// whole line.
								stdInput.reset();
							}
						}
					}

					// read any errors from the attempted command
					while ((s = stdError.readLine()) != null)
					{
						Logger.error(s);
						errorDetected = true;
					}

					// if time-limited message detected, just throw a disconnect dialog box
					if (!errorDetected && isTimeLimited)
					{
						// The still-running quartus_pgm process is handed to the dialog.
						new DisconnectDeviceDlg(ui.getMainFrame(), false, (Nios2) ui.getArchitecture(), p);
						result = true;
					}

					// Set only when output was read to the end without an exception. A missing
					// cable or an IOException sets errorDetected instead, and either flag ends the
					// caller's wait.
					downloadComplete = true;
				}
				catch (IOException e)
				{
					Logger.error("Error loading programming file: (" + e + ")");
					result = false;
					errorDetected = true;
				}
			}
		}
		
		// create an instance of the thread class
		downloadSOFFileThread thread = new downloadSOFFileThread(ui);

		// create the thread and assign it to the downloadSOFFileThread object
		new Thread(thread).start();

		// wait for the download thread to finish
		while (!thread.isDownloadComplete() && !thread.isErrorDetected());
		
		// return true if the SOF file downloaded successfully
		return thread.getResult();
	}

	@Override
	public boolean compileProgram()
	{
		// Every path that compiles successfully then generates the SREC from the ELF. Any program
		// type not listed below, including SREC, throws IllegalStateException.
		if (sysConfig == null || !sysConfig.isValid())
		{
			buildMessage("Invalid system configuration.", BUILD_ERROR_COLOR);
			return false;
		}

		if (progConfig == null)
		{
			buildMessage("Invalid program configuration.", BUILD_ERROR_COLOR);
			return false;
		}

		boolean compileSuccess;

		// compile program
		switch (progConfig.getProgramType())
		{
		case ASSEMBLY:
			compileSuccess = compileAssemblyProgram();
			break;
		case C:
			compileSuccess = compileCProgram();
			break;
		case BSP:
			// The BSP is rebuilt only when generateBSPRequired says so. The application is always
			// regenerated and built after that.
			compileSuccess = true;
			// if the HW system has changed, re-build the BSP
			if (generateBSPRequired())
			{
				compileSuccess = generateBSP();
			}
			//Generate app makefile and build application
			compileSuccess = compileSuccess && generateAndBuildApp();
			break;
		case ELF:
			// No compilation for ELF projects; the SREC is produced from the configured ELF file.
			compileSuccess = true;
			break;
		default:
			throw new IllegalStateException("Invalid Nios II program type.");
		}

		// generate srec file
		if (compileSuccess)
			return generateSRECFile();
		else
			return false;
	}

	/**
	 * Test if re-generation of the BSP is required. To test, compute the MD5 hash value of the sopcinfo file and compare it to the
	 * previously generated MD5 hash (that is stored in the BSP folder of the project directory)
	 * 
	 * @return true if BSP needs to be re-generated, otherwise false
	 */
	private boolean generateBSPRequired()
	{
		// Any missing file, unreadable hash or failed MD5 forces regeneration. Only a hash equal
		// to the stored one avoids it.
		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separator));
		String systemInfoFileName = sysConfig.getSystemInfo().getSystemFileName();

		// if settings.bsp file does not exist, BSP needs to be generated
		if (!Util.isFile(projectDirectory + File.separator + "BSP" + File.separator + "settings.bsp"))
			return true;

		// get the sopcinfo file from the system info file name (the sopcinfo and system hw file name
		// should be the same file name except for the extension but in the same directory)
		String sopcFileName = systemInfoFileName;
		// Replaces the extension and keeps directory dots. For example, /p/sys.qsys becomes
		// /p/sys.sopcinfo, and /p.d/sys becomes /p.d/sys.sopcinfo.
		int lastDot = sopcFileName.lastIndexOf('.');
		int lastSlash = sopcFileName.lastIndexOf(File.separatorChar);
		if (lastDot > lastSlash)
			sopcFileName = sopcFileName.substring(0, lastDot);
		sopcFileName += ".sopcinfo";

		// if the sopcinfo file does not exist, return true - re-generate the BSP
		if (!Util.isFile(sopcFileName))
			return true;

		// if the hash file does not exist, return true - re-generate the BSP
		String hashFileName = projectDirectory + File.separator + "BSP" + File.separator + "Monitor_Program_sopcinfo_Hash";
		if (!Util.isFile(hashFileName))
			return true;

		// compute MD5 hash of the sopcinfo file
		String sopcinfoHash = Util.computeFileMD5(sopcFileName);

		// if failed to read and compute MD5 hash from  the sopcinfo file, we should regenerate BSP
		if (sopcinfoHash == null)
			return true;

		// read MD5 hash in the hash file
		BufferedReader in = null;
		boolean regenerateBSP = false;

		try
		{
			in = new BufferedReader(new FileReader(hashFileName));
			String line = in.readLine();

			// Only the first line is compared. An empty file gives null, which never matches, so
			// the BSP is regenerated.
			if (!sopcinfoHash.equals(line))
				regenerateBSP = true;
		}
		catch (IOException e)
		{
			regenerateBSP = true; // if cannot open or read the file, re-generate BSP
		}
		finally
		{
			if (in != null)
				try
				{
					in.close();
				}
				catch (IOException x)
				{
				}
		}

		// return whether we need to re-generate BSP
		return regenerateBSP;
	}

	@Override
	public boolean loadProgram()
	{
		// The debugger must be an NDebugger, as createDebugger returns one.
		return ((NDebugger) getDebugger()).loadProgram();
	}

	public void openPDFDocument(String pdfFileName) throws IOException
	{
		if (osName.contains("windows"))
		{
			Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", pdfFileName });
		}
		else if (osName.contains("linux"))
		{
			try
			{
				// kfmclient is tried only when gnome-open cannot be started; a failing exit code
				// from gnome-open does not trigger it.
				Runtime.getRuntime().exec(new String[] { "gnome-open", pdfFileName });
			}
			catch (IOException e)
			{
				Runtime.getRuntime().exec(new String[] { "kfmclient", "exec", pdfFileName });
			}
		}
		else
			throw new IOException();
	}

	@Override
	public boolean hasConfigChanged()
	{
		// The flag covers replaced configurations; hasChanged covers edits inside the current
		// ones.
		return configChanged ||
				(sysConfig != null && sysConfig.hasChanged()) ||
				(progConfig != null && progConfig.hasChanged());
	}

	@Override
	public void newConfig()
	{
		// With configFileName null, the build steps that derive the project directory from it
		// cannot run until a file is saved or loaded.
		sysConfig = null;
		progConfig = null;
		configFileName = null;
		configChanged = false;
	}

	/**
	 * Writes both configurations under one versioned root element. File paths are processed
	 * against the target file's directory, so fileName must contain a separator character. The
	 * file name and the changed flag are updated only after the write succeeds.
	 */
	@Override
	public void saveConfig(String fileName) throws ConfigurationSerializeException
	{
		// create document builder
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try
		{
			docBuilder = docFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			throw new ConfigurationSerializeException("Could not create DocumentBuilder. (" + e + ")");
		}

		// create new document
		Document doc = docBuilder.newDocument();
		Element nios2Element = doc.createElement(NIOS2_CONFIG_ELEMENT);
		nios2Element.setAttribute(NIOS2_CONFIG_FILE_VERSION_ATTRIBUTE, CURRENT_NCF_VERSION);
		Element elemRoot = (Element) doc.appendChild(nios2Element);

		// save system configuration
		if (sysConfig != null)
			sysConfig.save(doc, elemRoot);

		// save program configuration
		if (progConfig != null)
			progConfig.save(doc, elemRoot);

		// normalize document
		// need to the normalize document to create Text objects for the text content
		// this includes whitespace between elements. This is used later by the XML transformer
		doc.normalizeDocument();

		// process file paths in the document
		Util.processXMLDocFilePaths(doc, fileName.substring(0, fileName.lastIndexOf(File.separatorChar)), true);

		// create transformer factory
		TransformerFactory xmlTransFactory = TransformerFactory.newInstance();
		// The stylesheet is loaded from the class path next to Nios2 and controls the layout of
		// the written file.
		StreamSource configFileXSL = new StreamSource(Nios2.class.getResourceAsStream("config_file.xsl"));
		Transformer xmlTransformer;
		try
		{
			xmlTransformer = xmlTransFactory.newTransformer(configFileXSL);
		}
		catch (TransformerConfigurationException e)
		{
			throw new ConfigurationSerializeException("Could not create Transformer. (" + e + ")");
		}

		DOMSource domSource = new DOMSource(doc);
		StreamResult xmlStream = new StreamResult(new File(fileName));

		// write to stream
		try
		{
			xmlTransformer.transform(domSource, xmlStream);
		}
		catch (TransformerException e)
		{
			throw new ConfigurationSerializeException("Could not transform XML to file output stream. (" + e + ")");
		}

		// update configuration information
		configFileName = fileName;
		configChanged = false;
	}

	/**
	 * There must be exactly one root element. Parse errors leave the current configuration
	 * untouched. Once loading starts, a failure leaves no configuration and no file name; the
	 * previous one is not restored.
	 */
	@Override
	public void loadConfig(String fileName) throws ConfigurationSerializeException
	{
		// create document builder (external entities are not resolved)
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try
		{
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setExpandEntityReferences(false);
			docBuilder = docFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			throw new ConfigurationSerializeException("Could not create DocumentBuilder. (" + e + ")");
		}

		// open document
		Document doc;
		try
		{
			doc = docBuilder.parse(new File(fileName));
		}
		catch (SAXException e)
		{
			throw new ConfigurationSerializeException("Error parsing configuration file. (" + e + ")");
		}
		catch (IOException e)
		{
			throw new ConfigurationSerializeException("Error reading configuration file. (" + e + ")");
		}

		// normalize XML document
		doc.normalizeDocument();

		// process file paths in the document
		Util.processXMLDocFilePaths(doc, fileName.substring(0, fileName.lastIndexOf(File.separatorChar)), false);

		// get root element
		NodeList nodeList = doc.getElementsByTagName(NIOS2_CONFIG_ELEMENT);
		if (nodeList.getLength() != 1)
			throw new ConfigurationSerializeException("Invalid configuration file. Expected 1 '" + NIOS2_CONFIG_ELEMENT + "' element.");
		Element elemRoot = (Element) nodeList.item(0);

		// create a new blank configuration
		newConfig();

		// load system configuration and program configuration
		try
		{
			// load system configuration
			sysConfig = new SystemConfig();
			sysConfig.load(doc, elemRoot);

			// load program configuration
			// (null if not present)
			if (elemRoot.getElementsByTagName("program").getLength() > 0)
			{
				progConfig = new ProgramConfig();
				progConfig.load(doc, elemRoot);
			}
			else
			{
				progConfig = null;
			}
		}
		catch (ConfigurationSerializeException e)
		{
			// reset any previously loaded
			sysConfig = null;
			progConfig = null;

			throw e; // pass the exception to the caller
		}

		configFileName = fileName;
		configChanged = false;
	}

	public String getConfigurationFileName()
	{
		return configFileName;
	}

	/**
	 * Compile an assembly program and produce an output ELF image. Any output/error from 'as' is directed to the build log.
	 * 
	 * @return true if compilation succeeded
	 */
	private boolean compileAssemblyProgram()
	{
		// check input files
		String sourceFiles[] = progConfig.getSourceFiles();
		if (sourceFiles.length == 0)
		{
			buildMessage("No source files specified.", BUILD_ERROR_COLOR);
			return false;
		}

		// look for the nios_macro file
		String niosMacros =
				niosRootDir + File.separator + "components" + File.separator + "altera_nios2" + File.separator + "sdk" + File.separator + "inc"
						+ File.separator + "nios_macros.s";
		boolean exists = Util.isFile(niosMacros);
		// if not found, copy a version from the lib directory to the project directory
		if (!exists)
		{
			// The copy goes to the project directory, which generateAssemblyObjectFiles passes as
			// an include path. A failed copy is only logged and the build continues.
			String copyFromString = Globals.gHost.getMonitorProgramRootDir() + File.separator + "lib" + File.separator + "nios_macros.s";
			String directoryToCopyTo = configFileName.substring(0, configFileName.lastIndexOf(File.separator));
			String copyToString = directoryToCopyTo + File.separator + "nios_macros.s";
			try
			{
				Util.copyFile(copyFromString, copyToString);
			}
			catch (Exception e)
			{
				Logger.error("Could not copy nios_macros.s to project directory: " + e);
			}
		}

		// compile assembly files
		buildMessage("Compiling source files...", BUILD_MESSAGE_COLOR);
		if (!generateAssemblyObjectFiles(sourceFiles))
		{
			buildMessage("Compilation stopped.", BUILD_ERROR_COLOR);
			return false;
		}

		// generate output ELF file
		buildMessage("Linking...", BUILD_MESSAGE_COLOR);
		if (!linkAssemblyObjectFiles(sourceFiles))
		{
			buildMessage("Compilation stopped.", BUILD_ERROR_COLOR);
			return false;
		}

		// successfully compiled
		return true;
	}

	/**
	 * Generate object files for assembly files.
	 * 
	 * @param sourceFiles
	 * @return true if no errors were found
	 */
	private boolean generateAssemblyObjectFiles(String[] sourceFiles)
	{
		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separator));
		String asParams[] =
				new String[] { "nios2-elf-as", "--gstabs", "-I",
						niosRootDir + File.separator + "components" + File.separator + "altera_nios2" + File.separator + "sdk" + File.separator
								+ "inc", "-I", projectDirectory, null, "-o", null };
		// These are the two null slots in the template: with 9 elements, the input goes to index 6
		// and the output to index 8.
		int INPUT_FILE_INDEX = asParams.length - 3;
		int OUTPUT_FILE_INDEX = asParams.length - 1;
		boolean errorFound = false;

		// loop through all the input files
		for (int i = 0; i < sourceFiles.length; i++)
		{
			String sourceFileName = sourceFiles[i];

			asParams[INPUT_FILE_INDEX] = sourceFileName;
			// For example, /src/main.s produces <project>/main.s.o. linkAssemblyObjectFiles must
			// build the same names.
			asParams[OUTPUT_FILE_INDEX] =
					projectDirectory + File.separator + sourceFileName.substring(sourceFileName.lastIndexOf(File.separator) + 1) + ".o";

			try
			{
				// run the process
				ProcessBuilder asProcBuilder = executeCommand(asParams);
				// The assembler runs in the source file's directory. A file name without a parent
				// gives null, which keeps the current directory.
				asProcBuilder.directory(new File(sourceFileName).getParentFile());
				Process asProc = asProcBuilder.start();

				// show command that run
				buildMessage(combineCommandParts(asParams), BUILD_COMMAND_COLOR);

				// wait for completion and read all output
				BufferedReader in = new BufferedReader(new InputStreamReader(asProc.getInputStream()));
				String line;
				Matcher m;
				// Lines that do not match a diagnostic keep the colour of the last diagnostic, so
				// continuation lines are shown with it.
				Color prevCl = BUILD_MESSAGE_COLOR;

				while ((line = in.readLine()) != null)
				{
					if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches())
					{
						String type = m.group(1);
						Color cl;
						if (type != null && type.equalsIgnoreCase("warning"))
						{
							cl = BUILD_WARNING_COLOR;
						}
						else
						{
							cl = BUILD_ERROR_COLOR;
							// Errors do not stop the loop, so every file is assembled and
							// reported. Only an exception ends the loop early.
							errorFound = true;
						}

						buildMessage(line, cl);
						prevCl = cl;
					}
					else if (AS_MESSAGES.matcher(line).matches())
					{
						// ignore 'as' messages
					}
					else
					{
						buildMessage(line, prevCl);
					}
				}
				in.close();
			}
			catch (Exception e)
			{
				buildMessage("Error running nios2-elf-as. (" + e + ")", BUILD_ERROR_COLOR);
				return false;
			}
		}

		return !errorFound;
	}

	/**
	 * Link object files into an output ELF. Any output/error from 'ld' is directed to the build log.
	 * 
	 * @param sourceFiles
	 * @return true if no errors were found
	 */
	private boolean linkAssemblyObjectFiles(String[] sourceFiles)
	{
		// get system component that corresponds to text/data memory
		SystemInfo sysInformation = sysConfig.getSystemInfo();
		if (sysInformation == null)
		{
			Logger.error("System information in system config is null.");
			return false;
		}

		SystemComponentSlaveInterface textMemoryInterface = sysInformation.getSlaveInterface(sysConfig.getTextMemoryDevice());
		SystemComponentSlaveInterface dataMemoryInterface = sysInformation.getSlaveInterface(sysConfig.getDataMemoryDevice());
		// The section start is the slave base plus the configured offset; for example, 0x0 + 0x400
		// gives 0x400.
		long textSectionStart = textMemoryInterface.getBaseAddress() + sysConfig.getTextMemoryStartOffset();
		long dataSectionStart = dataMemoryInterface.getBaseAddress() + sysConfig.getDataMemoryStartOffset();

		// determine the file name for the ELF file
		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separator));
		// The ELF is named after the first source file; for example, /src/prog.s becomes
		// <project>/prog.elf.
		String outputFileName = projectDirectory + File.separator
				+ sourceFiles[0].substring(sourceFiles[0].lastIndexOf(File.separator) + 1);

		// make sure the extension is ".elf"
		int lastDot = outputFileName.lastIndexOf('.');
		int lastSlash = outputFileName.lastIndexOf(File.separatorChar);
		if (lastDot != -1 && lastDot > lastSlash)
			outputFileName = outputFileName.substring(0, lastDot);
		outputFileName += ".elf";

		// add default parameters
		Vector<String> ldParams = new Vector<String>();
		ldParams.add("nios2-elf-ld");
		ldParams.add("--defsym");
		ldParams.add("nasys_program_mem=0x" + Util.longToHex(textSectionStart, 0));
		ldParams.add("--defsym");
		ldParams.add("nasys_data_mem=0x" + Util.longToHex(dataSectionStart, 0));
		ProcessorComponent selectedCPU = (ProcessorComponent) sysInformation.getComponent(sysConfig.getCPUDevice());
		long exceptionAddress = selectedCPU.getExceptionAddress() + selectedCPU.getExceptionOffset();
		if (exceptionAddress != -1)
		{
			ldParams.add("--section-start");
			ldParams.add(".exceptions=0x" + Util.longToHex(exceptionAddress, 0));
		}
		long resetAddress = selectedCPU.getResetAddress() + selectedCPU.getResetOffset();
		if (resetAddress != -1)
		{
			ldParams.add("--section-start");
			ldParams.add(".reset=0x" + Util.longToHex(resetAddress, 0));
		}

		ldParams.add("-e");
		// -u keeps the start symbol as an undefined reference, so ld retains it even if no object
		// refers to it. -e makes it the entry point.
		ldParams.add(progConfig.getStartSymbol());
		ldParams.add("-u");
		ldParams.add(progConfig.getStartSymbol());
		ldParams.add("--script");
		ldParams.add(Globals.gHost.getMonitorProgramRootDir() + File.separator + "build" + File.separator + "nios_as_build.ld");
		ldParams.add("-g");
		ldParams.add("-o");
		ldParams.add(outputFileName);

		// add input files
		for (int i = 0; i < sourceFiles.length; i++)
			ldParams.add(projectDirectory + File.separator +
					sourceFiles[i].substring(sourceFiles[i].lastIndexOf(File.separator) + 1) + ".o");

		// run ld
		boolean errorFound = false;
		try
		{
			String[] ldParamsArray = ldParams.toArray(new String[ldParams.size()]);
			ProcessBuilder ldProcBuilder = executeCommand(ldParamsArray);
			Process ldProc = ldProcBuilder.start();

			// show command that run
			buildMessage(combineCommandParts(ldParamsArray), BUILD_COMMAND_COLOR);

			// wait for completion and read all output
			BufferedReader in = new BufferedReader(new InputStreamReader(ldProc.getInputStream()));
			String line;

			while ((line = in.readLine()) != null)
			{
				// Every line that is not an ld warning counts as an error, so ld must print
				// nothing else on success.
				if (LD_WARN.matcher(line).matches())
				{
					buildMessage(line, BUILD_WARNING_COLOR);
				}
				else
				{
					buildMessage(line, BUILD_ERROR_COLOR);
					errorFound = true;
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			buildMessage("Error running nios2-elf-ld. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}

		// set ELF file path
		if (!errorFound)
		{
			progConfig.setELFFileName(outputFileName);
			buildMessage("ELF generated at " + outputFileName + ".", BUILD_MESSAGE_COLOR);
		}

		return !errorFound;
	}

	/**
	 * Compile a C program and produce an output ELF image. Any output/error from 'gcc' is directed to the build log.
	 */
	private boolean compileCProgram()
	{
		boolean errorFound;
		SystemInfo systemInfo = sysConfig.getSystemInfo();
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and
		// jtag_uart.c may be appended.
		ArrayList<String> sourceFiles = new ArrayList<String>(Arrays.asList(progConfig.getSourceFiles()));
		if (sourceFiles.isEmpty())
		{
			buildMessage("No source files specified.", BUILD_ERROR_COLOR);
			return false;
		}

		List<String> macroDefs = new Vector<String>();
		macroDefs.add("SYSTEM_BUS_WIDTH=32");
		macroDefs.add("ALT_SINGLE_THREADED");
		if (!progConfig.getEmulateUnimplInstructions())
			macroDefs.add("ALT_NO_INSTRUCTION_EMULATION");

		// scan for terminal components and add appropriate files
		ArrayList<TerminalComponent> terminalComponents = systemInfo.getTerminalComponents();
		for (TerminalComponent component : terminalComponents)
		{
			if (component instanceof JTAGUARTTerminalComponent)
			{
				sourceFiles.add(Globals.gHost.getMonitorProgramRootDir() + File.separator + "lib" + File.separator + "jtag_uart.c");
				macroDefs.add("_JTAG_UART_BASE=" + component.getBaseAddress());
			}
		}

		// determine the file name for the ELF file
		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separator));
		// Library files are appended after the user's files, so the ELF name always comes from the
		// first user source.
		String outputFileName = sourceFiles.get(0);
		outputFileName = projectDirectory + File.separator + outputFileName.substring(outputFileName.lastIndexOf(File.separator) + 1);

		// make sure the extension is ".elf"
		int lastDot = outputFileName.lastIndexOf('.');
		int lastSlash = outputFileName.lastIndexOf(File.separatorChar);
		if (lastDot > lastSlash)
			outputFileName = outputFileName.substring(0, lastDot);
		outputFileName += ".elf";

		// determine text, data and the stack top addresses
		SystemComponentSlaveInterface textMemoryDevice = systemInfo.getSlaveInterface(sysConfig.getTextMemoryDevice());
		SystemComponentSlaveInterface dataMemoryDevice = systemInfo.getSlaveInterface(sysConfig.getDataMemoryDevice());
		long textSectionStart = textMemoryDevice.getBaseAddress() + sysConfig.getTextMemoryStartOffset();
		long dataSectionStart = dataMemoryDevice.getBaseAddress() + sysConfig.getDataMemoryStartOffset();
		// The stack top is the end of the text memory; for example, base 0x0 + size 0x10000 gives
		// 0x10000.
		long stackTop = textMemoryDevice.getBaseAddress() + textMemoryDevice.getMemorySize();

		// gcc command and user compiler flags
		Vector<String> gccParams = new Vector<String>();
		gccParams.add("nios2-elf-gcc");
		
		// User compiler flags come right after the compiler name. They are split with double-quote
		// grouping.
		if (progConfig.getCompilerFlags().length() > 0)
			splitIntoCommandParts(progConfig.getCompilerFlags(), gccParams);

		SystemComponent component = systemInfo.getComponent(sysConfig.getCPUDevice());
		// A missing component also fails this check, because instanceof is false for null.
		if (!(component instanceof ProcessorComponent))
		{
			buildMessage("ERROR: Could not find an appropriate processor (altera_nios2) in system.", BUILD_ERROR_COLOR);
			return false;
		}
		ProcessorComponent selProcessor = (ProcessorComponent) component;
		if (selProcessor.hasHardwareMultiply())
			gccParams.add("-mhw-mul");
		else
			gccParams.add("-mno-hw-mul");
		if (selProcessor.hasHardwareDivide())
			gccParams.add("-mhw-div");
		else
			gccParams.add("-mno-hw-div");
		
		gccParams.add("-I" + niosRootDir.replace('\\', '/') + "/components/altera_nios2/HAL/inc");
		Iterator<String> macroDefIter = macroDefs.iterator();
		while (macroDefIter.hasNext())
		{
			String temp = macroDefIter.next();
			gccParams.add("-D" + temp);
		}

		// check if nasys_stack_top is defined in the parameters, add to default linker parameter if not
		boolean stackTopParamFound = false;
		Iterator<String> iter = gccParams.iterator();
		while (iter.hasNext())
		{
			if (iter.next().contains("nasys_stack_top"))
			{
				stackTopParamFound = true;
				break;
			}
		}
		if (!stackTopParamFound)
		{
			gccParams.add("-Wl,--defsym");
			gccParams.add("-Wl,nasys_stack_top=0x" + Util.longToHex(stackTop, 0));
		}

		// locate the program_mem/data_mem, and notify the linker
		gccParams.add("-Wl,--defsym");
		gccParams.add("-Wl,nasys_program_mem=0x" + Util.longToHex(textSectionStart, 0));
		gccParams.add("-Wl,--defsym");
		gccParams.add("-Wl,nasys_data_mem=0x" + Util.longToHex(dataSectionStart, 0));

		// ask the processor what the reset/exception values are, and add those locations in the sections:
		long exceptionAddress = selProcessor.getExceptionAddress() + selProcessor.getExceptionOffset();
		if (exceptionAddress != -1)
		{
			gccParams.add("-Wl,--section-start");
			gccParams.add("-Wl,.exceptions=0x" + Util.longToHex(exceptionAddress, 0));
		}
		long resetAddress = selProcessor.getResetAddress() + selProcessor.getResetOffset();
		if (resetAddress != -1)
		{
			gccParams.add("-Wl,--section-start");
			gccParams.add("-Wl,.reset=0x" + Util.longToHex(resetAddress, 0));
		}

		// and then, give it the build file.
		gccParams.add("-Wl,--script=" + processCommandPartFilePath(Globals.gHost.getMonitorProgramRootDir() + File.separator + "build" + File.separator + "nios_cpp_build.ld"));
		
		// add output file
		gccParams.add("-o");
		gccParams.add(outputFileName);

		// add the file name(s)
		Iterator<String> sourceFileIter = sourceFiles.iterator();
		while (sourceFileIter.hasNext())
		{
			String temp = sourceFileIter.next();
			gccParams.add(temp);
		}
		
		// Linker flags go after the source files, where link libraries such as -lm are placed.
		if (progConfig.getLinkerFlags().length() > 0)
			splitIntoCommandParts(progConfig.getLinkerFlags(), gccParams);

		// run gcc/ld
		errorFound = false;
		try
		{
			String[] gccParamsArray = gccParams.toArray(new String[gccParams.size()]);
			ProcessBuilder gccProcBuilder = executeCommand(gccParamsArray);
			Process gccProc = gccProcBuilder.start();

			// show command that run
			buildMessage(combineCommandParts(gccParamsArray), BUILD_COMMAND_COLOR);

			// wait for completion and read all output
			BufferedReader in = new BufferedReader(new InputStreamReader(gccProc.getInputStream()));
			String line;
			Matcher m;

			while ((line = in.readLine()) != null)
			{
				if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches())
				{
					String type = m.group(1);
					Color cl;
					if (type != null && type.equalsIgnoreCase("warning"))
					{
						cl = BUILD_WARNING_COLOR;
					}
					else
					{
						cl = BUILD_ERROR_COLOR;
						errorFound = true;
					}
					buildMessage(line, cl);
				}
				else if (GCC_LD_ERROR.matcher(line).matches())
				{
					buildMessage(line, BUILD_ERROR_COLOR);
					errorFound = true;
				}
				else if (AS_MESSAGES.matcher(line).matches())
				{
					// ignore 'as' messages
				}
				else
				{
					buildMessage(line, BUILD_MESSAGE_COLOR);
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			buildMessage("Error running nios2-elf-gcc. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}

		if (errorFound)
		{
			buildMessage("Compilation stopped.", BUILD_ERROR_COLOR);
			return false;
		}

		// update ELF file path
		progConfig.setELFFileName(outputFileName);
		buildMessage("ELF generated at " + outputFileName + ".", BUILD_MESSAGE_COLOR);

		return true;
	}

	/**
	 * Generate a S-record output file from ELF file. Errors/output (none should be normally) are sent to the build log.
	 * 
	 * @return true if no errors were found
	 */
	private boolean generateSRECFile()
	{
		// determine the ELF file name and the output SREC file
		// (make sure that the extension is "srec")
		String elfFileName = progConfig.getELFFileName();
		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separator));
		String elfBaseName = elfFileName.substring(elfFileName.lastIndexOf(File.separator) + 1);
		if (elfBaseName.lastIndexOf('.') != -1)
			elfBaseName = elfBaseName.substring(0, elfBaseName.lastIndexOf('.'));
		String srecFileName =
				projectDirectory
						+ File.separator
						+ elfBaseName
						+ ".srec";

		String[] objcopyParams =
				new String[] { "nios2-elf-objcopy", "-O", "srec", elfFileName, srecFileName };
		boolean errorFound = false;

		// run the process
		try
		{
			ProcessBuilder objcopyProcBuilder = executeCommand(objcopyParams);
			Process objcopyProc = objcopyProcBuilder.start();

			// show command that run
			buildMessage(combineCommandParts(objcopyParams), BUILD_COMMAND_COLOR);

			// wait for completion and read all output
			BufferedReader in = new BufferedReader(new InputStreamReader(objcopyProc.getInputStream()));
			String line;

			while ((line = in.readLine()) != null)
			{
				// objcopy prints nothing on success, so any output line is treated as an error.
				buildMessage(line, BUILD_ERROR_COLOR);
				errorFound = true;
			}
			in.close();
		}
		catch (Exception e)
		{
			buildMessage("Error running nios2-elf-objcopy. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}

		if (!errorFound)
		{
			// set SREC file path
			progConfig.setSRECFileName(srecFileName);
			buildMessage("SREC generated at " + srecFileName + ".", BUILD_MESSAGE_COLOR);
		}

		return !errorFound;
	}

	/**
	 * Generate the board support package for the current system. Errors/output (none should be normally) are sent to the build
	 * log.
	 */
	public boolean generateBSP()
	{
		Logger.info("Generating board support package (BSP)...");

		// setup the command
		String nios2_bsp = niosRootDir + File.separator + "sdk2" + File.separator + "bin" + File.separator + "nios2-bsp";
		if (osName.contains("windows"))
			nios2_bsp = convertDosPathToPosix(nios2_bsp);
		Vector<String> bspBuildCmd = new Vector<String>();
		bspBuildCmd.add(nios2_bsp);
		bspBuildCmd.add("HAL");

		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separator));
		String systemInfoFileName = sysConfig.getSystemInfo().getSystemFileName();
		// get the sopcinfo file from the system info file name (the sopcinfo and system hw file name
		// should be the same file name except for the extension but in the same directory)
		String sopcFileName = systemInfoFileName;
		int lastDot = sopcFileName.lastIndexOf('.');
		int lastSlash = sopcFileName.lastIndexOf(File.separatorChar);
		if (lastDot > lastSlash)
			sopcFileName = sopcFileName.substring(0, lastDot);
		sopcFileName += ".sopcinfo";

		bspBuildCmd.add(projectDirectory + File.separator + "BSP");
		// Generation cannot proceed without the .sopcinfo, which is needed both as the command
		// argument and for the hash.
		if (Util.isFile(sopcFileName))
		{
			bspBuildCmd.add(sopcFileName);
		}
		else
		{
			Logger
					.error("ERROR: Cannot find the .sopcinfo file in the system directory. Re-generate the SOPC Builder system using Quartus II 8.0 or later.");
			return false;
		}

		// check if any C++ source file is present
		boolean cpp = false;
		String[] sourceFiles = progConfig.getSourceFiles();
		for (int i = 0; i < sourceFiles.length; i++)
		{
			// The comparison is case-sensitive: .cpp, .cxx and .cc enable C++, while .CPP does
			// not.
			lastDot = sourceFiles[i].lastIndexOf('.'); // get the extension starting point
			if (lastDot > -1)
			{
				String ext = sourceFiles[i].substring(lastDot);
				ext = ext.trim();
				if (ext.equals(".cpp") || ext.equals(".cxx") || ext.equals(".cc"))
				{
					cpp = true;
					break; // quit on the first file with an extension we check for
				}
			}
		}

		// enable C++ support based on the check above
		bspBuildCmd.add("--set");
		bspBuildCmd.add("hal.enable_c_plus_plus");
		bspBuildCmd.add(String.valueOf(cpp));

		// use level 1 optimization
		bspBuildCmd.add("--set");
		bspBuildCmd.add("hal.make.bsp_cflags_optimization");
		bspBuildCmd.add("-O1");

		// if there is a bsp tcl file, put it in a --script <fileName> command
		String tclFileName = progConfig.getBspTclFileName();
		if (tclFileName != null && Util.isFile(tclFileName))
		{
			bspBuildCmd.add("--script");
			bspBuildCmd.add(tclFileName);
		}

		bspBuildCmd.add("--cpu-name");
		bspBuildCmd.add(sysConfig.getCPUDevice());

		String[] bspBuildCmdArray = bspBuildCmd.toArray(new String[bspBuildCmd.size()]);

		// run the command
		ProcessBuilder bspBuilder = executeCommand(bspBuildCmdArray);
		try
		{
			Process bspBuildProcess = bspBuilder.start();

			// show command that run
			buildMessage(combineCommandParts(bspBuildCmdArray), BUILD_COMMAND_COLOR);

			// wait for completion and read all output
			BufferedReader in = new BufferedReader(new InputStreamReader(bspBuildProcess.getInputStream()));
			String line;
			while ((line = in.readLine()) != null)
			{
				// The first error-like line, including any "Warning", ends generation with failure
				// without reading further output.
				if (line.startsWith("ERROR") || // Nios II system problem
						line.startsWith("Warning") ||
						(line.startsWith("nios2-bsp") && line.endsWith("failed")) || // error log reference
						(line.startsWith("/usr/bin/bash") && line.endsWith("command not found"))) // cygwin cannot find nios2-bsp
				{
					buildMessage(line, BUILD_ERROR_COLOR);
					in.close();
					return false;
				}
				else
				{
					buildMessage(line, BUILD_MESSAGE_COLOR);
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			buildMessage("Error generating board support package (BSP). (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}

		// write the hash value of the .sopcinfo file to a text file for future reference
		String bspHash = Util.computeFileMD5(sopcFileName);
		String fileName = projectDirectory + File.separator + "BSP" + File.separator + BSP_HASH_FILENAME;
		PrintWriter out = null;

		try
		{
			out = new PrintWriter(new FileWriter(fileName));
			out.println(bspHash);
		}
		catch (IOException e)
		{
			// this is not a critical error--next time re-gen will just occur if no hash exists on file
		}
		finally
		{
			if (out != null)
			{
				out.close();
			}
		}

		// the BSP was generated, so the ELF and SREC files are out of date:
		// delete them and reset their names to ""
		String elfFile = progConfig.getELFFileName();
		// The old ELF and SREC were built against the previous BSP. They are deleted so they
		// cannot be loaded, and their names are cleared.
		if (elfFile != null && elfFile.length() > 0)
		{
			// remove the ELF from disk
			new File(elfFile).delete();
			progConfig.setELFFileName("");
		}
		String srecFile = progConfig.getSRECFileName();
		if (srecFile != null && srecFile.length() > 0)
		{
			// remove the SREC from disk
			new File(srecFile).delete();
			progConfig.setSRECFileName("");
		}

		Logger.info("Generating board support package (BSP) complete.", BUILD_MESSAGE_COLOR);
		return true;
	}

	/**
	 * Generate the application makefile & build the application Errors/output (none should be normally) are sent to the build log
	 */
	private boolean generateAndBuildApp()
	{
		Logger.info("Generating application makefile...");

		// setup the command
		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separator));

		ArrayList<String> sourceFiles = new ArrayList<String>(Arrays.asList(progConfig.getSourceFiles()));
		if (sourceFiles.size() == 0)
		{
			buildMessage("No source files specified.", BUILD_ERROR_COLOR);
			return false;
		}
		
		Vector<String> nios2app = new Vector<String>();
		// The "cd <dir> ; ..." form relies on the bash wrapper from executeCommand, where the bare
		// ";" separates the two commands.
		nios2app.add("cd");
		nios2app.add(projectDirectory);
		nios2app.add(";");
		nios2app.add("nios2-app-generate-makefile");
		nios2app.add("--bsp-dir");
		nios2app.add("BSP");
		nios2app.add("--set");
		nios2app.add("OBJDUMP_INCLUDE_SOURCE");
		nios2app.add("1");
		nios2app.add("--set");
		nios2app.add("APP_CFLAGS_OPTIMIZATION");		
		nios2app.add("-O1");
		nios2app.add("--src-files");
		nios2app.addAll(sourceFiles);

		// determine the file name for the ELF file
		String outputFileName = sourceFiles.get(0);
		outputFileName = projectDirectory + File.separator + outputFileName.substring(outputFileName.lastIndexOf(File.separator) + 1);

		// make sure the extension is ".elf"
		int lastDot = outputFileName.lastIndexOf('.');
		int lastSlash = outputFileName.lastIndexOf(File.separatorChar);
		if (lastDot > lastSlash)
			outputFileName = outputFileName.substring(0, lastDot);
		outputFileName += ".elf";
		
		// The same ELF name is set in the program configuration after a successful make.
		nios2app.add("--elf-name");
		nios2app.add(outputFileName);

		String[] appBuildCmdArray = nios2app.toArray(new String[nios2app.size()]);

		// run the command
		ProcessBuilder appBuilder = executeCommand(appBuildCmdArray);
		try
		{
			Process appBuildProcess = appBuilder.start();

			// show command that run
			buildMessage(combineCommandParts(appBuildCmdArray), BUILD_COMMAND_COLOR);

			// wait for completion and read all output
			BufferedReader in = new BufferedReader(new InputStreamReader(appBuildProcess.getInputStream()));
			String line;
			while ((line = in.readLine()) != null)
			{
				// A make failure line looks like make: *** [main.o] Error 1.
				if (line.startsWith("ERROR") || // Nios II system problem
						line.startsWith("Warning") ||
						(line.startsWith("nios2-bsp") && line.endsWith("failed")) || // error log reference
						(line.startsWith("make") && line.indexOf("Error") != -1) || // make file error
						(line.startsWith("/usr/bin/bash") && line.endsWith("command not found"))) // cygwin cannot find nios2-bsp
				{
					buildMessage(line, BUILD_ERROR_COLOR);
					return false;
				}
				else
				{
					buildMessage(line, BUILD_MESSAGE_COLOR);
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			buildMessage("Error generating application makefile. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}

		// build the app
		String[] makeCmdArray = new String[] { "cd", projectDirectory, ";", "make" };
		// Runs make in the project directory, using the makefile generated above.
		ProcessBuilder makeBuilder = executeCommand(makeCmdArray);
		boolean errorFound = false;
		try
		{
			Process makeBuildProcess = makeBuilder.start();

			// show command that run
			buildMessage(combineCommandParts(makeCmdArray), BUILD_COMMAND_COLOR);

			// wait for completion and read all output
			BufferedReader in = new BufferedReader(new InputStreamReader(makeBuildProcess.getInputStream()));
			String line;
			Matcher m;
			while ((line = in.readLine()) != null)
			{
				// A make error stops at once. Compiler errors set the flag and reading continues,
				// so all diagnostics are shown.
				if (line.startsWith("make") && line.indexOf("Error") != -1) // make file error
				{
					buildMessage(line, BUILD_ERROR_COLOR);
					in.close();
					return false;
				}
				else if ((m = GCC_AS_WARN_ERROR.matcher(line)).matches())
				{
					String type = m.group(1);
					Color cl;
					if (type != null && type.equalsIgnoreCase("warning"))
					{
						cl = BUILD_WARNING_COLOR;
					}
					else
					{
						cl = BUILD_ERROR_COLOR;
						errorFound = true;
					}
					buildMessage(line, cl);
				}
				else if (GCC_LD_ERROR.matcher(line).matches())
				{
					buildMessage(line, BUILD_ERROR_COLOR);
					errorFound = true;
				}
				else if (AS_MESSAGES.matcher(line).matches())
				{
					// ignore 'as' messages
				}
				else
				{
					buildMessage(line, BUILD_MESSAGE_COLOR);
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			buildMessage("Error building application. (" + e + ")", BUILD_ERROR_COLOR);
			return false;
		}

		if (errorFound)
		{
			buildMessage("Building application stopped.", BUILD_ERROR_COLOR);
			return false;
		}

		// update ELF file path
		progConfig.setELFFileName(outputFileName);
		buildMessage("ELF generated at " + outputFileName + ".", BUILD_MESSAGE_COLOR);

		return true;
	}

	public void buildMessage(String msg, Color cl)
	{
		Logger.info(msg, cl);
	}

	/**
	 * Split a command string to command parts. Whitespace characters not enclosed in text-literal (double quotes) separate one command
	 * part from the other. (whitespace characters are space and tab)
	 * 
	 * @param commandStr
	 * @param commandParts
	 */
	private void splitIntoCommandParts(String commandStr, List<String> commandParts)
	{
		// split string into tokens based on the specified rules
		StringTokenizer tokens = new StringTokenizer(commandStr, " \t", true);

		// add the tokens into the command parts
		// watch for token enclosed in double-quotes
		String curCommandPart = null;
		int count = 0;
		while (tokens.hasMoreTokens())
		{
			String token = tokens.nextToken();
			// if we are not creating a command part currently and we find a '"',
			// then start a new command part
			if (curCommandPart == null && token.charAt(0) == '"')
			{
				curCommandPart = token;
				if (token.length() > 1 && token.charAt(token.length() - 1) == '"')
				{
					commandParts.add(token.substring(1, token.length() - 1));
					curCommandPart = null;
				}
			}
			else if (curCommandPart != null)
			{
				curCommandPart += token;
				if (token.charAt(token.length() - 1) == '"')
				{
					commandParts.add(curCommandPart.substring(1, curCommandPart.length() - 1));
					curCommandPart = null;
				}
			}
			else
			{
				if (token.charAt(0) != ' ' && token.charAt(0) != '\t')
				{
					commandParts.add(token);
				}
			}
			count++;
		}
	}

	/**
	 * Combine command parts to a command string. Command parts that contain spaces are enclosed in double quotes.
	 * 
	 * @param commandParts
	 * @return the command string
	 */
	public String combineCommandParts(String[] commandParts)
	{
		// Used for the command lines shown in the build log. On Windows it also rewrites drive
		// paths in the passed array.
		if (osName.contains("windows"))
			return combineWindowsCommandParts(commandParts, true);
		else if (osName.contains("linux"))
			return combineLinuxCommandParts(commandParts, true);
		else
		{
			StringBuffer command = new StringBuffer();
			for (int i = 0; i < commandParts.length; i++)
			{
				command.append(commandParts[i]);
				command.append(' ');
			}
			return command.toString();
		}
	}

	private String processCommandPartFilePath(String filePath)
	{
	  if (this.osName.contains("windows"))
	    return processWindowsCommandPartFilePath(filePath);
	  return filePath;
	}

	/**
	 * Create array of strings that invokes bash with the specified command followed by any parameters. The Nios II
	 * configuration is set up via a call to the up_nios2_command_shell.sh script.
	 * 
	 * @param commandParts
	 * @return the full command array
	 */
	private String[] composeWindowsExecuteCommand(String[] commandParts)
	{
		// form bash path and full path to up_nios2_command_shell.sh
		String bashPath = quartusRootDir + File.separator + "bin" + File.separator + "cygwin" + File.separator + "bin" + File.separator
				+ "bash.exe";
		String quartusRootDirPosix = convertDosPathToPosix(quartusRootDir);
		// The init script path is in cygwin form. For example, with quartusRootDir
		// C:\altera\quartus it becomes
		// /cygdrive/C/altera/quartus/../University_Program/Monitor_Program/bin/up_nios2_command_shell.sh.
		String nios2edsInitPath =
				(quartusRootDirPosix + "/../University_Program/Monitor_Program/bin/up_nios2_command_shell.sh")
						.replace(File.separatorChar, '/');

		// combine command parts to a command...
		// we put double quotes around command parts that contain spaces because some of the
		// commands run thru this method have file paths in their parameters
		String command = combineWindowsCommandParts(commandParts, true);

		// construct the full command array
		String[] fullCmdArray =
				new String[] {
						bashPath,
						"-c",
						"\". " + nios2edsInitPath + " > /dev/null; " + command.replace("\"", "\\\"") + "\"" };

		// The whole script is wrapped in double quotes for bash -c, so any double quote in the
		// command is escaped with a backslash first. The init script's output goes to /dev/null
		// because callers parse every output line, and some treat any output as an error.
		return fullCmdArray;
	}

	/**
	 * Combine command parts to a command string. Command parts that contain spaces are enclosed in double quotes.
	 * 
	 * @param commandParts
	 * @return the command string
	 */
	private String combineWindowsCommandParts(String[] commandParts, boolean putQuotes)
	{
		StringBuffer command = new StringBuffer();
		for (int i = 0; i < commandParts.length; i++)
		{
			// Null elements are skipped here, so the gaps left in the as parameter template are
			// never emitted as arguments.
			if (commandParts[i] == null)
				continue; // skip empty command parts
			if (WINDOWS_FILE_PATH_PATTERN.matcher(commandParts[i]).matches())
			{
				// This rewrites the caller's array in place. After the call, any element that
				// looks like a drive path holds '/' separators.
				commandParts[i] = processWindowsCommandPartFilePath(commandParts[i]);
			}

			// if quote specified, quote the command part so that the shell passes it as a single argument
			if (putQuotes)
			{
				command.append(quoteCommandPart(commandParts[i]));
			}
			else
			{
				command.append(commandParts[i]);
			}

			command.append(' ');
		}

		return command.toString();
	}

	/**
	 * Quote a command part for the bash shell. Parts that consist only of characters without special meaning to the shell,
	 * and the command separator ";", are returned as they are. A part already enclosed in double quotes has these quotes
	 * replaced.
	 * 
	 * @param part
	 * @return the quoted command part
	 */
	private static String quoteCommandPart(String part)
	{
		// A bare ";" must stay unquoted so bash splits "cd <dir> ; make" into two commands. The
		// plain pattern also matches an empty part, which is returned unquoted and so adds no
		// argument.
		if (part.equals(";") || SHELL_PLAIN_PATTERN.matcher(part).matches())
			return part;
		// A part already in double quotes has those quotes removed first, then is single-quoted.
		// For example, "P;/x/a.sof" (with its quotes) becomes 'P;/x/a.sof', so the ';' is no
		// longer a command separator.
		if (QUOTED_STRING_PATTERN.matcher(part).matches())
			part = part.substring(1, part.length() - 1);
		// Single-quotes the part for bash, so nothing inside is expanded. An embedded ' closes the
		// quote, adds an escaped quote and reopens it. For example, it's becomes 'it'\''s'.
		return "'" + part.replace("'", "'\\''") + "'";
	}

	/**
	 * Convert a Windows file path to a path that can be used with the cygwin bash shell by replacing the file separators
	 * with '/'.
	 * 
	 * @param filePath
	 * @return the converted path
	 */
	private String processWindowsCommandPartFilePath(String filePath)
	{
		return filePath.replace(File.separatorChar, '/');
	}

	/**
	 * The method converts a Windows file path to be used by bash in the Windows version of Cygwin. It prepends
	 * "/cygdrive/" to the file path and replaces the file separators with '/'. Also, any ':' characters are removed.
	 * 
	 * @param filePath
	 * @return the converted path
	 */
	public String convertDosPathToPosix(String filePath)
	{
		// On Windows, C:\altera\quartus becomes /cygdrive/C/altera/quartus. Every ':' is removed,
		// not only the drive colon.
		String temp = "/cygdrive/" + filePath.replace(File.separatorChar, '/');
		return temp.replaceAll(":", "");
	}

	/**
	 * Build a command line executable command. This also initializes the Nios II environment.
	 * 
	 * @param commandParts
	 * @return the full command array
	 */
	private String[] composeLinuxExecuteCommand(String[] commandParts)
	{
		// combine command parts to a command...
		String sopcInitPath = quartusRootDir + "/sopc_builder/bin/nios_bash";
		String command = combineLinuxCommandParts(commandParts, true);
		// bash first sources nios_bash from the Quartus install, which sets up the Nios II
		// environment, with its output discarded. It then runs the quoted command in the same
		// shell.
		String[] fullCmdArray = new String[] { "bash", "-c", ". " + sopcInitPath + " > /dev/null; " + command };

		return fullCmdArray;
	}

	/**
	 * Combine command parts to a command string. Command parts that contain spaces are enclosed in double quotes.
	 * 
	 * @param commandParts
	 * @return the command string
	 */
	private String combineLinuxCommandParts(String[] commandParts, boolean putQuotes)
	{
		StringBuffer command = new StringBuffer();
		for (int i = 0; i < commandParts.length; i++)
		{
			// if quote specified, quote the command part so that the shell passes it as a single argument
			if (putQuotes)
			{
				command.append(quoteCommandPart(commandParts[i]));
			}
			else
			{
				command.append(commandParts[i]);
			}

			command.append(' ');
		}

		return command.toString();
	}

	public SamplesStore getSamplesStore()
	{
		return samplesStore;
	}

	/**
	 * Scans the program file information (ELF/s-record) in the current program configuration to determine what files to set. For
	 * example, if the program file/source is a C/Assembly project and the project has been built, this determines the ELF file that is
	 * associated with the project and sets this in the program configuration.
	 */
	public void detectAndSetElfAndSrecFiles()
	{
		// get the program configuration - if none exists, there is nothing to do
		if (progConfig == null)
			return;

		// determine project type; if project type hasn't been determined, there is nothing to do
		ProgramType progType = progConfig.getProgramType();
		if (progType == null)
			return;

		// SREC projects are not touched. ELF projects keep their ELF path and look for the SREC in
		// the project directory. Other types look for both files by the first source's base name;
		// for example, /src/main.c leads to <project>/main.elf and <project>/main.srec. Files that
		// are missing are set to "".
		String projectDirectory = configFileName.substring(0, configFileName.lastIndexOf(File.separatorChar));

		// SREC projects are left unchanged
		if (progType != ProgramType.SREC)
		{
			// determine the base file name in the project directory
			String fileName = null;
			if (progType == ProgramType.ELF && progConfig.getELFFileName() != null &&
					Util.isFile(progConfig.getELFFileName()))
			{
				// in case of elf project, use the selected elf file
				fileName = projectDirectory + File.separator +
						progConfig.getELFFileName().substring(progConfig.getELFFileName().lastIndexOf(File.separator) + 1);
			}
			else if (progType != ProgramType.ELF &&
					progConfig.getSourceFiles().length > 0)
			{
				// otherwise, use the first source file
				String firstSourceFile = progConfig.getSourceFiles()[0];
				fileName = projectDirectory + File.separator +
						firstSourceFile.substring(firstSourceFile.lastIndexOf(File.separator) + 1);
			}

			// if no file name, then return
			if (fileName == null)
				return;

			// strip the extension
			int lastDot = fileName.lastIndexOf('.');
			int lastSlash = fileName.lastIndexOf(File.separatorChar);
			if (lastDot != -1 && lastDot > lastSlash)
				fileName = fileName.substring(0, lastDot);

			if (progType != ProgramType.ELF)
			{
				String extractedElfFileName = fileName + ".elf";
				// update program section
				if (Util.isFile(extractedElfFileName))
				{
					progConfig.setELFFileName(extractedElfFileName);
				}
				else
				{
					// if file doesn't exist, it might have been changed/deleted- set it back to blank
					progConfig.setELFFileName("");
				}
			}

			String extractedSrecFileName = fileName + ".srec";
			if (Util.isFile(extractedSrecFileName))
			{
				progConfig.setSRECFileName(extractedSrecFileName);
			}
			else
			{
				// if file doesn't exist, it might have been changed/deleted- set it back to blank
				progConfig.setSRECFileName("");
			}			
		}
	}

	private static final String SEPARATOR_CHARS = "/" + Pattern.quote(File.separator);
	/**
	 * Matches an optional double quote, a drive letter and colon, then one or more
	 * separator-plus-segment groups, closed by the same quote through \1. C:\a\b and "C:/a b/c"
	 * match. C: alone and C:\a\ with a trailing separator do not.
	 */
	private static final Pattern WINDOWS_FILE_PATH_PATTERN = Pattern.compile("(\"?)[A-Za-z]:(?:[" + SEPARATOR_CHARS + "][^" + SEPARATOR_CHARS
			+ "]+)+\\1");
	private static final Pattern QUOTED_STRING_PATTERN = Pattern.compile("\".*\"");
	/**
	 * Parts made only of these characters need no shell quoting, for example -O1 or
	 * /cygdrive/c/p/main.elf.
	 */
	private static final Pattern SHELL_PLAIN_PATTERN = Pattern.compile("[A-Za-z0-9_\\-+=.,/:@%]*");
	/**
	 * Matches the header line that as prints before its diagnostics, for example main.s: Assembler
	 * messages:. Callers drop these lines.
	 */
	private static final Pattern AS_MESSAGES = Pattern.compile(".+: Assembler messages:\\s*");
	private static final Pattern LD_WARN = Pattern.compile("nios2-elf-ld: warning: .+");
	/**
	 * Matches gcc/as diagnostics such as main.c:12: warning: x or main.c:12:5: error: x. Group 1
	 * is the word, or null when there is no word (a.s:12: junk). Callers treat a null group as an
	 * error.
	 */
	public static final Pattern GCC_AS_WARN_ERROR = Pattern.compile(".+:\\d+:(?i: (error|warning):|) .+");
	/**
	 * Matches the line gcc prints when the link step fails, for example collect2: ld returned 1
	 * exit status.
	 */
	private static final Pattern GCC_LD_ERROR = Pattern.compile("collect2: ld returned \\d+ exit status");
	public static final Color BUILD_MESSAGE_COLOR = Color.BLACK;
	public static final Color BUILD_ERROR_COLOR = Color.RED;
	public static final Color BUILD_WARNING_COLOR = new Color(255, 128, 0);
	public static final Color BUILD_COMMAND_COLOR = new Color(90, 90, 90);
	/**
	 * Element sizes in bytes; getMemoryElementSizeName accepts exactly these values.
	 */
	public static final int MEMORY_ELEMENT_SIZES[] =
	{ 0x01, 0x02, 0x04 };
	private static final String NIOS2_CONFIG_ELEMENT = "nios2_config"; // Nios II config file root element
	private static final String NIOS2_CONFIG_FILE_VERSION_ATTRIBUTE = "version"; // NCF version attribute
	/**
	 * Written by saveConfig. loadConfig here does not read it.
	 */
	private static final String CURRENT_NCF_VERSION = "1.0"; // current NCF version
	public static final String BSP_HASH_FILENAME = "Monitor_Program_sopcinfo_Hash"; // name of the BSP hash file

	/**
	 * Strip the trailing file separator from the specified system path.
	 * 
	 * @param path
	 *          system path
	 * @return the specified path without the trailing separator, or the path itself if path does not end with a separator
	 */
	public static String stripTrailingSeparator(String path)
	{
		// Removes only one trailing separator; for example, C:\q\ becomes C:\q. Null and "" are
		// returned unchanged.
		if (path != null && !path.isEmpty() && path.charAt(path.length() - 1) == File.separatorChar)
			return path.substring(0, path.length() - 1);
		return path;
	}
}
