/*
 * Runs a desktop panel for starting and managing GDB servers on the console's processors by
 * building Tcl scripts and running them on the model's ScriptEngine. Every widget is created, read
 * and changed through string IDs and property names on a GDBServerDashboard, and each handler
 * Runnable is registered under its own toString(), the same string given to a widget's onClick,
 * onChoose or onChange property. Launching validates the ELF path, base port and chosen
 * processors, then starts one thread per processor that downloads the ELF and adds a server. The
 * running-servers table is rebuilt by summaryHandler as a model task. `processors` and
 * `serverNodes` are shared state whose order defines the list and table indices that the handlers
 * parse back. setDesktopEditor must have found the engine, and initialize must have created the
 * dashboard, before any handler or widget helper can do its work.
 */
package com.torrazo.systemconsole.gdbserver.gui;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.gdbserver.GdbServer;
import com.torrazo.systemconsole.gui.desktop.AbstractSystemConsoleTool;
import com.torrazo.systemconsole.gui.desktop.ISelectionManager;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.scripting.ScriptEngine;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IEditor;
import com.torrazo.ui.app.base.BasicEditor;
import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class GDBServerControlPanel extends AbstractSystemConsoleTool
{
	/**
	 * Widget IDs, widget type names and property names, all passed as plain strings to the
	 * dashboard; each constant's text is its own name.
	 */
	private static final String elfSelectLabel = "elfSelectLabel";
	private static final String label = "label";
	private static final String text = "text";
	private static final String layoutOnModify = "layoutOnModify";
	private static final String elfSelectText = "elfSelectText";
	private static final String fileChooserButton = "fileChooserButton";
	private static final String portLabel = "portLabel";
	private static final String list = "list";
	private static final String addButton = "addButton";
	private static final String button = "button";
	private static final String addAllButton = "addAllButton";
	private static final String removeButton = "removeButton";
	private static final String removeAllButton = "removeAllButton";
	private static final String launchButton = "launchButton";
	private static final String processorSelectionGroup = "processorSelectionGroup";
	private static final String group = "group";
	private static final String selectionButtonGroup = "selectionButtonGroup";
	private static final String itemsPerRow = "itemsPerRow";
	private static final String title = "title";
	private static final String portText = "portText";
	private static final String expandableY = "expandableY";
	private static final String expandableX = "expandableX";
	private static final String preferredHeight = "preferredHeight";
	private static final String elfSelectionGroup = "elfSelectionGroup";
	private static final String elfBrowseButton = "elfBrowseButton";
	private static final String elfSpacer = "elfSpacer";
	private static final String preferredWidth = "preferredWidth";
	private static final String textField = "textField";
	private static final String portSelectionGroup = "portSelectionGroup";
	private static final String portSpacer = "portSpacer";
	private static final String setupGroup = "setupGroup";
	private static final String summaryGroup = "summaryGroup";
	private static final String availableList = "availableList";
	private static final String options = "options";
	private static final String onClick = "onClick";
	private static final String onChange = "onChange";
	private static final String selected = "selected";
	private static final String mode = "mode";
	private static final String onChoose = "onChoose";
	private static final String paths = "paths";
	protected static final String serversGroup = "serversGroup";
	private static final String summaryButtonsGroup = "summaryButtonsGroup";
	private static final String stopButton = "stopButton";
	private static final String reloadButton = "reloadButton";
	private static final String table = "table";
	private static final String columnCount = "columnCount";
	private static final String rowIndex = "rowIndex";
	private static final String columnIndex = "columnIndex";
	private static final String cellText = "cellText";
	private static final String rowCount = "rowCount";
	private static final String columnHeader = "columnHeader";
	private static final String saveSessionButton = "saveSessionButton";
	protected static final String selectedRows = "selectedRows";
	private static final String chooserButtonText = "chooserButtonText";
	private static final String startProgramButton = "startProgramButton";
	private static final String filter = "filter";

	private GDBServerDashboard dashboard;
	/**
	 * Entry i is option i of availableList; the launch and selection handlers parse the list's
	 * selected strings as indices into it.
	 */
	private ArrayList<ISystemNode> processors;
	/**
	 * Entry i is row i of the servers table, since summaryHandler fills both from the same list;
	 * stop, reload and start parse selectedRows as indices into it.
	 */
	private ArrayList<ISystemNode> serverNodes;
	/**
	 * Keyed by the same decimal port text shown in the table's third column.
	 */
	private HashMap<String, GdbServer> serversByPort;
	private ScriptEngine engine;

	/**
	 * ID of the dashboard's root widget; toolAdded and toolClosed toggle its visible property with
	 * the TRUE and FALSE strings.
	 */
	private static String self = "self";
	private static String visible = "visible";
	private static String TRUE = "true";
	private static String FALSE = "false";

	public GDBServerControlPanel(String name)
	{
		super(name);
	}

	/**
	 * Returns four newline-terminated Tcl lines, so the result can be placed directly before a
	 * server script, as launch does.
	 */
	private String createElfDownloadScript(ISystemNode processorService, String elfPath)
	{
		// Braces keep each path a single Tcl word even when it contains spaces. The service is
		// opened as both processor and master. The processor is stopped, then the download's
		// positional noverify and reset arguments (1 1) load without verifying, after a reset.
		String script = "open_service processor {" + processorService.getPath() + "}\n" +
				"open_service master {" + processorService.getPath() + "}\n" +
				"processor_stop {" + processorService.getPath() + "}\n" +
				"processor_download_elf {" + processorService.getPath() + "} {" + elfPath + "} 1 1\n";
		return script;
	}

	/**
	 * The bracketed add_service runs first and its result is opened as the gdbserver service; the
	 * port goes in unbraced. For example, a name "cpu0 GDB Server 0" and port "10000" give:
	 * open_service gdbserver [ add_service gdbserver {cpu0 GDB Server 0} {<service path>} 10000 ].
	 */
	private String createGDBServerScript(String serverName, String port, ISystemNode processorService)
	{
		return "open_service gdbserver [ add_service gdbserver {" + serverName + "} {" +
			processorService.getPath() + "} " + port + " ]\n";
	}

	/**
	 * Builds, for every GdbServer node, the download script when its ELF is known and then the server script on thread
	 * 0, keeping its current name and port. The saved file can be sourced to recreate the session.
	 */
	private String createSessionScript()
	{
		// A null start searches the whole filesystem; with no server nodes the result is the empty
		// string.
		ISystemFilesystem fs = getModel().getVirtualFilesystem();
		String result = "";
		for (ISystemNode gdbServerNode : fs.findDescendantsByType(null, GdbServer.class))
		{
			GdbServer server = gdbServerNode.getInterface(GdbServer.class);
			IProcessor processor = gdbServerNode.getInterface(IProcessor.class);
			// The ELF File is stored on the processor's node by a successful launch; when it is
			// null, only the server line is written for that server.
			File elf = processor.getNode().getInterface(File.class);
			// get(0) below needs at least one thread, so a processor without any is skipped and
			// the script still covers the other servers.
			if (processor.getServices().size() == 0)
			{
				SystemConsole.logSevere("This processor contains no execution threads. Unable to create session script.", null);
				continue;
			}
			IProcessorService thread0 = processor.getServices().get(0);
			if (elf != null) {
				result += createElfDownloadScript(thread0.getNode(), elf.getAbsolutePath());
			}
			// %d with no flags gives plain digits with no grouping, so the number stays a single
			// Tcl word.
			result += createGDBServerScript(gdbServerNode.getName(), String.format("%d", server.getPort()), thread0.getNode());
		}
		return result;
	}

	/**
	 * Bound to the Launch Server button. Checks run in order (ELF, port, selection), and the first
	 * failure logs and ends the handler before any server starts.
	 */
	private Runnable launchHandler = new Runnable() {
		@Override
		public void run() {
			//get ELF
			String elfPath = get(elfSelectText, text);
			boolean elfExists = AltFile.isExistingFile(elfPath);
			if (!elfExists) {
				SystemConsole.logSevere("The ELF file " + elfPath + " doesn't exist.", null);
				return;
			}

			//get base port; each further server uses the next port
			int port = 0;
			String portString = get(portText, text);
			try {
	            // A non-numeric value lands in the catch below; a number outside 1..65535, such as
	            // 70000, is rejected here with the same message.
	            port = AltString.stringToInt(portString);
	            if (port < 1 || port > 65535) {
		            SystemConsole.logSevere(portString + " is not a legal TCP/IP port.", null);
		            return;
	            }
            } catch (NumberFormatException e) {
	            SystemConsole.logSevere(portString + " is not a legal TCP/IP port.", null);
	            return;
            }
			// The selected entries are decimal option indices of availableList, which match
			// positions in `processors`.
			List<String> selectedProcessors = getList(availableList, selected);
			if (selectedProcessors.size() == 0)
			{
				SystemConsole.logWarning("At least one procesor must be selected from the list to launch a server.");
				return;
			}
			// The label lets the inner search over existing servers skip the whole processor.
			processorLoop:
			for (String index : selectedProcessors)
			{
				// Probes the port by binding and closing a socket. On failure the processor is
				// skipped without advancing the port, so with base 10000 busy and processors A and
				// B selected, both A and B try 10000.
				ServerSocket ss = null;
				try {
					ss = new ServerSocket(port);
				} catch (IOException e) {
					SystemConsole.logSevere("The TCP/IP port " + port + " is already in use. Unable to launch server.", null);
					continue;
				} finally {
					try {
						if (ss != null) {
							ss.close();
						}
					} catch (IOException e) {
						SystemConsole.logSevere("Failed to do a sanity check on TCP/IP port " + port + ".", null);
					}
				}
				int i = Integer.parseInt(index);
				ISystemNode processorNode = processors.get(i);
				// The first processor service under the processor node is the thread that both the
				// download and the server use.
				ISystemNode processorService = getModel().getVirtualFilesystem().findDescendantsByType(
							processorNode, IProcessorService.class).iterator().next();

				// Processors are matched through their IProcessor interfaces; a processor that
				// already has a server is skipped, and it does not use up a port.
				for (ISystemNode serverNode : serverNodes)
				{
					if (processorNode.getInterface(IProcessor.class).equals(serverNode.getInterface(IProcessor.class)))
					{
						SystemConsole.logSevere("The selected processor " + processorNode.getName() + " is already being debugged.", null);
						continue processorLoop;
					}
				}
				// The server name joins the processor name and its list index, for example "cpu0
				// GDB Server 2".
				final String script = createElfDownloadScript(processorService, elfPath) + createGDBServerScript(
							processorNode.getName() + " GDB Server " + i, String.format("%d", port), processorService);
				// The script runs on its own thread so the handler returns at once. After each
				// launch the table is refreshed separately, and launches may finish in any order.
				// A loaded ELF is recorded on the processor node, where the session script and
				// reload read it; a failed script has put its error in the messages already.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// get() waits for the script, so the ELF is recorded only when the
							// whole script succeeds; any exception skips the putInterface.
							engine.executeScript(script).get();
							processorNode.putInterface(File.class, new File(elfPath));
						} catch (Exception e) {
						}
						// The table is refreshed whether or not the script succeeded.
						summaryHandler.run();
					}
				}).start();
				// Reached only once a launch thread has started, so two successful processors from
				// base 10000 get 10000 and 10001.
				port++;
			}
		}
	};

	/**
	 * Copies the first chosen path into the ELF text field; an empty choice leaves the field
	 * unchanged.
	 */
	private Runnable elfChooseHandler = new Runnable() {
		@Override
		public void run() {
			List<String> p = getList(elfBrowseButton, paths);
			if (p.size() > 0) {
				set(elfSelectText, text, p.get(0));
			}
		}
	};

	/**
	 * The row text is parsed as an index into serverNodes as of the last table refresh;
	 * non-numeric text or a row past the end throws.
	 */
	private GdbServer getServerFromSelectedRow(String selectedRow)
	{
		return serverNodes.get(Integer.parseInt(selectedRow)).getInterface(GdbServer.class);
	}

	/**
	 * Logs a warning and returns false for an empty selection, otherwise returns true; stop,
	 * reload and start all use it as their guard.
	 */
	private boolean serverSelectionNotEmpty(List<String> selection)
	{
		if (selection.size() == 0)
		{
			SystemConsole.logWarning("At least one server must be selected from the list to execute this operation.");
			return false;
		}
		return true;
	}

	/**
	 * Called from initialize, toolAdded, the gdbserver node listener and the launch and stop
	 * threads. The work is queued as a MUTATOR task on the model instead of running on the
	 * caller's thread.
	 */
	private Runnable summaryHandler = new Runnable() {
		@Override
		public void run() {
			getModel().addTask(new SystemTask(TaskPriority.MUTATOR) {
				@Override
				public void run() {
					// A fresh list is built each time, and rows are written in its order, so table
					// row i always names serverNodes.get(i).
					serverNodes = new ArrayList<ISystemNode>(getModel().getVirtualFilesystem().findDescendantsByType(null, GdbServer.class));
					serversByPort = new HashMap<String, GdbServer>();
					set(serversGroup, rowCount, String.format("%d", serverNodes.size()));
					int i = 0;
					for (ISystemNode serverNode : serverNodes)
					{
						GdbServer server = serverNode.getInterface(GdbServer.class);
						IProcessor processor = serverNode.getInterface(IProcessor.class);
						File elf = processor.getNode().getInterface(File.class);
						// Shown when no ELF is recorded on the processor node, for example for a
						// server added outside this panel.
						String fileName = "unknown";
						if (elf != null) {
							fileName = elf.getName();
						}
						String port = String.format("%d", server.getPort());
						set(serversGroup, new String[] {
							rowIndex, String.format("%d", i), columnIndex, "0", cellText, processor.getNode().getName(),
							columnIndex, "1", cellText, fileName,
							columnIndex, "2", cellText, port
						});
						serversByPort.put(port, server);
						i++;
					}
					// Row 0 is selected only when the table has at least one row.
					if (i > 0)
					{
						set(serversGroup, selectedRows, "0");
					}
				}
			});
		}
	};

	/**
	 * For each selected row, closes the server and then the processor and master services of every
	 * thread of its processor, on its own thread.
	 */
	private Runnable stopServerHandler = new Runnable() {
		@Override
		public void run() {
			List<String> selection = getList(serversGroup, selectedRows);
			if (serverSelectionNotEmpty(selection)) {
				for (String selectedRow : selection)
				{
					// Final because the worker thread below removes this node.
					final ISystemNode serverNode = getServerFromSelectedRow(selectedRow).getNode();
					IProcessor processor = serverNode.getInterface(IProcessor.class);
					String closeProcessorScript = "";
					if (processor != null) {
						// Every thread of the processor gets both close lines, including those
						// other than the thread 0 that launch opened.
						for (IProcessorService thread : processor.getServices()) {
							closeProcessorScript += "close_service processor {" + thread.getNode().getPath() + "}\n" +
									"close_service master {" + thread.getNode().getPath() + "}\n";
						}
					}
					// The gdbserver service is closed before the processor and master services.
					final String script = "close_service gdbserver {" + serverNode.getPath() + "}\n" + closeProcessorScript;
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								engine.executeScript(script).get();
							} catch (Exception e) {
								// a failed close has put its error in the messages already; the node goes all the same
							}
							serverNode.getParent().removeChildren(Collections.singletonList(serverNode));
							summaryHandler.run();
						}
					}).start();
				}
			}
		}
	};

	/**
	 * Downloads the recorded ELF again to the processor of each selected server, using the same
	 * first service that launch picks; the server itself stays open.
	 */
	private Runnable reloadButtonHandler = new Runnable() {
		@Override
		public void run() {
			List<String> selection = getList(serversGroup, selectedRows);
			if (serverSelectionNotEmpty(selection)) {
				for (String selectedRow : selection)
				{
					ISystemNode serverNode = getServerFromSelectedRow(selectedRow).getNode();
					// The processor's node holds the recorded ELF File and is the root searched
					// for the first IProcessorService.
					ISystemNode processorParentNode = serverNode.getInterface(IProcessor.class).getNode();
					ISystemNode processorNode = getModel().getVirtualFilesystem().
							findDescendantsByType(processorParentNode, IProcessorService.class).iterator().next();
					File elf = processorParentNode.getInterface(File.class);
					if (elf == null)
					{
						SystemConsole.logSevere("Unable to locate the ELF file needed for reload.", null);
						return;
					}
					final String script = createElfDownloadScript(processorNode, elf.getAbsolutePath());
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The script's result is not waited on.
							engine.executeScript(script);
						}
					}).start();
				}
			}
		}
	};

	/**
	 * Runs when a file is chosen from the Save Session button and writes only when exactly one
	 * path is chosen.
	 */
	private Runnable saveSessionHandler = new Runnable() {
		@Override
		public void run() {
			if (getList(saveSessionButton, paths).size() == 1) {
				String selectedFile = get(saveSessionButton, paths);
				// writeFile reports success as a boolean, which picks between the info and the
				// error message.
				if (AltFile.writeFile(selectedFile, createSessionScript())) {
					SystemConsole.logInfo("Session Tcl script saved at " + selectedFile + ". " +
							"You can reload this session by sourcing the script.");
				} else {
					SystemConsole.logSevere("Unable to write to file " + selectedFile + ".", null);
				}
			}
		}
	};

	/**
	 * Copies the first selected processor into the desktop's global selection. Nothing happens
	 * without a selection manager or when the id is not all digits.
	 */
	private Runnable processorListSelectionHandler = new Runnable() {
		@Override
		public void run() {
			ISelectionManager<ISystemNode> globalSelection =
				getModel().getVirtualFilesystem().
					getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop).getInterface(ISelectionManager.class);
			List<String> selectedIDs = getList(availableList, selected);
			if (selectedIDs.size() > 0) {
				String selectedId = selectedIDs.get(0);
				if (globalSelection != null) {
					// The digits-only check keeps parseInt from throwing on an empty or
					// non-numeric id.
					if (selectedId != null && selectedId.matches("[0-9]+")) {
						int index = Integer.parseInt(selectedId);
						globalSelection.setSelected(Collections.singletonList(processors.get(index)));
					}
				}
			}
		}
	};

	/**
	 * For each selected server, runs processor_run on every thread of its processor; with no
	 * processor the script is empty.
	 */
	private Runnable startProgramHandler = new Runnable() {
		@Override
		public void run() {
			List<String> selection = getList(serversGroup, selectedRows);
			if (serverSelectionNotEmpty(selection)) {
				for (String selectedRow : selection)
				{
					ISystemNode serverNode = getServerFromSelectedRow(selectedRow).getNode();
					IProcessor processor = serverNode.getInterface(IProcessor.class);
					String runProcessorScript = "";
					if (processor != null) {
						for (IProcessorService thread : processor.getServices()) {
							runProcessorScript += "processor_run {" + thread.getNode().getPath() + "}\n";
						}
					}
					final String script = runProcessorScript;
					new Thread(new Runnable() {
						@Override
						public void run() {
							engine.executeScript(script);
						}
					}).start();
				}
			}
		}
	};

	@Override
	public void setDesktopEditor(IDesktopEditor<ISystemConsole> editor) {
		super.setDesktopEditor(editor);
		// Uses the interface of the first ScriptEngine node found anywhere in the filesystem;
		// every script in this panel runs through it.
		engine = getModel().getVirtualFilesystem().findDescendantsByType(
					null, ScriptEngine.class).iterator().next().getInterface(ScriptEngine.class);
		if (engine == null) {
			SystemConsole.logSevere("couldn't find the Tcl interpreter", null);
		}
	}

	@Override
	public void initialize(IEditor<ISystemConsole> editor)
	{
		super.initialize(editor);
		// Created before any add or set below, because every widget helper goes through the
		// dashboard.
		dashboard = new GDBServerDashboard();
		setPreferredArea(IDesktopEditor.DockArea.CENTER);

		//register this tool with GDB server service so that it can be informed
		//of external server changes
		ISystemNode gdbserverServiceNode = getModel().getVirtualFilesystem().findPath("/services/gdbserver");
		// Servers added or removed by anything outside this panel also refresh the table.
		if (gdbserverServiceNode != null) {
			gdbserverServiceNode.addNodeListener(new ISystemNode.INodeListener() {

				@Override
				public void childrenAdded(ISystemNode node, List<ISystemNode> added)
				{
					summaryHandler.run();
				}

				@Override
				public void childrenRemoved(ISystemNode node, List<ISystemNode> removed)
				{
					summaryHandler.run();
				}

			});
		}

		//set handlers
		dashboard.registerHandler(launchHandler.toString(), launchHandler);
		dashboard.registerHandler(elfChooseHandler.toString(), elfChooseHandler);
		dashboard.registerHandler(summaryHandler.toString(), summaryHandler);
		dashboard.registerHandler(stopServerHandler.toString(), stopServerHandler);
		dashboard.registerHandler(reloadButtonHandler.toString(), reloadButtonHandler);
		dashboard.registerHandler(saveSessionHandler.toString(), saveSessionHandler);
		dashboard.registerHandler(processorListSelectionHandler.toString(), processorListSelectionHandler);
		dashboard.registerHandler(startProgramHandler.toString(), startProgramHandler);

		//top-level layout: setup group and running servers group side by side
		set(self, new String[] {visible, TRUE, layoutOnModify, TRUE, itemsPerRow, "2"});
		add(setupGroup, group, self, title, "Setup", itemsPerRow, "1", expandableX, TRUE, expandableY, TRUE);
		add(summaryGroup, group, self, title, "Running Servers", itemsPerRow, "1", expandableX, TRUE, expandableY, TRUE);

		// Three columns whose order matches the cells that summaryHandler writes: processor, ELF
		// name, port.
		add(serversGroup, table, summaryGroup, expandableX, TRUE, expandableY, TRUE, columnCount, "3",
				columnIndex, "0", columnHeader, "Processor Debugged",
				columnIndex, "1", columnHeader, "ELF Loaded", columnIndex, "2", columnHeader, "TCP Port");
		add(summaryButtonsGroup, group, summaryGroup, title, "", expandableX, TRUE);
		addSpacer(summaryButtonsGroup);
		// The chooser opens in the working directory; the trailing slash is added after its
		// absolute path.
		add(saveSessionButton, fileChooserButton, summaryButtonsGroup, text, "Save Session",
				title, "Save current GDB Servers session", chooserButtonText, "Save", paths, new File(".").getAbsolutePath() + "/",
				onChoose, saveSessionHandler.toString());
		add(startProgramButton, button, summaryButtonsGroup, text, "Start Program", onClick, startProgramHandler.toString());
		add(stopButton, button, summaryButtonsGroup, text, "Stop Server", onClick, stopServerHandler.toString());

		// Containers are added before their contents; setupGroup gets the ELF, processor and port
		// rows in that order.
		add(elfSelectionGroup, group, setupGroup, itemsPerRow, "2", title, "", expandableX, TRUE);
		add(processorSelectionGroup, group, setupGroup);
		add(portSelectionGroup, group, setupGroup, itemsPerRow, "4", title, "", expandableX, TRUE);

		//add ELF browsing stuff
		createElfSelectionUI();

		//configure processor list
		createProcessorSelectionUI();
		set(availableList, onChange, processorListSelectionHandler.toString());

		//configure bottom section
		add(portLabel, label, portSelectionGroup, text, "Base TCP Port for GDB Servers");
		// The default base port is 10000; further servers count up from it.
		add(portText, textField, portSelectionGroup, preferredWidth, "100", text, "10000");
		add(portSpacer, group, portSelectionGroup, title, "", expandableX, TRUE);
		add(launchButton, button, portSelectionGroup, text, "Launch Server",
				onClick, launchHandler.toString());

		// Fills the table with any servers present before the panel was built.
		summaryHandler.run();

		// The desktop adds this tool at its start, before the connections are scanned, so
		// processors found later are listed as they come.
		ISystemNode processorServiceNode = getModel().getVirtualFilesystem().findPath("/services/processor");
		if (processorServiceNode != null) {
			processorServiceNode.addNodeListener(new ISystemNode.INodeListener() {

				@Override
				public void childrenAdded(ISystemNode node, List<ISystemNode> added)
				{
					// Rebuilding the list also resets its selection to the first processor.
					listProcessors();
				}

				@Override
				public void childrenRemoved(ISystemNode node, List<ISystemNode> removed)
				{
					listProcessors();
				}

			});
		}
	}

	private void createElfSelectionUI() {
		add(elfSelectLabel, label, elfSelectionGroup, text, "Select an ELF file to debug");
		add(elfSpacer, group, elfSelectionGroup, title, "");
		add(elfSelectText, textField, elfSelectionGroup, expandableX, TRUE);
		add(elfBrowseButton, fileChooserButton, elfSelectionGroup, text, "Browse",
				title, "Select an ELF file to download", chooserButtonText, "Select ELF",
				paths, new File(".").getAbsolutePath() + "/", mode, "files_only",
				onChoose, elfChooseHandler.toString());
		 // configure the browse button to find the correct file type only
		ArrayList<String> filterPropertyValues = new ArrayList<String>();
		filterPropertyValues.add("ELF file (.elf)");
		filterPropertyValues.add("elf");
		// A failed filter leaves the button working with no filter.
		try {
			dashboard.setWidgetProperty(elfBrowseButton, filter, filterPropertyValues);
		} catch (Exception e) {
			//failure to set the file filter is ignored
		}
	}

	private void createProcessorSelectionUI() {
		addTitledList("Available Processors", "available", processorSelectionGroup);
	}

	/**
	 * IDs are the prefix plus "Label" and "List"; with the prefix "available" the list ID is
	 * "availableList", the ID that the availableList constant names.
	 */
	private void addTitledList(String theText, String prefix, String containerID) {
		//generate IDs
		String labelId = prefix + "Label";
		String listId = prefix + "List";

		//initialize
		set(containerID, new String[] {itemsPerRow, "1", title, "", expandableY, TRUE, expandableX, TRUE});
		add(labelId, label, containerID, text, theText);
		add(listId, list, containerID,
				expandableY, TRUE, expandableX, TRUE);
	}

	private void addSpacer(String groupId) {
		// Uses the fixed ID "spacer", so only one spacer fits per dashboard.
		add("spacer", group, groupId, expandableX, TRUE, expandableY, TRUE, title, "");
	}

	/**
	 * Convenience method for adding a new widget and setting its values in one statement.
	 */
	private void add(String id, String type, String groupId, String ... propertyNamesAndValues) {
		// The widget is created before its properties are set on it.
		add(id, type, groupId);
		set(id, propertyNamesAndValues);
	}

	/**
	 * Sets several properties given as alternating names and values.
	 */
	private void set(String id, String[] propertyNamesAndValues) {
		// Entries alternate name and value; an odd-length array throws on the last name, and that
		// exception is not caught.
		for (int i = 0; i < propertyNamesAndValues.length; i += 2)
		{
			set(id, propertyNamesAndValues[i], propertyNamesAndValues[i + 1]);
		}
	}

	/**
	 * A failure is logged and yields an immutable empty list, which callers treat as nothing
	 * selected.
	 */
	private List<String> getList(String id, String propertyName) {
		try {
			return dashboard.getWidgetPropertyList(id, propertyName);
		} catch (Exception e) {
			SystemConsole.logSevere("failed to get " + propertyName + " on " + id + ". ", e);
			return Collections.emptyList();
		}
	}

	/**
	 * Returns null when the property can't be read; the failure is logged.
	 */
	private String get(String id, String propertyName) {
		try {
			return dashboard.getWidgetProperty(id, propertyName);
		} catch (Exception e) {
			SystemConsole.logSevere("failed to get " + propertyName + " on " + id + ". ",e);
			return null;
		}
	}

	/**
	 * Failures are logged and not thrown, so a run of set calls goes on past a property that
	 * fails.
	 */
	private void set(String id, String name, String value) {
		try {
			dashboard.setWidgetProperty(id, name, value);
		} catch (Exception e) {
			SystemConsole.logSevere("unable to set " + name + " on " + id + ". ", e);
		}
	}

	private void set(String id, String name, List<String> values) {
		try {
			dashboard.setWidgetProperty(id, name, values);
		} catch (Exception e) {
			SystemConsole.logSevere("unable to set " + name + " on " + id + ". ", e);
		}
	}

	/**
	 * Entries alternate widget ID and type, and all go into the same group.
	 */
	private void add(String[] idsAndTypes, String groupId) {
		for (int i = 0; i < idsAndTypes.length; i += 2)
		{
			add(idsAndTypes[i], idsAndTypes[i + 1], groupId);
		}
	}

	private void add(String id, String type, String groupId) {
		try {
			dashboard.addWidget(id, type, groupId);
		} catch (Exception e) {
			SystemConsole.logSevere("unable to add " + id + " of type " + type + ". ", e);
		}
	}

	@Override
	public JComponent getComponent() {
		return dashboard.getView();
	}

	@Override
	public void toolClosed() {
		// Only hides the root widget; running servers are left as they are.
		super.toolClosed();
		set(self, visible, FALSE);
    }

	@Override
	public void toolAdded() {
		// Showing the tool also rebuilds the processor list and refreshes the servers table.
		super.toolAdded();
		set(self, visible, TRUE);
		listProcessors();
		summaryHandler.run();
	}

	/**
	 * Searches only under the connections connection point, sets the names as the list options,
	 * then selects the first option when there is one.
	 */
	private void listProcessors() {
		//retrieve processor nodes
		ISystemFilesystem fs = getModel().getVirtualFilesystem();
		// `processors` is rebuilt each time the tool is added or a processor comes or goes, and its
		// order defines the list indices used by the launch and selection handlers.
		processors = new ArrayList<ISystemNode>(fs.findDescendantsByType(fs.getConnectionPoint(
				ISystemFilesystem.WellKnownLocation.connections), IProcessor.class));
		ArrayList<String> processorNames = new ArrayList<String>();
		for (ISystemNode processor : processors) {
			processorNames.add(processor.getName());
		}
		set(availableList, options, processorNames);
		if (processorNames.size() > 0) {
			set(availableList, selected, "0");
		}
	}

	public static void main(String[] args) throws Exception
	{
		final JFrame f = new JFrame("Testy!");
		f.setSize(640, 480);
		final GDBServerControlPanel d = new GDBServerControlPanel("panel");
		// Runs the panel outside a desktop with a BasicEditor on a console that is not started, for viewing the
		// layout alone.
		d.initialize(new BasicEditor<ISystemConsole>(new SystemConsole()));

		// The frame and component are used on the Swing event thread; initialize has already run
		// on the main thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					f.setVisible(true);
					f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					d.getComponent().setVisible(true);
					f.add(d.getComponent());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
}
