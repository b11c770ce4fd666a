/*
 * Plugs the transceiver toolkit into the system console. install sets up a transceiver service
 * manager, adds a desktop tool node that carries Tools, File and, if enabled, Help menus, and
 * registers a Tcl extension under the scripting contributions node. It then reads the leftover
 * startup switches, which may open the welcome screen and the toolkit at once. The toolkit GUI and
 * the welcome screen are built the first time they are shown and kept in fields. Later requests
 * add the existing tool back to its editor if it is not showing, and may make it active. uninstall
 * undoes the Tcl registration and the service manager, and addInitialNodes installs eleven
 * transceiver service interfaces at startup.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemNodeProvider;
import com.torrazo.systemconsole.core.SystemPluginProvider;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.systemconsole.scripting.ISystemConsoleTclExtension;
import com.torrazo.systemconsole.scripting.UserScriptSupport;
import com.torrazo.systemconsole.transceivers.IDataPatternChecker;
import com.torrazo.systemconsole.transceivers.IDataPatternGenerator;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.systemconsole.transceivers.ITransceiverGXBCustom;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigADCE;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigAnalog;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigDFE;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigEyeViewer;
import com.torrazo.systemconsole.transceivers.ITransceiverReconfigMifWriter;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IDesktopEditorTool;
import com.torrazo.ui.app.IEditor;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;
import com.torrazo.ui.components.ActionWithShortcuts;
import com.torrazo.ui.components.HTMLTool;
import com.torrazo.ui.quartus.QuartusHelpUtils;
import com.torrazo.ui.util.weblauncher.WebBrowserLauncher;
import com.torrazo.utilities.AltArgs;
import com.torrazo.utilities.AltFile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class TransceiverPluginProvider extends SystemPluginProvider implements ISystemNodeProvider {
	/**
	 * Set before any install work, so a second install call returns at once even if the first one
	 * threw partway through.
	 */
	private boolean installed = false;
	/**
	 * Stays null when no scripting node existed at install. uninstall looks for this exact
	 * instance among the scripting node's children.
	 */
	private ISystemNode myExtNode;
	private TransceiverTclExtension tclExtension;
	private TransceiverServiceManager tsm;
	/**
	 * Created by the first showTransceiverToolkit call that finds the native library, then reused.
	 * While it is null, the File menu's Tcl dump only logs a message.
	 */
	private TransceiverGui gxDebug = null;
	/**
	 * Built and docked by the first showWelcomeScreen call. Later calls re-dock and activate this
	 * same instance.
	 */
	private HTMLTool<ISystemConsole> welcomeScreen = null;
	/**
	 * Set from the SHOW_AT_STARTUP switch in checkStartupArguments. The desktop tool's initialize
	 * also reads it to decide whether to add the Help menu, so that menu appears only if the
	 * switch was read before initialize ran.
	 */
	private boolean openAtStart = false;

	// Need to intercept startup arguments so startup options need to be global, not part
	// of the UI i.e. the GUI component will not have been created.

	static class StartupOptions {
		/**
		 * Static state shared by every provider instance. Reads and writes both go through this
		 * lock, so a value set while startup arguments are parsed is visible to later readers on
		 * any thread.
		 */
		private static Object hiddenFeaturesLock = new Object();
		private static boolean allowHiddenFeatures = false;

		/**
		 * One-way switch: nothing shown here resets the flag to false.
		 */
		public static void setToAllowHiddenFeatures() {
			synchronized (hiddenFeaturesLock) {
				allowHiddenFeatures = true;
			}
		}

		public static boolean allowsHiddenFeatures() {
			boolean ret;
			synchronized (hiddenFeaturesLock) {
				ret = allowHiddenFeatures;
			}
			return ret;
		}

	}

	@Override
	public void install(final ISystemConsole sys) throws Exception {
		// Makes repeated installs a no-op.
		if (installed) {
			return;
		}
		installed = true;

		// Services are installed first, then the desktop menus, then the Tcl extension. Startup
		// arguments come last because they may show the toolkit straight away.
		tsm = new TransceiverServiceManager(sys);
		tsm.install();

		installGuiComponents(sys);
		installTclExtension(sys);
		checkStartupArguments(sys);
	}

	private void checkStartupArguments(ISystemConsole sys) {
		// check system console arguments for any system console related options
		final String[] args = sys.getVirtualFilesystem().getRoot().getInterface(String[].class);
		final SystemConsoleArguments arguments = new SystemConsoleArguments(args);
		final AltArgs leftOverArguments = new AltArgs(arguments.getUnusedArguments());

		// Defaults to false when the switch is absent.
		openAtStart = leftOverArguments.getSwitchBoolean("com.torrazo.systemconsole.transceivers.SHOW_AT_STARTUP", false);
		if ( leftOverArguments.getSwitchBoolean("fulleqsupport",false) ) {
			// The fulleqsupport switch turns on hidden features for the whole process through
			// StartupOptions.
			StartupOptions.setToAllowHiddenFeatures();
		}
		if (openAtStart) {
			showWelcomeScreen(sys);
			// activate is false, so the toolkit is docked without being requested active.
			showTransceiverToolkit(sys, false);
		}
	}

	private void installGuiComponents(final ISystemConsole sys) {
		// add the tool to the DESKTOP location
		final ISystemNode desktopNode = sys.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);
		// showTransceiverToolkit later finds this node again by the same tool name and puts the
		// toolkit GUI on it.
		final SystemNode TransceiverGuiNode = new SystemNode(TransceiverStrings.TOOL_NAME.toString());
		// This tool only adds menus to the editor. The toolkit GUI itself is attached to the node
		// later.
		TransceiverGuiNode.putInterface(IDesktopEditorTool.class, new AbstractDesktopEditorTool<ISystemConsole>(TransceiverStrings.TOOL_NAME.toString()) {
			@Override
			public void initialize(IEditor<ISystemConsole> editor) {
				super.initialize(editor);
				// Channel Manager tool menu start
				final JMenu toolsMenu = new JMenu("Tools");
				final JMenuItem launchChannelManager = new JMenuItem();
				launchChannelManager.setAction(new ActionWithShortcuts(
						TransceiverStrings.TOOL_START_MENU_NAME.toString(),
						TransceiverStrings.TOOL_START_MENU_MNEMONIC.toString(),
						TransceiverStrings.TOOL_START_MENU_ACCELERATOR.toString()) {
					@Override
					public void actionPerformed(final ActionEvent event) {
						showTransceiverToolkit(sys, true);
					}
				});
				toolsMenu.add(launchChannelManager);
		 		addMenu(toolsMenu);
		 		// Channel Manager tool menu end

		 		// Persistence TCL dump file menu
		 		final JMenu fileMenu = new JMenu("File");
		 		final JMenuItem persistenceTclWriter = new JMenuItem();
				persistenceTclWriter.setAction(new ActionWithShortcuts(
						TransceiverStrings.PERSISTENCE_TCL_DUMP_MENU_NAME.toString(),
						TransceiverStrings.PERSISTENCE_TCL_DUMP_MENU_MNEMONIC.toString(),
						TransceiverStrings.PERSISTENCE_TCL_DUMP_MENU_ACCELERATOR.toString()) {
					@Override
					public void actionPerformed(final ActionEvent event) {

						if (gxDebug != null) {
							File scriptDirectory;
							//Default to the user script directory
							scriptDirectory = UserScriptSupport.guiEnsureUserScriptDirExistsAndPromptForCreation();

							if (scriptDirectory == null) {
								//if user chooses to ignore (i.e. doesn't want to create 'User Script Directory')
								//set the scriptDirectory to ${HOME}
								scriptDirectory = new File(com.torrazo.systemconsole.internal.core.Utility.getHomeDir());
							}

							JFileChooser chooser = new JFileChooser();
							chooser.setCurrentDirectory(scriptDirectory);
							chooser.addChoosableFileFilter(new FileNameExtensionFilter("Tcl Files (*.tcl)", "TCL"));
							chooser.setDialogTitle(TransceiverStrings.TRANSCEIVER_SETUP_TCL_SAVE.toString());
							chooser.setVisible(true);
							// Modal save dialog with no parent window. Nothing is written unless
							// the user approves.
							final int status = chooser.showSaveDialog(null);
							if (status == JFileChooser.APPROVE_OPTION) {
								// A null dump is treated as a failure and only logged, so no file
								// is created.
								String contents = gxDebug.getTclDump();
								if (contents != null) {
									File pathFile = chooser.getSelectedFile();
									String name = pathFile.getName();
									// Any dot counts as an extension: a selected name "setup" is
									// saved as "setup.tcl" in the same directory, while
									// "setup.txt" or "my.v1" are kept unchanged.
									if (name.indexOf('.') == -1) {
										name += ".tcl";
										pathFile = new File(pathFile.getParentFile(), name);
									}
									AltFile.writeFile(pathFile.getAbsolutePath(), contents);
								} else {
									SystemConsole.logFine("gx tcl dump failed");
								}
							}
						} else {
							Utilities.logInfo("Cannot create tcl script since Transceiver Toolkit is not started");
						}
					}
				});
				fileMenu.add(persistenceTclWriter);
				addMenu(fileMenu);
				// Persistence TCL dump file menu end

				if (openAtStart) {

					// Welcome Screen menu
					final JMenu helpMenu = new JMenu("Help");
					final JMenuItem welcomeMenuItem = new JMenuItem();
					welcomeMenuItem.setAction(new ActionWithShortcuts(
							TransceiverStrings.WELCOME_MENU_NAME.toString(),
							TransceiverStrings.WELCOME_MENU_MNEMONIC.toString(),
							TransceiverStrings.WELCOME_MENU_ACCELERATOR.toString()) {
						@Override
						public void actionPerformed(final ActionEvent event) {
							showWelcomeScreen(sys);
						}
					});
					helpMenu.add(welcomeMenuItem);
					addMenu(helpMenu);
			}
		}
	    });
		// The node is added to the desktop only after its tool interface has been set.
		desktopNode.addChild(TransceiverGuiNode);
	}

	private void installTclExtension(final ISystemConsole sys) {
		final ISystemFilesystem fs = sys.getVirtualFilesystem();

		final ISystemNode contributionsNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.contributions);

		// Register the extension only if the scripting child exists
		ISystemNode scriptingNode = contributionsNode.getChildByName("scripting");
		// Without a scripting node nothing is registered, and myExtNode and tclExtension stay
		// null.
		if (null != scriptingNode) {
			myExtNode = new SystemNode("Transceiver TCL Extension");
			tclExtension = new TransceiverTclExtension(sys, this);
			myExtNode.putInterface(ISystemConsoleTclExtension.class, tclExtension);

			// The check comes before the scripting node is changed. Off the event thread it throws
			// IllegalStateException, and the extension is built but never attached.
			if (!sys.isEventThread()) {
				throw new IllegalStateException("TransceiverPlugin installation was not called on event queue.");
			}
			scriptingNode.addChild(myExtNode);
		}
	}

	private void showWelcomeScreen(final ISystemConsole sys) {
		if (welcomeScreen == null) {
			welcomeScreen = new HTMLTool<ISystemConsole>("Welcome to the Transceiver Toolkit");
			welcomeScreen.setPreferredArea(IDesktopEditor.DockArea.CENTER);

			URL imageURL = TransceiverPluginProvider.class.getResource("welcome-files/image.png");
			// The placeholder token in the welcome HTML is replaced with the bundled image
			// resource URL.
			welcomeScreen.addImageTranslation("%%AN_IMAGE%%", imageURL);
			welcomeScreen.setHtml(AltFile.readResource(this.getClass(), "welcome-files/welcome.html"));

			try {
				// addAction ties a link URL in the welcome HTML to an action. This special URL is
				// only a key that opens the toolkit and makes it active.
				welcomeScreen.addAction(new URL("http://com.torrazo.systemconsole.plugin.transceivers/ShowChannelManager"),
					new AbstractAction() {
						@Override public void actionPerformed(ActionEvent e) {
							showTransceiverToolkit(sys, true);
						}
					}
				);

				final String docUrl = "http://www.torrazo.com/literature/hb/qts/qts_qii53029.pdf";
				welcomeScreen.addAction(new URL(docUrl),
					new AbstractAction() {
						@Override public void actionPerformed(ActionEvent e) {
							// Opens the documentation link in the external web browser.
							WebBrowserLauncher.openUrl(docUrl);
						}
					}
				);

				welcomeScreen.addAction(new URL("file://help-system-console"),
					new AbstractAction() {
						@Override public void actionPerformed(ActionEvent e) {
							// The help page location is worked out from this environment variable.
							final String quartusRootdir = System.getenv("QUARTUS_ROOTDIR");
							final String url = QuartusHelpUtils.getHelpUrl(quartusRootdir, "SystemConsole");
							WebBrowserLauncher.openUrl(url);
						}
					}
				);
			} catch (MalformedURLException e) {
				// The URL constructors share one catch block, so a malformed URL skips the actions
				// that follow it but the welcome screen is still docked.
				SystemConsole.logSevere(e.getMessage(), e);
			}

			final SystemNode WelcomeScreenNode = new SystemNode("Welcome Screen");
			WelcomeScreenNode.putInterface(IDesktopEditorTool.class, welcomeScreen);
			final ISystemNode desktopNode = sys.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);
			desktopNode.addChild(WelcomeScreenNode);
		} else {
			// On later calls the screen is added back if it was closed, then made the active tool.
			IDesktopEditor<ISystemConsole> editor = welcomeScreen.getDesktopEditor();
			if (!welcomeScreen.isShowing()) {
				editor.addTool(welcomeScreen);
			}
			editor.requestActive(welcomeScreen);
		}
	}

	void showTransceiverToolkit(final ISystemConsole sys, final boolean activate) {
		boolean isRbcAvailable;
		try {
			// Building this object is only a probe and the instance is thrown away.
			// UnsatisfiedLinkError means the native library could not be loaded. The probe runs
			// again on every call.
			new RuleBasedCheckerJniInterface();
			isRbcAvailable = true;
		} catch (UnsatisfiedLinkError e) {
			isRbcAvailable = false;
			e.printStackTrace();
		}

		if (isRbcAvailable) {
			if (gxDebug == null) {
				gxDebug = new TransceiverGui(TransceiverStrings.TOOL_NAME.toString(), sys);
			}

			IDesktopEditor<ISystemConsole> editor = gxDebug.getDesktopEditor();
			// A null editor means the GUI has never been added to a desktop editor. Attaching it
			// is deferred to a MUTATOR task run by the system console.
			if (editor == null) {
				// Add a task to attach the gui when the desktop node is created
				sys.addTask(new SystemTask(TaskPriority.MUTATOR) {
					@Override
					public void run() {
						final ISystemNode desktopNode = sys.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);
						// Fetches the node that installGuiComponents created under the same tool
						// name and swaps its IDesktopEditorTool interface for the toolkit GUI
						// before adding it to the desktop again. The cast is needed for
						// putInterface.
						final SystemNode TransceiverGuiNode = (SystemNode) desktopNode.getChildByName(TransceiverStrings.TOOL_NAME.toString());
						TransceiverGuiNode.putInterface(IDesktopEditorTool.class, gxDebug);
						desktopNode.addChild(TransceiverGuiNode);

						if (activate) {
							// Activation is posted to the Swing event queue so it runs after the
							// task has attached the GUI and getDesktopEditor is no longer null.
							SwingUtilities.invokeLater(new Runnable() {
								@Override public void run() {
									gxDebug.getDesktopEditor().requestActive(gxDebug);
								}
							});
						}
					}
				});
			} else {
				// The tool is added back only if it was closed, which avoids docking it twice.
				if (!gxDebug.isShowing()) {
					editor.addTool(gxDebug);
				}
				if (activate) {
					editor.requestActive(gxDebug);
				}
			}
		} else {
			// Shown when the native library is missing. In that case no toolkit GUI is created.
			JOptionPane.showMessageDialog(null, TransceiverStrings.REQUIRE_JNI_MESSAGE.toString(), TransceiverStrings.QUARTUS_NOT_FOUND.toString(), JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public boolean isInstalled() {
		return installed;
	}

	@Override
	public void uninstall(final ISystemConsole sys) throws Exception {
		// Uninstalling when not installed does nothing.
		if (!installed) {
			return; // nothing to do
		}

		ISystemFilesystem fs = sys.getVirtualFilesystem();
		final ISystemNode contributionsNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.contributions);

		// Remove this extension node
		final ISystemNode scriptingNode = contributionsNode.getChildByName("scripting");
		// The extension node is removed only if it is actually among the scripting node's
		// children. Otherwise the extension references are left as they are.
		if ((null != scriptingNode) && scriptingNode.hasChildren()) {
			if (scriptingNode.getChildren().contains(myExtNode)) {
				scriptingNode.removeChildren(Collections.singletonList(myExtNode));

				// Do not leak. By setting this to null, the TclExtension instance cannot be
				// referenced anywhere.
				myExtNode.putInterface(ISystemConsoleTclExtension.class, null);
				tclExtension = null;
			}
		}

		// Runs whenever the plugin was installed, whether or not a Tcl extension was found.
		tsm.uninstall();

		// Cleared last, so if tsm.uninstall throws, the plugin still reports itself as installed.
		installed = false;
	}

	@Override
	public void addInitialNodes(final ISystemNode filesystemRoot) {
		final ArrayList<Class<?>> serviceInterfaces = new ArrayList<Class<?>>();
		serviceInterfaces.add(IDataPatternChecker.class);
		serviceInterfaces.add(IDataPatternGenerator.class);
		serviceInterfaces.add(ITransceiverReconfigAnalog.class);
		serviceInterfaces.add(ITransceiverReconfigEyeViewer.class);
		serviceInterfaces.add(ITransceiverReconfigDFE.class);
		serviceInterfaces.add(ITransceiverReconfigADCE.class);
		serviceInterfaces.add(ITransceiverReconfigMifWriter.class);
		serviceInterfaces.add(ITransceiverGXBCustom.class);
		serviceInterfaces.add(ITransceiverChannelRX.class);
		serviceInterfaces.add(ITransceiverChannelTX.class);
		serviceInterfaces.add(ITransceiverDebugLink.class);
		// The eleven interfaces are passed as an array, together with the filesystem interface
		// taken from the root node.
		ServiceManager.installServicesAtStartup(filesystemRoot.getInterface(ISystemFilesystem.class), serviceInterfaces.toArray(new Class<?>[0]));
	}

}
