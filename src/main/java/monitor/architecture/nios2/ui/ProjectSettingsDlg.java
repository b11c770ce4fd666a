/*
 * Provides a dialog that edits a project's system, program and memory settings held by a Nios2
 * object. The constructor builds the controls, fills the system and program-type combo boxes, then
 * copies the stored configuration into them. Setting those texts and selections fires the same
 * listeners a user edit would, so validation and the dependent processor, terminal and memory
 * lists are filled along that path. While the dialog is open, edits are checked live, and the
 * system information under edit is kept in tmpSysConfig. Only the OK handler writes back to the
 * Nios2 object, and showDialog reports whether that happened.
 */
package monitor.architecture.nios2.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SamplesStore.SampleSystem;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.misc.FileExtensionFilter;
import monitor.project.Nios2;
import monitor.systeminfo.JTAGUARTTerminalComponent;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponentSlaveInterface;
import monitor.systeminfo.SystemInfo;
import monitor.systeminfo.TerminalComponent;
import monitor.ui.EventNames;

//---Class for the Project Settings dialog------------------------------------------------------
public class ProjectSettingsDlg extends javax.swing.JDialog {

    //---Public enumeration types-----------------------------------------------------

    // Enumeration types to represent the exit state of the dialog
    public enum DlgAction {
        /**
         * OK is assigned only at the end of btnOKActionPerformed, after every validation check has
         * passed. showDialog presets CANCEL, so closing the dialog by any other route reports
         * CANCEL.
         */
        OK,
        CANCEL
    }

	/**
	 * Tab positions in tabsProjectSettings. These hold only because initComponents adds the
	 * System, Program and Memory tabs in exactly this order, so reordering the addTab calls means
	 * renumbering these constants.
	 */
	private static final int TAB_SYSTEM_SETTINGS_INDEX  = 0;
	private static final int TAB_PROGRAM_SETTINGS_INDEX = 1;
	/**
	 * cmbProgramTypeItemStateChanged refers to this tab by the literal 2 rather than this
	 * constant, so a change here must be matched there.
	 */
	private static final int TAB_MEMORY_SETTINGS_INDEX  = 2;
	
    // Different system choices that appear at the top of the list...
    private static final String STR_CUSTOM_SYSTEM = "<Custom System>";
    
    // Different kinds of programs that may be specified
    private static final String STR_NO_PROGRAM  = "No Program";
    /**
     * These strings are both the items shown in cmbProgramType and the values compared with equals
     * throughout the dialog. The saved configuration uses ProgramType values instead, so
     * loadSettingsOnInit and btnOKActionPerformed translate between the two.
     */
    private static final String STR_ASSEMBLY_PROGRAM = "Assembly Program";
    private static final String STR_C_PROGRAM = "C Program";
    private static final String STR_BSP_PROGRAM = "Program with Device Driver Support";
    /**
     * ELF and SREC share one combo entry. Which of the two is stored is decided when OK is
     * pressed, from the extension of the single listed file.
     */
    private static final String STR_ELF_SREC_PROGRAM = "ELF or SREC File";

    // Message strings
    private static final String STR_FIRST_SOURCE_MSG =
        "First source file is used to determine the name of the binary program file.";
    /**
     * Shown above the source list for the ELF/SREC type instead of STR_FIRST_SOURCE_MSG, because
     * btnAddActionPerformed keeps at most one file for that type.
     */
    private static final String STR_ELF_SREC_MAX_ONE_FILE_MSG =
            "Add the ELF or SREC file to the list. Maximum one file.";

    //---Private data---------------------------------------------------------
    private DlgAction dlgActionTaken; // indicates which action was last taken (OK, cancel, etc)
    /**
     * Source of the stored configuration read during construction, and the target written on OK.
     * In this class its setters are called only from btnOKActionPerformed.
     */
    private Nios2 nios2; // reference to main Nios II class
    /**
     * Seeded from the stored config, replaced by cmbHostConnectionItemStateChanged whenever the
     * user picks a cable outside an enumeration, and reselected by the enumeration worker after
     * each refill of the combo box.
     */
    private String selectedCable; // cable that was selected previously, if any
    /**
     * Built only in btnOKActionPerformed from the final file paths, then handed both to the system
     * config and to nios2.
     */
    private SystemInfo systemInfo;
    /**
     * These three paths are assigned by loadSettingsOnInit only in its custom-system branches,
     * where null becomes an empty string. cmbSelectSystemItemStateChanged writes them back into
     * the fields whenever <Custom System> is selected again.
     */
    private String tmpSystemInfoFile; // Store last edited system file string if the user selects various samples then back to custom
    private String tmpSOF; // Store last edited SOF file string if the user selects various samples then back to custom
    private String tmpJDI; // Store last edited JDI file string if the user selects various samples then back to custom
    /**
     * Holds the SystemInfo rebuilt on each edit of the system or JDI path. The processor, terminal
     * and memory lists are read from it, so the stored configuration is left untouched until OK.
     */
    private SystemConfig tmpSysConfig;
    /**
     * One chooser is shared by every Browse and Add button, and its settings persist between uses.
     * Each handler therefore resets its filters, title, selection mode, current directory and
     * selected file before showing it.
     */
    private JFileChooser fileChooser;
    private FileExtensionFilter systemInfoFileExtensionFilter; // extension filter for .ptf, .qsys and .sopcinfo files
    private FileExtensionFilter sofExtensionFilter; // extension filter for .sof files
    private FileExtensionFilter jdiExtensionFilter; // extension filter for .jdi files
    private FileExtensionFilter assemblyExtensionFilter; // extension filter for .s files
    private FileExtensionFilter cExtensionFilter; // extension filter for .c and .h files
    private FileExtensionFilter bspExtensionFilter; // extension filter for BSP source files
    private FileExtensionFilter elfSrecExtensionFilter; // extension filter for ELF and SREC files
    private FileExtensionFilter tclExtensionFilter; // extension filter for Tcl scripts
    /**
     * Stays null when the configuration has no file name or when its path ends with a separator.
     * The browse handlers then fall back to the chooser's own current directory.
     */
    private String projectDirectory; // the directory containing the project configuration file
    /**
     * Holds path strings, one per source file, in build order; for the ELF/SREC type it holds at
     * most one entry. It is created before the combo boxes are populated, because the program-type
     * handler uses it.
     */
    DefaultListModel sourceFilesListModel; // default list model for the source files JList
    /**
     * Updated only after a program-type change is accepted. It therefore still names the previous
     * type while the confirmation prompt is open, and the handler uses it to revert the combo box
     * when the answer is No.
     */
    private String selectedProgramType; // remembers the selected program type
    /**
     * Written only by txtSystemInfoFileChangedEvent. loadSettingsOnInit, the program-type handler
     * and the OK check all read it, so it must be refreshed by setting the path text before they
     * run.
     */
    private boolean systemInfoFileValid; // false if the system information file is invalid
    /**
     * Set on the calling thread before the worker starts, and cleared on the event thread once the
     * combo box has been refilled. While it is true, selection events from removeAllItems and
     * addItem do not overwrite selectedCable.
     */
    private boolean cableEnumerationInProgress; // true while the cable strings are being enumerated
    
    //---Constructors------------------------------------------------------------------------------
    public ProjectSettingsDlg(java.awt.Frame parent, boolean modal, Nios2 nios2,
                              Object sourceEventId) {
        super(parent, modal);
        
        // Must run first, because every control field used below is created there.
        initComponents();
        
        sectionText.setSectionName(".text");
        sectionData.setSectionName(".data");

        // Setup the size and position of the "this" so it's centered with the parent.
        java.awt.Rectangle parentRect = parent.getBounds();
        java.awt.Rectangle thisRect = getBounds();
        // Centers the packed dialog over the parent. With a parent at x=100 and width 800 and a
        // dialog width of 600, x = (800-600)/2 + 100 = 200; y is computed the same way. A dialog
        // larger than its parent ends up left of or above it.
        thisRect.x = (parentRect.width - thisRect.width)/2 + parentRect.x;
        thisRect.y = (parentRect.height - thisRect.height)/2 + parentRect.y;
        setBounds(thisRect);
        // The packed size becomes the minimum size, which the resize listener below enforces.
        setMinimumSize(thisRect.getSize());
        
        // Width may grow but never shrinks below the minimum, and height is always reset to the
        // minimum height, so only horizontal resizing has an effect. Calling setSize inside
        // componentResized fires another resize event, which then finds the size already clamped.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Dimension newSize = e.getComponent().getSize();
                Dimension minSize = e.getComponent().getMinimumSize();
                if (newSize.width < minSize.width) newSize.width = minSize.width;
                newSize.height = minSize.height;
                e.getComponent().setSize(newSize);
            }
        });
        
        // Closing from the window frame disposes the dialog without touching dlgActionTaken, so
        // showDialog returns CANCEL in that case.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        this.nios2 = nios2;
        tmpSysConfig = new SystemConfig(); // Create a temp system config object to be able to undo

        // Add extra listener to text fields to intercept all events
        txtSystemInfoFile.getDocument().addDocumentListener(new DocumentListener() {
            // Document listeners fire on every insertion and removal, including those caused by
            // setText in loadSettingsOnInit and in the system combo handler. Programmatic changes
            // are therefore validated exactly like typing. Replacing existing text produces a
            // removal and an insertion, so the handler may run twice per setText.
            public void changedUpdate(DocumentEvent e) { txtSystemInfoFileChangedEvent(); }
            public void removeUpdate(DocumentEvent e) { txtSystemInfoFileChangedEvent(); }
            public void insertUpdate(DocumentEvent e) { txtSystemInfoFileChangedEvent(); }
        });
        // The SOF, Tcl and start-symbol handlers only recolor their own field. The JDI handler
        // also rebuilds the system information when the path names an existing file.
        txtSOF.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) { txtSOFChangedEvent(); }
            public void removeUpdate(DocumentEvent e) { txtSOFChangedEvent(); }
            public void insertUpdate(DocumentEvent e) { txtSOFChangedEvent(); }
        });
        txtJDI.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) { txtJDIChangedEvent(); }
            public void removeUpdate(DocumentEvent e) { txtJDIChangedEvent(); }
            public void insertUpdate(DocumentEvent e) { txtJDIChangedEvent(); }
        });
        txtStartSymbol.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) { txtStartSymbolChangedEvent(); }
            public void removeUpdate(DocumentEvent e) { txtStartSymbolChangedEvent(); }
            public void insertUpdate(DocumentEvent e) { txtStartSymbolChangedEvent(); }
        });
        txtBSPTcl.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) { txtBSPTclChangedEvent(); }
            public void removeUpdate(DocumentEvent e) { txtBSPTclChangedEvent(); }
            public void insertUpdate(DocumentEvent e) { txtBSPTclChangedEvent(); }
        });
        // A new memory device and a new offset both trigger revalidation of the .text offset,
        // since the allowed offset depends on the device's memory size.
        sectionText.addSectionListener(new SectionListener() {
            public void onSectionMemoryDeviceChanged(SectionConfigPnl sourcePnl) {
                txtTextStartOffsetChanged();
            }
            
            public void onSectionStartOffsetChanged(SectionConfigPnl sourcePnl) {
                txtTextStartOffsetChanged();
            }
        });
        // Same wiring for the .data panel, which is checked against its own memory device.
        sectionData.addSectionListener(new SectionListener() {
            public void onSectionMemoryDeviceChanged(SectionConfigPnl sourcePnl) {
                txtDataStartOffsetChanged();
            }
            
            public void onSectionStartOffsetChanged(SectionConfigPnl sourcePnl) {
                txtDataStartOffsetChanged();
            }
        });
        
        // Start thread so we can populate the cable list
        selectedCable = nios2.getSystemConfig().getCable();
        // Cable enumeration starts early and runs in the background. selectedCable must be
        // assigned first, because the worker reads it when it refills the combo box.
        startCableEnumerationThread();

        // Compute project directory (as the base for relative paths)
        String configPathName = nios2.getConfigurationFileName();
        if (configPathName != null) {
            // Keeps everything before the last separator. For example, "/work/proj/settings" gives
            // "/work/proj". A name with no separator, or one that ends in a separator, leaves
            // projectDirectory null.
            int lastSepIndex = configPathName.lastIndexOf(File.separatorChar);
            if (lastSepIndex > -1 && lastSepIndex < configPathName.length()-1)
               projectDirectory = configPathName.substring(0, lastSepIndex);
        }
        
        // Create the file chooser and extension filters
        fileChooser = new JFileChooser();
        // Keeping the all-files filter lets the user pick a file with any extension. Each handler
        // installs its own filter as the selected one on top of it.
        fileChooser.setAcceptAllFileFilterUsed(true);
        fileChooser.setApproveButtonText("Select");
        
        systemInfoFileExtensionFilter = new FileExtensionFilter("System description file (*.ptf, *.qsys, *.sopcinfo)", "ptf", "qsys", "sopcinfo");
        sofExtensionFilter =
            new FileExtensionFilter("Quartus II programming file (*.sof)", "sof");
        jdiExtensionFilter =
            new FileExtensionFilter("Quartus II programming file (*.jdi)", "jdi");
        assemblyExtensionFilter =
            new FileExtensionFilter("Assembly files (*.s)", "s");
        cExtensionFilter =
            new FileExtensionFilter("C files (*.c, *.h)", "c", "h");
        bspExtensionFilter =
            new FileExtensionFilter("C, C++, and Assembly files (*.c, *.cpp, *.cxx, *.cc, *.s, *.S)",
                                    "c", "cpp", "cxx", "cc", "s", "S");
        elfSrecExtensionFilter =
            new FileExtensionFilter("ELF and SREC files (*.elf, *.srec)", "elf", "srec");
        tclExtensionFilter =
            new FileExtensionFilter("Tcl script files (*.tcl)", "tcl");
        
        // The model must exist before populateProgramTypesList runs. Adding the first program type
        // selects it and runs cmbProgramTypeItemStateChanged, which uses the model.
        sourceFilesListModel = new DefaultListModel();
        lstSourceFiles.setModel(sourceFilesListModel);

        // Both lists must be filled before loadSettingsOnInit, which searches cmbSelectSystem for
        // the stored sample title and selects the stored program type by its string.
        populateSystemsList();
        populateProgramTypesList();

        loadSettingsOnInit();
        
        // The source event is compared by reference with the EventNames constants. Any other value
        // leaves the tabbed pane on the tab it selected by default, the first one added.
        if (sourceEventId == EventNames.EVENT_CONFIG_SYSTEM) {
			tabsProjectSettings.setSelectedIndex(TAB_SYSTEM_SETTINGS_INDEX);
		}
        else if (sourceEventId == EventNames.EVENT_CONFIG_PROGRAM) {
			tabsProjectSettings.setSelectedIndex(TAB_PROGRAM_SETTINGS_INDEX);
		}
    }

    //---Private methods---------------------------------------------------------------------------
    
    // Initialize stored info (and visible controls) to the stored project info
    public void loadSettingsOnInit() {
        // Each assignment to a text field or combo box below fires the listeners wired in the
        // constructor. As a side effect, systemInfoFileValid and the processor, terminal and
        // memory lists are rebuilt, and the later steps of this method rely on that.
        SystemConfig sysConfig = nios2.getSystemConfig();
        ProgramConfig progConfig = nios2.getProgramConfig();
        SystemInfo systemInformation = nios2.getSystemInfo();

        // A stored sample title is looked up among the SampleSystem items. Selecting the match
        // fires cmbSelectSystemItemStateChanged, which fills the three file fields from the sample
        // and makes them read-only.
        if (sysConfig.getSampleSystemTitle() != null) {
            int i;

            // Check if sample system can be found, otherwise select custom system
            for (i = 0; i < cmbSelectSystem.getItemCount(); i++) {
                Object curItem = cmbSelectSystem.getItemAt(i);
                if (curItem instanceof SampleSystem &&
                    ((SampleSystem)curItem).systemTitle.equals(sysConfig.getSampleSystemTitle())) {
                    cmbSelectSystem.setSelectedIndex(i);
                    break;
                }
            }
            // The loop leaves i equal to the item count only when no title matched, for example
            // when the samples store no longer lists that system.
            if (i >= cmbSelectSystem.getItemCount()) {
                JOptionPane.showMessageDialog(this,
                    "The currently-selected sample system cannot be found, and will be treated as a custom system.",
                    "Project Settings",
                    JOptionPane.WARNING_MESSAGE);

                // Selecting <Custom System> fires no event if it is already selected, so the file
                // fields are filled directly here. JDI is set before the system file, so the
                // rebuild triggered by the system file text uses the stored JDI path.
                cmbSelectSystem.setSelectedItem(STR_CUSTOM_SYSTEM);
                txtJDI.setText(sysConfig.getJDIFileName());
                txtSystemInfoFile.setText(systemInformation.getSystemFileName());
                txtSOF.setText(sysConfig.getSOFFileName());
                // Remembered so that picking a sample and then returning to <Custom System>
                // restores these paths.
                tmpSystemInfoFile = systemInformation.getSystemFileName();
                tmpSOF = sysConfig.getSOFFileName();
                tmpJDI = sysConfig.getJDIFileName();
            }
        } else {
            // No sample title is stored, so the project is a custom system and goes through the
            // same steps as the not-found case above.
            cmbSelectSystem.setSelectedItem(STR_CUSTOM_SYSTEM);
            txtJDI.setText(sysConfig.getJDIFileName());
            txtSystemInfoFile.setText(systemInformation.getSystemFileName());
            txtSOF.setText(sysConfig.getSOFFileName());
            tmpSystemInfoFile = systemInformation.getSystemFileName();
            tmpSOF = sysConfig.getSOFFileName();
            tmpJDI = sysConfig.getJDIFileName();
        }
        
        // Initialize to default string if s/w declares the strings as null pointers
        if (tmpSystemInfoFile == null || tmpSystemInfoFile.length() == 0) tmpSystemInfoFile = "";
        if (tmpSOF == null || tmpSOF.length() == 0) tmpSOF = "";
        if (tmpJDI == null || tmpJDI.length() == 0) tmpJDI = "";
		
        ProcessorComponent selProcessor = null;
        // True only if the path texts set above produced a usable system description. Otherwise
        // cmbProcessor and cmbTerminal are empty, and no selection is attempted.
        if (systemInfoFileValid) {
		
			// Choose the specified processor
			selProcessor = (ProcessorComponent)searchComboBoxForString(cmbProcessor, sysConfig.getCPUDevice());
			if (selProcessor == null) selProcessor = (ProcessorComponent)cmbProcessor.getItemAt(0);
			cmbProcessor.setSelectedItem(selProcessor);

			// Choose the specified terminal device
			String terminalDeviceStr = sysConfig.getTerminalDevice();
			if (terminalDeviceStr == null) cmbTerminal.setSelectedIndex(0);
			else {
				// An unknown stored terminal name falls back to index 0 as well.
				TerminalComponent selTerminal = (TerminalComponent)searchComboBoxForString(cmbTerminal, terminalDeviceStr);
				if (selTerminal == null) selTerminal = (TerminalComponent)cmbTerminal.getItemAt(0);
				cmbTerminal.setSelectedItem(selTerminal);
			}
		}
  
        // Initialize program settings and source files
        if (progConfig == null) {
            cmbProgramType.setSelectedItem(STR_NO_PROGRAM);
        } else {
            // The program type is selected first, while the source list is still empty, so the
            // type handler switches without its clear-files prompt. Adding the files before the
            // selection would trigger that prompt.
            switch(progConfig.getProgramType()) {
                case ASSEMBLY:
                    cmbProgramType.setSelectedItem(STR_ASSEMBLY_PROGRAM);
                    // Files are restored in stored order. As the source-list message states, the
                    // first file determines the program's binary name.
                    addSourceFilesToList(progConfig.getSourceFiles());
                    txtStartSymbol.setText(progConfig.getStartSymbol());
                    break;
                // The stored flags and options overwrite the defaults set in initComponents.
                case C:
                    cmbProgramType.setSelectedItem(STR_C_PROGRAM);
                    addSourceFilesToList(progConfig.getSourceFiles());
                    txtCompilerFlags.setText(progConfig.getCompilerFlags());
                    txtLinkerFlags.setText(progConfig.getLinkerFlags());
                    chkUseSmallCLib.setSelected(progConfig.getUseSmallCLibrary());
                    chkEmulateUnimpInst.setSelected(progConfig.getEmulateUnimplInstructions());
                    break;
                case BSP:
                    cmbProgramType.setSelectedItem(STR_BSP_PROGRAM);
                    addSourceFilesToList(progConfig.getSourceFiles());
                    txtBSPTcl.setText(progConfig.getBspTclFileName());
                    break;
                // ELF and SREC both map to the single ELF/SREC entry. Only the one file name that
                // matches the stored type is listed.
                case ELF:
                    cmbProgramType.setSelectedItem(STR_ELF_SREC_PROGRAM);
                    sourceFilesListModel.addElement(progConfig.getELFFileName());
                    break;
                case SREC:
                    cmbProgramType.setSelectedItem(STR_ELF_SREC_PROGRAM);
                    sourceFilesListModel.addElement(progConfig.getSRECFileName());
                    break;
                // Any other program type leaves the combo box on No Program and the list empty.
                default:
                    break;
            }
        }

        // Initialize memory settings
        if (systemInfoFileValid && sysConfig.isMemoryConfigRequired()) {
            Object selTextMemDevice =
                systemInformation.getSlaveInterface(sysConfig.getTextMemoryDevice());
            // A stored device that no longer exists falls back to the processor's reset slave, the
            // same default the processor handler sets.
            if (selTextMemDevice == null)
                selTextMemDevice = systemInformation.getSlaveInterface(selProcessor.getResetSlaveName());
            sectionText.setMemoryDevice(selTextMemDevice);
            // The stored offset is shown through Util.longToHex; OK parses the text back with
            // Util.hexToLong.
            String strTextOffset = Util.longToHex(sysConfig.getTextMemoryStartOffset(), 0);
            sectionText.setStartOffset(strTextOffset);
			
            Object selDataMemDevice =
                systemInformation.getSlaveInterface(sysConfig.getDataMemoryDevice());
            if (selDataMemDevice == null)
                selDataMemDevice = systemInformation.getSlaveInterface(selProcessor.getResetSlaveName());
            sectionData.setMemoryDevice(selDataMemDevice);
            String strDataOffset = Util.longToHex(sysConfig.getDataMemoryStartOffset(), 0);
            sectionData.setStartOffset(strDataOffset);
        }
    }
    
    // Search a combo box for a String. Returns the 1st instance found or null if no string was found.
    private Object searchComboBoxForString(JComboBox comboBox, String str) {
        Object item;
        String itemStr;
        
        // Compares each item's toString with str and returns the first match. A null str matches
        // nothing, so the result is null and callers fall back to their first item.
        for(int i = 0; i < comboBox.getItemCount(); i++) {
            item = comboBox.getItemAt(i);
            itemStr = item.toString();
            if (itemStr != null && itemStr.equals(str)) return item;
        }
        
        return null;
    }
    
    // Add source files to the list of source files
    private void addSourceFilesToList(String sourceFiles[]) {
        // Null means there are no stored files. Entries are appended after whatever the list
        // already holds, in array order.
        if (sourceFiles == null) return;
        
        for(int i = 0; i < sourceFiles.length; i++) sourceFilesListModel.addElement(sourceFiles[i]);
    }
    
    // Method used to return the action taken by the user when closing this dialog
    public DlgAction showDialog() {
        // CANCEL is preset on every call. For a modal dialog, setVisible blocks until dispose, and
        // only a successful OK changes the value before that.
        dlgActionTaken = DlgAction.CANCEL;
        setVisible(true);
        return dlgActionTaken;
    }

    // Start the JTAG cable enumeration thread
    private void startCableEnumerationThread() {
        // The flag is raised on the calling thread before the worker posts anything, so the
        // placeholder item added later cannot be recorded as selectedCable.
        cableEnumerationInProgress = true;
        Thread thread = new Thread(new CableEnumerationThread(this));
        // As a daemon thread, the worker does not keep the application running if the cable query
        // is still blocked when everything else exits.
        thread.setDaemon(true);
        thread.start();
    }

    // This class is used to check the cable strings in a separate thread
    private class CableEnumerationThread implements Runnable {
        /**
         * Component whose cursor shows the wait cursor during the query and is restored
         * afterwards; the constructor passes the dialog itself.
         */
        private Component comp;
        public void run() {
            
            // Null out the existing ones and change the mouse cursor
            final Cursor currentCursor = comp.getCursor();
            // Both UI updates are posted to the event thread with invokeLater, while the possibly
            // slow cable query between them runs on this worker thread. Posting order ensures the
            // placeholder is shown before the final list replaces it.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    cmbHostConnection.removeAllItems();
                    // A single placeholder item in a disabled combo box shows that the query is
                    // running.
                    cmbHostConnection.addItem("Querying...");
                    cmbHostConnection.setEnabled(false);
                    comp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                }
            });

            // Enumerate the cable strings
            final String strs[] = Globals.gHost.getCableStrings().getCableStrings();

            // Populate the combo box
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Clearing removes the placeholder. The cursor captured before the first
                    // update is restored here.
                    cmbHostConnection.removeAllItems();
                    for(int i=0; i<strs.length; i++) cmbHostConnection.addItem(strs[i]);
                    cmbHostConnection.setEnabled(true);
                    comp.setCursor(currentCursor);

                    // Now set the one that was used previously as the default
                    if (selectedCable == null || selectedCable.length() <= 0) {
                        // With no remembered cable, the first string starting with the fixed
                        // prefix is preferred. If none matches, the combo box keeps the item it
                        // selected when the first string was added, or nothing if the list is
                        // empty.
                        for(int i=0; i<strs.length; i++) {
                            if (strs[i].startsWith("USB-Blaster")) {
                                cmbHostConnection.setSelectedItem(strs[i]);
                                break;
                            }
                        }
                    } else cmbHostConnection.setSelectedItem(selectedCable);
                    // Cleared only after the remembered cable has been reselected, so events from
                    // refilling the list never replace selectedCable. If the remembered name is
                    // not in the new list, the non-editable combo box ignores it, and
                    // selectedCable still holds that name.
                    cableEnumerationInProgress = false;
                }
            });
        }
        
        public CableEnumerationThread(Component comp) { this.comp = comp; }
    }

    // Populate the systems list with the sample systems from the samples store
    private void populateSystemsList() {
        // <Custom System> is always item 0, followed by the samples in the order the store returns
        // them. The first addItem selects the custom entry and runs the selection handler while
        // the saved paths are still null.
        cmbSelectSystem.addItem(STR_CUSTOM_SYSTEM);

        List<SampleSystem> sampleSystems = nios2.getSamplesStore().getSampleSystems();

        SampleSystem curSystem;  
        for(Iterator iter = sampleSystems.iterator(); iter.hasNext(); ) {
            curSystem = (SampleSystem)iter.next();
            cmbSelectSystem.addItem(curSystem);
        }
    }

    // Populate the program types list
    private void populateProgramTypesList() {
        // The first addItem selects No Program and runs cmbProgramTypeItemStateChanged. That call
        // records No Program as selectedProgramType and hides the source and option panels.
        cmbProgramType.addItem(STR_NO_PROGRAM);
        cmbProgramType.addItem(STR_ASSEMBLY_PROGRAM);
        cmbProgramType.addItem(STR_C_PROGRAM);
        cmbProgramType.addItem(STR_BSP_PROGRAM);
        cmbProgramType.addItem(STR_ELF_SREC_PROGRAM);
    }

    // Populate the processors list
    private boolean extractAndLoadCPUDevices() {
        // Reads from tmpSysConfig, so it reflects the path currently typed rather than the stored
        // one. Adding the first processor selects it, which runs cmbProcessorItemStateChanged and
        // loads that processor's memories and terminals. The method always returns true.
        ArrayList<ProcessorComponent> processors = tmpSysConfig.getSystemInfo().getProcessorComponents();
        cmbProcessor.removeAllItems();
        for (ProcessorComponent component : processors)
            cmbProcessor.addItem(component);

        return true;
    }
    
    // Populate the memory devices and addresses
    private boolean extractAndLoadMemoryDevices(String processor) {
        // The .text and .data panels get separate lists, each limited to the memories the named
        // processor can address for that section.
        ArrayList<SystemComponentSlaveInterface> textSectionMemorySlaveInterfaces =
            tmpSysConfig.getSystemInfo().getAddressableTextSectionMemorySlaveInterfacesForProcessor(processor);
        ArrayList<SystemComponentSlaveInterface> dataSectionMemorySlaveInterfaces =
            tmpSysConfig.getSystemInfo().getAddressableDataSectionMemorySlaveInterfacesForProcessor(processor);
        // Clearing before setting removes devices left over from a previously selected processor
        // or system file.
        sectionText.clearMemoryDevices();
        sectionText.setMemoryDevices(textSectionMemorySlaveInterfaces);
        sectionData.clearMemoryDevices();
        sectionData.setMemoryDevices(dataSectionMemorySlaveInterfaces);

        return true;
    }
     
    // Populate the terminal devices
    private boolean extractAndLoadTerminalDevices(String processor) {
        ArrayList<TerminalComponent> terminalComponents =
            tmpSysConfig.getSystemInfo().getTerminalComponentsForProcessor(processor);
        terminalComponents.add(new TerminalComponent("<none>")); // Add the <none> choice.
        TerminalComponent defaultDevice = null;

        cmbTerminal.removeAllItems();
        for(TerminalComponent curTerminal: terminalComponents) {
            // Choose the first JTAG UART device available as the preferred one
            if (defaultDevice == null &&
                curTerminal.getName().toLowerCase().startsWith("jtag")) defaultDevice = curTerminal;
            cmbTerminal.addItem(curTerminal);
        }

        if (defaultDevice == null) cmbTerminal.setSelectedIndex(0);
        else cmbTerminal.setSelectedItem(defaultDevice);
        
        return true;
    }
    
    // Handle up and down actions for the the source files list
    private void btnUpDownActionPerformed(ActionEvent evt) {
        int moveAmount;
        Object[] selObjs;
        
        // Moves every selected entry one step as a block. getSelectedIndices returns ascending
        // indices, so the first and last elements bound the block and are checked against the list
        // ends; nothing moves if the block already touches the end it would move past.
        int selIndices[] = lstSourceFiles.getSelectedIndices();
        if (selIndices.length == 0) return;
        
        if (evt.getSource() == btnUp) {
            if (selIndices[0] == 0) return;
            moveAmount = -1;
        } else if (evt.getSource() == btnDown) {
            if (selIndices[selIndices.length-1] == sourceFilesListModel.getSize() - 1) return;
            moveAmount = 1;
        } else throw new IllegalStateException("Invalid source for selectSourceBtnUpDownActionPerformed.");
        
        // Extract the selected objects
        selObjs = new Object[selIndices.length];
        // The objects are captured before any removal, because removing an entry shifts the
        // indices after it.
        for (int i = 0; i < selIndices.length; i++) selObjs[i] = sourceFilesListModel.getElementAt(selIndices[i]);
        
        // Remove the selected items (from largest to smallest)
        for (int i = selIndices.length-1; i >= 0; i--) {
            sourceFilesListModel.removeElementAt(selIndices[i]);
            selIndices[i] += moveAmount;
        }
        
        // Reinsert them
        for (int i = 0; i < selIndices.length; i++) sourceFilesListModel.add(selIndices[i], selObjs[i]);

        // Select the indices again
        lstSourceFiles.setSelectedIndices(selIndices);
    }
    
    // Returns true if the passed-in source file object is already in the source file list
    private boolean fileAlreadyExistsInSourceFileList(File file) {
        // The canonical path is compared as an exact string with each list entry, so it matches
        // only entries stored in that same form. If the path cannot be resolved, the problem is
        // reported and true is returned, so the caller skips the file as if it were a duplicate.
        String fileName;
        try {
            fileName = file.getCanonicalPath();
        } catch (IOException e) {
               JOptionPane.showMessageDialog(this,
                    "Error resolving canonical path for file \"" +
                        file.getAbsolutePath() + "\". Cannot add file. (" + e + ")",
                    "Project Settings",
                    JOptionPane.WARNING_MESSAGE);
               return true;
       }
        for(int i = 0; i < sourceFilesListModel.getSize(); i++) {
            if (fileName.equals(sourceFilesListModel.getElementAt(i))) return true;
        }
        return false;
    }
    
    // Search the source file list for a file with a particular extension. Return index if found, -1 otherwise
    private int findExtensionInSourceFileList(String extension) {
        // Scans from the start and returns the first hit; an empty list returns -1.
        for(int i = 0; i < sourceFilesListModel.getSize(); i++) {
            String fileName = sourceFilesListModel.getElementAt(i).toString();
            // Only the text after the last dot counts, and the match ignores case. Example:
            // "lib.tar.elf" and "x.ELF" match "elf", and names without a dot are skipped.
            int lastDotIndex = fileName.lastIndexOf('.');
            if (lastDotIndex >= 0) {
                String curExtension = fileName.substring(lastDotIndex);
                if (curExtension.equalsIgnoreCase("." + extension)) return i;
            }
        }
        return -1;
    }
    
    // Returns true if memory settings required for program
    private boolean memorySettingsRequired() {
        // Only assembly and C programs carry .text and .data placement. BSP, ELF/SREC and No
        // Program keep the memory tab disabled and skip the memory checks and settings on OK.
        return selectedProgramType != null &&
            (selectedProgramType.equals(STR_ASSEMBLY_PROGRAM) || selectedProgramType.equals(STR_C_PROGRAM));
    }
    
    //---UI and UI event handling methods----------------------------------------------------------

    private void initComponents() {//GEN-BEGIN:initComponents
        // Builds every control and its layout. The listeners registered here only forward to the
        // handler methods further down, and the numbers in the layout calls are sizes and gaps.
        tabsProjectSettings = new javax.swing.JTabbedPane();
        tabSystemSettings = new javax.swing.JPanel();
        pnlSpecifySystem = new javax.swing.JPanel();
        lblSelectSystem = new javax.swing.JLabel();
        cmbSelectSystem = new javax.swing.JComboBox<>();
        lblSystemInfoFile = new javax.swing.JLabel();
        txtSystemInfoFile = new javax.swing.JTextField();
        btnSysInfoFileBrowse = new javax.swing.JButton();
        lblSOF = new javax.swing.JLabel();
        txtSOF = new javax.swing.JTextField();
        btnSOFBrowse = new javax.swing.JButton();
        btnSystemDocumentation = new javax.swing.JButton();
        lblJDI = new javax.swing.JLabel();
        txtJDI = new javax.swing.JTextField();
        btnJDIBrowse = new javax.swing.JButton();
        pnlSystemOptions = new javax.swing.JPanel();
        lblHostConnection = new javax.swing.JLabel();
        lblProcessor = new javax.swing.JLabel();
        lblTerminal = new javax.swing.JLabel();
        cmbTerminal = new javax.swing.JComboBox<>();
        cmbHostConnection = new javax.swing.JComboBox<>();
        cmbProcessor = new javax.swing.JComboBox<>();
        lblSysOptionsResetAddrTitle = new javax.swing.JLabel();
        lblSysOptionsExceptionAddrTitle = new javax.swing.JLabel();
        btnCableRefresh = new javax.swing.JButton();
        lblSysOptionsResetAddr = new javax.swing.JLabel();
        lblSysOptionsExceptionAddr = new javax.swing.JLabel();
        tabProgramSettings = new javax.swing.JPanel();
        pnlSourceFiles = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        lstSourceFiles = new javax.swing.JList<>();
        btnAdd = new javax.swing.JButton();
        btnRemove = new javax.swing.JButton();
        btnDown = new javax.swing.JButton();
        btnUp = new javax.swing.JButton();
        lblSourceFilesTitleMsg = new javax.swing.JLabel();
        lblProgramType = new javax.swing.JLabel();
        cmbProgramType = new javax.swing.JComboBox<>();
        pnlProgramOptions = new javax.swing.JPanel();
        lblCompilerFlags = new javax.swing.JLabel();
        txtCompilerFlags = new javax.swing.JTextField();
        lblLinkerFlags = new javax.swing.JLabel();
        txtLinkerFlags = new javax.swing.JTextField();
        chkUseSmallCLib = new javax.swing.JCheckBox();
        chkEmulateUnimpInst = new javax.swing.JCheckBox();
        lblStartSymbol = new javax.swing.JLabel();
        txtStartSymbol = new javax.swing.JTextField();
        lblBSPTcl = new javax.swing.JLabel();
        txtBSPTcl = new javax.swing.JTextField();
        btnBSPTclBrowse = new javax.swing.JButton();
        tabMemorySettings = new javax.swing.JPanel();
        pnlMemoryOptions = new javax.swing.JPanel();
        sectionText = new monitor.architecture.nios2.ui.SectionConfigPnl();
        sectionData = new monitor.architecture.nios2.ui.SectionConfigPnl();
        paneSystemParametersSystemMemoryOptionsDesc = new javax.swing.JScrollPane();
        pnlMemoryOptionsDesc = new javax.swing.JTextPane();
        pnlResetExceptionVectors = new javax.swing.JPanel();
        lblMemSettingsResetAddrTitle = new javax.swing.JLabel();
        lblMemSettingsExceptionAddrTitle = new javax.swing.JLabel();
        lblMemSettingsResetAddr = new javax.swing.JLabel();
        lblMemSettingsExceptionAddr = new javax.swing.JLabel();
        btnCancel = new javax.swing.JButton();
        btnOK = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Project Settings");

        pnlSpecifySystem.setBorder(javax.swing.BorderFactory.createTitledBorder("Specify a system"));
        lblSelectSystem.setText("Select a system:");

        // The system combo reports both the deselection of the old item and the selection of the
        // new one. The handler reads the current selection, so both calls produce the same result.
        cmbSelectSystem.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cmbSelectSystemItemStateChanged(evt);
            }
        });

        lblSystemInfoFile.setText("System information file:");

        btnSysInfoFileBrowse.setText("Browse...");
        // Browse buttons only change the text of their field. Validation happens in the document
        // listener that the text change fires.
        btnSysInfoFileBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSysInfoFileBrowseActionPerformed(evt);
            }
        });

        lblSOF.setText("Quartus II programming (SOF) file (optional):");

        btnSOFBrowse.setText("Browse...");
        btnSOFBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSOFBrowseActionPerformed(evt);
            }
        });

        btnSystemDocumentation.setText("Documentation");
        // Enabled only for a sample system whose document exists; the click asks nios2 to open
        // that document.
        btnSystemDocumentation.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnSystemDocumentationActionPerformed(evt);
            }
        });

        lblJDI.setText("Quartus II JTAG debugging information (JDI) file (optional):");

        btnJDIBrowse.setText("Browse...");
        btnJDIBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnJDIBrowseActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout pnlSpecifySystemLayout = new javax.swing.GroupLayout(pnlSpecifySystem);
        pnlSpecifySystem.setLayout(pnlSpecifySystemLayout);
        pnlSpecifySystemLayout.setHorizontalGroup(
            pnlSpecifySystemLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSpecifySystemLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlSpecifySystemLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(pnlSpecifySystemLayout.createSequentialGroup()
                        .addComponent(lblSelectSystem)
                        .addGap(401, 401, 401))
                    .addGroup(pnlSpecifySystemLayout.createSequentialGroup()
                        .addGroup(pnlSpecifySystemLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblSystemInfoFile)
                            .addComponent(lblSOF)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlSpecifySystemLayout.createSequentialGroup()
                                .addComponent(cmbSelectSystem, 0, 416, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnSystemDocumentation))
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlSpecifySystemLayout.createSequentialGroup()
                                .addGroup(pnlSpecifySystemLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addComponent(txtSOF, javax.swing.GroupLayout.DEFAULT_SIZE, 442, Short.MAX_VALUE)
                                    .addComponent(txtSystemInfoFile, javax.swing.GroupLayout.DEFAULT_SIZE, 442, Short.MAX_VALUE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(pnlSpecifySystemLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(btnSysInfoFileBrowse, javax.swing.GroupLayout.Alignment.TRAILING)
                                    .addComponent(btnSOFBrowse, javax.swing.GroupLayout.Alignment.TRAILING)))
                            .addComponent(lblJDI)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlSpecifySystemLayout.createSequentialGroup()
                                .addComponent(txtJDI, javax.swing.GroupLayout.DEFAULT_SIZE, 442, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnJDIBrowse)))
                        .addContainerGap())))
        );
        pnlSpecifySystemLayout.setVerticalGroup(
            pnlSpecifySystemLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSpecifySystemLayout.createSequentialGroup()
                .addComponent(lblSelectSystem)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSpecifySystemLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cmbSelectSystem, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSystemDocumentation))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblSystemInfoFile)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSpecifySystemLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtSystemInfoFile, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSysInfoFileBrowse))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblSOF)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSpecifySystemLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnSOFBrowse)
                    .addComponent(txtSOF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(lblJDI)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSpecifySystemLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(btnJDIBrowse)
                    .addComponent(txtJDI, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        pnlSystemOptions.setBorder(javax.swing.BorderFactory.createTitledBorder("System options"));
        lblHostConnection.setText("Host connection:");

        lblProcessor.setText("Processor:");

        lblTerminal.setText("Terminal device:");

        // Events from this combo box are ignored while cableEnumerationInProgress is set.
        cmbHostConnection.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cmbHostConnectionItemStateChanged(evt);
            }
        });

        // Every processor change reloads the memory and terminal lists and the vector address
        // labels.
        cmbProcessor.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cmbProcessorItemStateChanged(evt);
            }
        });

        lblSysOptionsResetAddrTitle.setText("Reset vector address:");

        lblSysOptionsExceptionAddrTitle.setText("Exception vector address:");

        btnCableRefresh.setText("Refresh");
        // Refresh drops the host's cached cable strings and reruns the enumeration worker.
        btnCableRefresh.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCableRefreshActionPerformed(evt);
            }
        });

        // Placeholder values, shown until cmbProcessorItemStateChanged writes the selected
        // processor's addresses with a 0x prefix.
        lblSysOptionsResetAddr.setText("0x0");

        lblSysOptionsExceptionAddr.setText("0x20");

        javax.swing.GroupLayout pnlSystemOptionsLayout = new javax.swing.GroupLayout(pnlSystemOptions);
        pnlSystemOptions.setLayout(pnlSystemOptionsLayout);
        pnlSystemOptionsLayout.setHorizontalGroup(
            pnlSystemOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSystemOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlSystemOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblTerminal)
                    .addComponent(lblHostConnection)
                    .addComponent(lblProcessor))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSystemOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(cmbTerminal, 0, 450, Short.MAX_VALUE)
                    .addComponent(cmbProcessor, 0, 450, Short.MAX_VALUE)
                    .addGroup(pnlSystemOptionsLayout.createSequentialGroup()
                        .addGroup(pnlSystemOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblSysOptionsExceptionAddrTitle)
                            .addComponent(lblSysOptionsResetAddrTitle, javax.swing.GroupLayout.PREFERRED_SIZE, 136, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pnlSystemOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblSysOptionsExceptionAddr)
                            .addComponent(lblSysOptionsResetAddr))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 284, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlSystemOptionsLayout.createSequentialGroup()
                        .addComponent(cmbHostConnection, 0, 373, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCableRefresh)))
                .addContainerGap())
        );
        pnlSystemOptionsLayout.setVerticalGroup(
            pnlSystemOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSystemOptionsLayout.createSequentialGroup()
                .addGroup(pnlSystemOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblHostConnection)
                    .addComponent(cmbHostConnection, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnCableRefresh))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSystemOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblProcessor)
                    .addComponent(cmbProcessor, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSystemOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSysOptionsResetAddrTitle)
                    .addComponent(lblSysOptionsResetAddr))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSystemOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSysOptionsExceptionAddrTitle)
                    .addComponent(lblSysOptionsExceptionAddr))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSystemOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblTerminal)
                    .addComponent(cmbTerminal, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout tabSystemSettingsLayout = new javax.swing.GroupLayout(tabSystemSettings);
        tabSystemSettings.setLayout(tabSystemSettingsLayout);
        tabSystemSettingsLayout.setHorizontalGroup(
            tabSystemSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tabSystemSettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tabSystemSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pnlSpecifySystem, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlSystemOptions, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        tabSystemSettingsLayout.setVerticalGroup(
            tabSystemSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tabSystemSettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlSpecifySystem, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSystemOptions, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(74, Short.MAX_VALUE))
        );

        // Added first, so this tab is index TAB_SYSTEM_SETTINGS_INDEX.
        tabsProjectSettings.addTab("System Settings", tabSystemSettings);

        pnlSourceFiles.setBorder(javax.swing.BorderFactory.createTitledBorder("Source files"));
        jScrollPane1.setViewportView(lstSourceFiles);

        btnAdd.setText("Add...");
        // Add, Remove, Up and Down edit sourceFilesListModel directly; lstSourceFiles shows that
        // model, installed by the constructor.
        btnAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAddActionPerformed(evt);
            }
        });

        btnRemove.setText("Remove");
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnRemoveActionPerformed(evt);
            }
        });

        btnDown.setText("Down");
        btnDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnDownActionPerformed(evt);
            }
        });

        btnUp.setText("Up");
        btnUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnUpActionPerformed(evt);
            }
        });

        // Replaced for each program type by cmbProgramTypeItemStateChanged.
        lblSourceFilesTitleMsg.setText("First source file is used to determine the name of the binary program file.");

        javax.swing.GroupLayout pnlSourceFilesLayout = new javax.swing.GroupLayout(pnlSourceFiles);
        pnlSourceFiles.setLayout(pnlSourceFilesLayout);
        pnlSourceFilesLayout.setHorizontalGroup(
            pnlSourceFilesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSourceFilesLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlSourceFilesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(pnlSourceFilesLayout.createSequentialGroup()
                        .addComponent(lblSourceFilesTitleMsg)
                        .addGap(187, 187, 187))
                    .addGroup(pnlSourceFilesLayout.createSequentialGroup()
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 460, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pnlSourceFilesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(pnlSourceFilesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                .addComponent(btnRemove)
                                .addComponent(btnDown)
                                .addComponent(btnUp))
                            .addComponent(btnAdd))
                        .addContainerGap())))
        );

        // linkSize gives the four list buttons one common width.
        pnlSourceFilesLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {btnAdd, btnDown, btnRemove, btnUp});

        pnlSourceFilesLayout.setVerticalGroup(
            pnlSourceFilesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSourceFilesLayout.createSequentialGroup()
                .addComponent(lblSourceFilesTitleMsg)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSourceFilesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 157, Short.MAX_VALUE)
                    .addGroup(pnlSourceFilesLayout.createSequentialGroup()
                        .addComponent(btnAdd)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnRemove)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 53, Short.MAX_VALUE)
                        .addComponent(btnUp)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnDown)))
                .addContainerGap())
        );

        lblProgramType.setText("Program type:");

        // A program-type change may clear the source list after a confirmation, and it changes
        // which option rows are visible.
        cmbProgramType.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                cmbProgramTypeItemStateChanged(evt);
            }
        });

        pnlProgramOptions.setBorder(javax.swing.BorderFactory.createTitledBorder("Program options"));
        lblCompilerFlags.setText("Additional compiler flags:");
        lblCompilerFlags.setBorder(javax.swing.BorderFactory.createEmptyBorder(7, 0, 0, 0));
        // Default flags. cmbProgramTypeItemStateChanged writes the same string back when a type
        // change clears the options, so the two must be kept in step.
        txtCompilerFlags.setText("-g -O1 -ffunction-sections -fverbose-asm -fno-inline");

        lblLinkerFlags.setText("Additional linker flags:");

        chkUseSmallCLib.setText("Use small C library");

        // Checked by default, matching the value restored when a type change clears the options.
        chkEmulateUnimpInst.setSelected(true);
        chkEmulateUnimpInst.setText("Emulate unimplemented instructions");

        lblStartSymbol.setText("Start symbol:");

        // Default start symbol, also restored on a type change. It satisfies the start-symbol
        // pattern, so it is shown in black.
        txtStartSymbol.setText("_start");

        lblBSPTcl.setText("BSP settings Tcl script (optional):");

        btnBSPTclBrowse.setText("Browse...");
        btnBSPTclBrowse.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnBSPTclBrowseActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout pnlProgramOptionsLayout = new javax.swing.GroupLayout(pnlProgramOptions);
        pnlProgramOptions.setLayout(pnlProgramOptionsLayout);
        pnlProgramOptionsLayout.setHorizontalGroup(
            pnlProgramOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                        .addComponent(chkUseSmallCLib)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 146, Short.MAX_VALUE)
                        .addComponent(chkEmulateUnimpInst)
                        .addGap(71, 71, 71))
                    .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                        .addGroup(pnlProgramOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lblLinkerFlags)
                            .addComponent(lblCompilerFlags))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pnlProgramOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(txtCompilerFlags, javax.swing.GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
                            .addComponent(txtLinkerFlags, javax.swing.GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)))
                    .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                        .addComponent(lblStartSymbol)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtStartSymbol, javax.swing.GroupLayout.DEFAULT_SIZE, 459, Short.MAX_VALUE))
                    .addComponent(lblBSPTcl)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlProgramOptionsLayout.createSequentialGroup()
                        .addComponent(txtBSPTcl, javax.swing.GroupLayout.DEFAULT_SIZE, 442, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnBSPTclBrowse)))
                .addContainerGap())
        );
        pnlProgramOptionsLayout.setVerticalGroup(
            pnlProgramOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblStartSymbol)
                    .addComponent(txtStartSymbol, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblCompilerFlags)
                    .addComponent(txtCompilerFlags, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblLinkerFlags)
                    .addComponent(txtLinkerFlags, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(chkUseSmallCLib)
                    .addComponent(chkEmulateUnimpInst))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblBSPTcl)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(txtBSPTcl, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnBSPTclBrowse))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout tabProgramSettingsLayout = new javax.swing.GroupLayout(tabProgramSettings);
        tabProgramSettings.setLayout(tabProgramSettingsLayout);
        tabProgramSettingsLayout.setHorizontalGroup(
            tabProgramSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, tabProgramSettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tabProgramSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(pnlProgramOptions, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlSourceFiles, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, tabProgramSettingsLayout.createSequentialGroup()
                        .addComponent(lblProgramType)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmbProgramType, 0, 490, Short.MAX_VALUE)))
                .addContainerGap())
        );
        tabProgramSettingsLayout.setVerticalGroup(
            tabProgramSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tabProgramSettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tabProgramSettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblProgramType)
                    .addComponent(cmbProgramType, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSourceFiles, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlProgramOptions, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(30, Short.MAX_VALUE))
        );

        // Added second, so this tab is index TAB_PROGRAM_SETTINGS_INDEX.
        tabsProjectSettings.addTab("Program Settings", tabProgramSettings);

        pnlMemoryOptions.setBorder(javax.swing.BorderFactory.createTitledBorder("Memory options"));
        paneSystemParametersSystemMemoryOptionsDesc.setBorder(null);
        paneSystemParametersSystemMemoryOptionsDesc.setViewportBorder(javax.swing.BorderFactory.createEtchedBorder());
        // The description pane uses the panel background and is read-only and not focusable, so it
        // reads like a label.
        pnlMemoryOptionsDesc.setBackground(javax.swing.UIManager.getDefaults().getColor("Panel.background"));
        pnlMemoryOptionsDesc.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));
        pnlMemoryOptionsDesc.setEditable(false);
        pnlMemoryOptionsDesc.setText("Here you can specify the starting addresses of sections identified by .text and .data assembler directives. These addresses can be in the same or in different memories (on-chip, SDRAM, ...). They can be used to ensure that the .text and .data sections do not overlap with other sections, such as .reset and .exceptions. If .text and .data are specified to have the same address, the .data section will be placed right after the .text section by the linker.");
        pnlMemoryOptionsDesc.setFocusable(false);
        pnlMemoryOptionsDesc.setOpaque(false);
        paneSystemParametersSystemMemoryOptionsDesc.setViewportView(pnlMemoryOptionsDesc);

        javax.swing.GroupLayout pnlMemoryOptionsLayout = new javax.swing.GroupLayout(pnlMemoryOptions);
        pnlMemoryOptions.setLayout(pnlMemoryOptionsLayout);
        pnlMemoryOptionsLayout.setHorizontalGroup(
            pnlMemoryOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlMemoryOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlMemoryOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(paneSystemParametersSystemMemoryOptionsDesc, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(sectionText, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(sectionData, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlMemoryOptionsLayout.setVerticalGroup(
            pnlMemoryOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlMemoryOptionsLayout.createSequentialGroup()
                .addComponent(paneSystemParametersSystemMemoryOptionsDesc, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sectionText, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sectionData, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlResetExceptionVectors.setBorder(javax.swing.BorderFactory.createTitledBorder("Processor's reset and exception vectors (read-only)"));
        lblMemSettingsResetAddrTitle.setText("Reset vector address (hex):");

        lblMemSettingsExceptionAddrTitle.setText("Exception vector address (hex):");

        // Placeholders without a 0x prefix, since the titles already say hex. They are replaced
        // together with the system tab labels when a processor is selected.
        lblMemSettingsResetAddr.setText("0");

        lblMemSettingsExceptionAddr.setText("20");

        javax.swing.GroupLayout pnlResetExceptionVectorsLayout = new javax.swing.GroupLayout(pnlResetExceptionVectors);
        pnlResetExceptionVectors.setLayout(pnlResetExceptionVectorsLayout);
        pnlResetExceptionVectorsLayout.setHorizontalGroup(
            pnlResetExceptionVectorsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlResetExceptionVectorsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlResetExceptionVectorsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblMemSettingsExceptionAddrTitle)
                    .addComponent(lblMemSettingsResetAddrTitle, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlResetExceptionVectorsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(lblMemSettingsResetAddr)
                    .addComponent(lblMemSettingsExceptionAddr))
                .addGap(374, 374, 374))
        );
        pnlResetExceptionVectorsLayout.setVerticalGroup(
            pnlResetExceptionVectorsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlResetExceptionVectorsLayout.createSequentialGroup()
                .addGroup(pnlResetExceptionVectorsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblMemSettingsResetAddrTitle)
                    .addComponent(lblMemSettingsResetAddr))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlResetExceptionVectorsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblMemSettingsExceptionAddrTitle)
                    .addComponent(lblMemSettingsExceptionAddr))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout tabMemorySettingsLayout = new javax.swing.GroupLayout(tabMemorySettings);
        tabMemorySettings.setLayout(tabMemorySettingsLayout);
        tabMemorySettingsLayout.setHorizontalGroup(
            tabMemorySettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tabMemorySettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tabMemorySettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(pnlResetExceptionVectors, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlMemoryOptions, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        tabMemorySettingsLayout.setVerticalGroup(
            tabMemorySettingsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tabMemorySettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlResetExceptionVectors, javax.swing.GroupLayout.PREFERRED_SIZE, 68, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlMemoryOptions, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(91, Short.MAX_VALUE))
        );

        // Added third, so this tab is index TAB_MEMORY_SETTINGS_INDEX.
        tabsProjectSettings.addTab("Memory Settings", tabMemorySettings);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });

        btnOK.setText("OK");
        btnOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnOKActionPerformed(evt);
            }
        });

        // OK and Cancel sit at the bottom right, with one linked width, below the tabbed pane.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnOK)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCancel)
                .addGap(7, 7, 7))
            .addComponent(tabsProjectSettings)
        );

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {btnCancel, btnOK});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(tabsProjectSettings)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(btnCancel)
                    .addComponent(btnOK))
                .addContainerGap())
        );

        // pack fixes the size that the constructor then centers and uses as the minimum size.
        pack();
    }//GEN-END:initComponents
    
    // This event is fired if the system info text field is change by the user
    private void txtSystemInfoFileChangedEvent() {
        // Rebuilds the SystemInfo from both paths on every edit of the system file field, and on
        // each JDI change that names an existing file. The && chain stops at the first failure: a
        // missing SystemInfo, no processor selected, or a failed memory or terminal load all mark
        // the file invalid.
        SystemInfo sysInfo = SystemInfo.createNewSystemInfo(txtSystemInfoFile.getText(), txtJDI.getText());
        tmpSysConfig.setSystemInfo(sysInfo);
        boolean success = tmpSysConfig.getSystemInfo() != null && extractAndLoadCPUDevices();
        
        if(success) {
            // Normally already set, because adding the first processor in extractAndLoadCPUDevices
            // selects it. An empty processor list leaves it null, which counts as failure.
            // Otherwise the memory and terminal lists are loaded again for that processor.
            ProcessorComponent selCPUDev = (ProcessorComponent)cmbProcessor.getSelectedItem();
            if (selCPUDev == null) success = false;
            else success &= extractAndLoadMemoryDevices(selCPUDev.getName())
                         && extractAndLoadTerminalDevices(selCPUDev.getName());
        }
        
        // Failure empties every list built from the system file, blanks the four address labels,
        // and disables the program and memory tabs. Only the system tab stays usable until a valid
        // file is given.
        if (!success) {
            systemInfoFileValid = false;
            
            // Clear all combo boxes and disable cmbProcessor, cmbTerminal,
            //    sectionText and sectionData
            txtSystemInfoFile.setForeground(Color.RED);
            // Emptying cmbProcessor fires a selection change with no selected item, which the
            // processor handler ignores.
            cmbProcessor.removeAllItems();
            cmbProcessor.setEnabled(false);
            cmbTerminal.removeAllItems();
            cmbTerminal.setEnabled(false);
            sectionText.clearMemoryDevices();
            sectionData.clearMemoryDevices();
            lblSysOptionsResetAddr.setText("");
            lblSysOptionsExceptionAddr.setText("");
            lblMemSettingsResetAddr.setText("");
            lblMemSettingsExceptionAddr.setText("");
            tabsProjectSettings.setEnabledAt(TAB_PROGRAM_SETTINGS_INDEX, false);
            tabsProjectSettings.setEnabledAt(TAB_MEMORY_SETTINGS_INDEX, false);
        } else {
            // Success re-enables the controls. The memory tab is enabled here only for assembly or
            // C programs, the same rule as memorySettingsRequired.
            systemInfoFileValid = true;
            
            txtSystemInfoFile.setForeground(Color.BLACK);
            cmbProcessor.setEnabled(true);
            cmbTerminal.setEnabled(true);
            sectionText.setEnabled(true);
            sectionData.setEnabled(true);
            tabsProjectSettings.setEnabledAt(TAB_PROGRAM_SETTINGS_INDEX, true);
            if (selectedProgramType != null &&
                (selectedProgramType.equals(STR_ASSEMBLY_PROGRAM) ||
                 selectedProgramType.equals(STR_C_PROGRAM)))
                tabsProjectSettings.setEnabledAt(TAB_MEMORY_SETTINGS_INDEX, true);
        }
    }
    
    // This event is fire when the SOF Text box is changed. The SOF file is not mandatory but it must exist, if specified.
    private void txtSOFChangedEvent() {
        String sofFileName = txtSOF.getText();
        // A blank field means no SOF and is accepted. A non-blank path turns red unless it names
        // an existing file.
        if (sofFileName != null && sofFileName.trim().length() > 0) {
            if (Util.isFile(sofFileName)) txtSOF.setForeground(Color.BLACK);
            else txtSOF.setForeground(Color.RED);
        }
        // if sof.length() == 0, then not specifying a sof is OK.
    }
    
    // This even is fired when the JDI Text box is changed. The JDI file is not mandatory. It
	//   used if multiple JTAG devices are in the chain.
    private void txtJDIChangedEvent() {
        String jdiFileName = txtJDI.getText();
        // A JDI path that names an existing file forces the system information to be rebuilt,
        // because createNewSystemInfo takes the JDI path as its second argument.
        if (jdiFileName != null && jdiFileName.trim().length() > 0) {
            if (Util.isFile(jdiFileName)) {
                txtJDI.setForeground(Color.BLACK);
                txtSystemInfoFileChangedEvent();	// If jdi file changes the fields need to be refreshed again.
            } else txtJDI.setForeground(Color.RED);
        }
        // if jdi.length() == 0, then not specifying a jdi is OK.
    }
    
    // This event is fired when the BSP Tcl Text box is changed. The Tcl file is not mandatory
    private void txtBSPTclChangedEvent() {
        String tclFileName = txtBSPTcl.getText();
        // Same rule as the SOF field: blank is accepted, and a non-blank path must name an
        // existing file.
        if (tclFileName != null && tclFileName.trim().length() > 0) {
            if (Util.isFile(tclFileName)) txtBSPTcl.setForeground(Color.BLACK);
            else txtBSPTcl.setForeground(Color.RED);
        }
        // if tcl.length() == 0, then not specifying a tcl is OK.
    }

    // This event is fired when the start symbol txt box is changed
    private void txtStartSymbolChangedEvent() {
        // The pattern requires a letter or underscore followed by letters, digits or underscores.
        // "_start" and "main2" pass; "2main", "my-start" and an empty field turn red.
        // btnOKActionPerformed enforces the same pattern for assembly programs.
        if (txtStartSymbol.getText().matches("^[a-zA-Z_][a-zA-Z0-9_]*$"))
            txtStartSymbol.setForeground(Color.BLACK);
        else txtStartSymbol.setForeground(Color.RED);
    }
	
    // This event is fired when the .text section memory device or start offset is changed
    private void txtTextStartOffsetChanged() {
        // Skipped while the memory tab is disabled, which covers an invalid system file and
        // program types without memory settings.
        if (! tabsProjectSettings.isEnabledAt(TAB_MEMORY_SETTINGS_INDEX)) return;
        
        SystemComponentSlaveInterface textMemoryDevice =
            (SystemComponentSlaveInterface)sectionText.getMemoryDevice();
        // With no device selected, the color is left as it was. Otherwise it is reset to black,
        // then set to red when parsing fails or the offset is not below the device size: for a
        // device of 0x1000 bytes, an offset reading 0x1000 is red and 0xFFC stays black.
        if (textMemoryDevice != null) {
            sectionText.setOffsetTextColor(Color.BLACK);
            try {
                long startOffset = Util.hexToLong(sectionText.getStartOffset());
                if (startOffset >= textMemoryDevice.getMemorySize())
                    sectionText.setOffsetTextColor(Color.RED);
            } catch(NumberFormatException e) {
                sectionText.setOffsetTextColor(Color.RED);
                return;
            }
        }
    }

    // This event is fired when the .data section memory device or start offset is changed
    private void txtDataStartOffsetChanged() {
        // Same check as txtTextStartOffsetChanged, for the .data panel and its own device.
        if (! tabsProjectSettings.isEnabledAt(TAB_MEMORY_SETTINGS_INDEX)) return;
        
        SystemComponentSlaveInterface dataMemoryDevice =
            (SystemComponentSlaveInterface)sectionData.getMemoryDevice();
        if (dataMemoryDevice != null) {
            sectionData.setOffsetTextColor(Color.BLACK);
            try {
                long startOffset = Util.hexToLong(sectionData.getStartOffset());
                if (startOffset >= dataMemoryDevice.getMemorySize())
                    sectionData.setOffsetTextColor(Color.RED);
            } catch(NumberFormatException e) {
                sectionData.setOffsetTextColor(Color.RED);
                return;
            }
                
        }
    }    



    private void btnCancelActionPerformed(java.awt.event.ActionEvent Event) {//GEN-FIRST:event_btnCancelActionPerformed
        // Disposing without touching dlgActionTaken leaves the CANCEL value preset by showDialog.
        dispose();
    }//GEN-LAST:event_btnCancelActionPerformed

    private void cmbHostConnectionItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_cmbHostConnectionItemStateChanged
        // Selections made while enumeration refills the list are ignored, so only a user's choice
        // replaces selectedCable.
        if (!cableEnumerationInProgress) {
            Object selCableObject = cmbHostConnection.getSelectedItem();
            if (selCableObject != null) selectedCable = (String)selCableObject;
        }
    }//GEN-LAST:event_cmbHostConnectionItemStateChanged

    private void btnCableRefreshActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCableRefreshActionPerformed
        // Drops the host's cached cable strings before the worker asks for them again.
        Globals.gHost.getCableStrings().clearCache();
        startCableEnumerationThread();
    }//GEN-LAST:event_btnCableRefreshActionPerformed

    private void cmbSelectSystemItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_cmbSelectSystemItemStateChanged
        // Reads the current selection rather than the event, so the deselect and select events for
        // one change both apply the same result.
        Object selectedSystemObject = cmbSelectSystem.getSelectedItem();

        if (selectedSystemObject != null) {
            if (selectedSystemObject instanceof String) {
                String selSystemStr = (String)selectedSystemObject;
                if (selSystemStr.equals(STR_CUSTOM_SYSTEM)) {
                    // Returning to the custom system restores the paths saved by
                    // loadSettingsOnInit and makes the fields and Browse buttons editable again.
                    // The documentation button applies only to samples.
                    txtJDI.setText(tmpJDI);
                    txtJDI.setEditable(true);
                    btnJDIBrowse.setEnabled(true);
                    txtSystemInfoFile.setText(tmpSystemInfoFile);
                    txtSystemInfoFile.setEditable(true);
                    btnSysInfoFileBrowse.setEnabled(true);
                    txtSOF.setText(tmpSOF);
                    txtSOF.setEditable(true);
                    btnSOFBrowse.setEnabled(true);
                    btnSystemDocumentation.setEnabled(false);
                } else return;
            } else if (selectedSystemObject instanceof SampleSystem) {
                // A sample fixes all three paths to its own files and locks the fields. Setting
                // them fires the document listeners, which rebuild and validate the system
                // information.
                SampleSystem selSampleSys = (SampleSystem)selectedSystemObject;
                txtJDI.setText(selSampleSys.jdiFileName);
                txtJDI.setEditable(false);
                btnJDIBrowse.setEnabled(false);
                txtSystemInfoFile.setText(selSampleSys.ptfFileName);
                txtSystemInfoFile.setEditable(false);
                btnSysInfoFileBrowse.setEnabled(false);
                txtSOF.setText(selSampleSys.sofFileName);
                txtSOF.setEditable(false);
                btnSOFBrowse.setEnabled(false);
                // The button is enabled only when the sample names a document that exists as a
                // file. This is what lets btnSystemDocumentationActionPerformed cast the selection
                // to SampleSystem.
                if (selSampleSys.docFileName != null && Util.isFile(selSampleSys.docFileName))
                    btnSystemDocumentation.setEnabled(true);
                else btnSystemDocumentation.setEnabled(false);
            } else return;
        }
    }//GEN-LAST:event_cmbSelectSystemItemStateChanged

    private void cmbProcessorItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_cmbProcessorItemStateChanged
        // A null selection occurs while the combo box is being emptied; nothing is updated then.
        Object selCPU = cmbProcessor.getSelectedItem();
        if (selCPU != null) {
            ProcessorComponent cpuDeviceObject = (ProcessorComponent)selCPU;
            String selCPUStr = cpuDeviceObject.getName();
            // extractAndLoadMemoryDevices always returns true, so the processor's reset slave
            // always becomes the default device of both section panels.
            if (extractAndLoadMemoryDevices(selCPUStr)) {
				sectionText.setDefaultMemoryDevice(cpuDeviceObject.getResetSlaveName());
				sectionData.setDefaultMemoryDevice(cpuDeviceObject.getResetSlaveName());
			}
            extractAndLoadTerminalDevices(selCPUStr);

            // Each address is the processor's base address plus its offset. A reset address of
            // 0x1000 with offset 0x20 shows as 0x1020 here and as 1020 on the memory tab, whose
            // title already says hex.
            lblSysOptionsResetAddr.setText("0x" + Util.longToHex(cpuDeviceObject.getResetAddress()
                                                                 + cpuDeviceObject.getResetOffset(), 0));
            lblSysOptionsExceptionAddr.setText("0x" + Util.longToHex(cpuDeviceObject.getExceptionAddress()
                                                                     + cpuDeviceObject.getExceptionOffset(), 0));
            lblMemSettingsResetAddr.setText(Util.longToHex(cpuDeviceObject.getResetAddress()
                                                           + cpuDeviceObject.getResetOffset(), 0));
            lblMemSettingsExceptionAddr.setText(Util.longToHex(cpuDeviceObject.getExceptionAddress()
                                                               + cpuDeviceObject.getExceptionOffset(), 0));
        }
    }//GEN-LAST:event_cmbProcessorItemStateChanged

    private void btnSysInfoFileBrowseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSysInfoFileBrowseActionPerformed
        // Resets the shared chooser's filters and selects the system-file filter, while the
        // all-files filter stays available.
        fileChooser.resetChoosableFileFilters();
		fileChooser.setFileFilter(systemInfoFileExtensionFilter);
        fileChooser.setDialogTitle("Select system description (PTF, Qsys, SOPCInfo) file");
        fileChooser.setMultiSelectionEnabled(false);

        String currentSelSysInfo = txtSystemInfoFile.getText();
        // Starts in the folder of the current file when it exists, using the text up to the last
        // separator. Otherwise it starts in the project directory, and failing that, wherever the
        // chooser was last.
        if (currentSelSysInfo != null && Util.isFile(currentSelSysInfo))
            fileChooser.setCurrentDirectory(new File(currentSelSysInfo.substring
                                                     (0, currentSelSysInfo.lastIndexOf(File.separatorChar))));
        else if (projectDirectory != null && projectDirectory.length() > 0)
            fileChooser.setCurrentDirectory(new File(projectDirectory));
        // An empty file clears any name left selected by a previous use of the shared chooser.
        fileChooser.setSelectedFile(new File(""));

        // Only APPROVE changes the field; cancel and error leave it as it was.
        switch(fileChooser.showOpenDialog(this)) {
            case JFileChooser.APPROVE_OPTION:
                try {
                    File selectedFile = fileChooser.getSelectedFile();
                    // The canonical path is passed through Util.processFileChooserFilename before
                    // it is shown. Any failure reports the error and leaves the field unchanged.
                    if (selectedFile != null)
                        txtSystemInfoFile.setText(Util.processFileChooserFilename
                                                  (selectedFile.getCanonicalPath(),
                                                   fileChooser));
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this,
                                                  "Error retrieving file path. (" + e + ")",
                                                  "Project Settings",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Moving the caret to the end keeps the end of a long path, where the file name
                // is, in view.
                txtSystemInfoFile.setCaretPosition(txtSystemInfoFile.getText().length());
                break;
            case JFileChooser.CANCEL_OPTION:
            case JFileChooser.ERROR_OPTION:
            default:
                break;
        }
    }//GEN-LAST:event_btnSysInfoFileBrowseActionPerformed

    private void btnSOFBrowseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSOFBrowseActionPerformed
        String selFileName;

        fileChooser.resetChoosableFileFilters();
        fileChooser.setFileFilter(sofExtensionFilter);
        fileChooser.setDialogTitle("Select Quartus II programming (SOF) file");
        fileChooser.setMultiSelectionEnabled(false);

        // The start folder comes from the SOF path if that file exists, else from the system file
        // path. The assignments inside the condition leave selFileName holding whichever path
        // passed.
        if (((selFileName = txtSOF.getText()) != null && Util.isFile(selFileName)) ||
            (((selFileName = txtSystemInfoFile.getText()) != null && Util.isFile(selFileName))))
            fileChooser.setCurrentDirectory(new File(selFileName.substring
                                                     (0, selFileName.lastIndexOf(File.separatorChar))));
        else if (projectDirectory != null && projectDirectory.length() > 0)
            fileChooser.setCurrentDirectory(new File(projectDirectory));
        fileChooser.setSelectedFile(new File(""));

        switch(fileChooser.showOpenDialog(this)) {
            case JFileChooser.APPROVE_OPTION:
                try {
                    File selectedFile = fileChooser.getSelectedFile();
                    if (selectedFile != null)
                        txtSOF.setText(Util.processFileChooserFilename
                                       (selectedFile.getCanonicalPath(),
                                        fileChooser));
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this,
                                                  "Error retrieving file path. (" + e + ")",
                                                  "Project Settings",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
                txtSOF.setCaretPosition(txtSOF.getText().length());
                break;
            case JFileChooser.CANCEL_OPTION:
            case JFileChooser.ERROR_OPTION:
            default:
                break;
        }
    }//GEN-LAST:event_btnSOFBrowseActionPerformed

    private void cmbProgramTypeItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_cmbProgramTypeItemStateChanged
        // The first event, fired when populateProgramTypesList adds No Program, seeds
        // selectedProgramType so that later comparisons always have a previous type.
        if (selectedProgramType == null) selectedProgramType = (String)cmbProgramType.getSelectedItem();
        
        // Only SELECTED events act; the DESELECTED event for the old item is ignored.
        if (evt.getStateChange() == ItemEvent.SELECTED &&
                cmbProgramType.getSelectedItem() != null && sourceFilesListModel != null) {
            String newProgTypeSelection = (String)cmbProgramType.getSelectedItem();

            // A prompt appears only when files are listed and the type really changes. With an
            // empty list, or the same type selected again, the switch is silent and the options
            // keep their values.
            if (! sourceFilesListModel.isEmpty() && ! newProgTypeSelection.equals(selectedProgramType)) {
				int response = JOptionPane.showConfirmDialog(this,
					"Changing the program type will clear any currently-selected source files and program options. Proceed?",
					"Project Settings",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);

				if (response != JOptionPane.YES_OPTION) {
					// Reselecting the previous type fires this handler again. That nested call
					// finds the same type as selectedProgramType, skips the prompt, and reapplies
					// that type's layout before this call returns.
					cmbProgramType.setSelectedItem(selectedProgramType);
					return;
				}
        
				// Clear the source files lists, the program options, and the memory options
				sourceFilesListModel.removeAllElements();
				txtStartSymbol.setText("_start");
				txtCompilerFlags.setText("-g -O1 -ffunction-sections -fverbose-asm -fno-inline");
				txtLinkerFlags.setText("");
				chkUseSmallCLib.setSelected(false);
				chkEmulateUnimpInst.setSelected(true);
				txtBSPTcl.setText("");
			}
            // Recorded only now, after any prompt has been accepted.
            selectedProgramType = (String)cmbProgramType.getSelectedItem();

            // Adjust the program settings GUI
            if (selectedProgramType.equals(STR_NO_PROGRAM)) {
                pnlSourceFiles.setVisible(false);
                pnlProgramOptions.setVisible(false);
                tabsProjectSettings.setEnabledAt(2, false);
            } else if (selectedProgramType.equals(STR_ASSEMBLY_PROGRAM)) {
                pnlSourceFiles.setVisible(true);
                pnlProgramOptions.setVisible(true);
                lblStartSymbol.setVisible(true);
                txtStartSymbol.setVisible(true);
                lblCompilerFlags.setVisible(false);
                txtCompilerFlags.setVisible(false);
                lblLinkerFlags.setVisible(false);
                txtLinkerFlags.setVisible(false);
                chkUseSmallCLib.setVisible(false);
                chkEmulateUnimpInst.setVisible(false);
                lblBSPTcl.setVisible(false);
                txtBSPTcl.setVisible(false);
                btnBSPTclBrowse.setVisible(false);
                // The memory tab is enabled for assembly and C only while the system file is
                // valid, the same rule txtSystemInfoFileChangedEvent applies.
                if (systemInfoFileValid) tabsProjectSettings.setEnabledAt(2, true);
                lblSourceFilesTitleMsg.setText(STR_FIRST_SOURCE_MSG);
            } else if (selectedProgramType.equals(STR_C_PROGRAM)) {
                pnlSourceFiles.setVisible(true);
                pnlProgramOptions.setVisible(true);
                lblStartSymbol.setVisible(false);
                txtStartSymbol.setVisible(false);
                lblCompilerFlags.setVisible(true);
                txtCompilerFlags.setVisible(true);
                lblLinkerFlags.setVisible(true);
                txtLinkerFlags.setVisible(true);
                chkUseSmallCLib.setVisible(true);
                chkEmulateUnimpInst.setVisible(true);
                lblBSPTcl.setVisible(false);
                txtBSPTcl.setVisible(false);
                btnBSPTclBrowse.setVisible(false);
                if (systemInfoFileValid) tabsProjectSettings.setEnabledAt(2, true);
                lblSourceFilesTitleMsg.setText(STR_FIRST_SOURCE_MSG);
            } else if (selectedProgramType.equals(STR_BSP_PROGRAM)) {
                pnlSourceFiles.setVisible(true);
                pnlProgramOptions.setVisible(true);
                lblStartSymbol.setVisible(false);
                txtStartSymbol.setVisible(false);
                lblCompilerFlags.setVisible(false);
                txtCompilerFlags.setVisible(false);
                lblLinkerFlags.setVisible(false);
                txtLinkerFlags.setVisible(false);
                chkUseSmallCLib.setVisible(false);
                chkEmulateUnimpInst.setVisible(false);
                lblBSPTcl.setVisible(true);
                txtBSPTcl.setVisible(true);
                btnBSPTclBrowse.setVisible(true);
                // BSP programs take no memory settings, so the memory tab is disabled.
                tabsProjectSettings.setEnabledAt(2, false);
                lblSourceFilesTitleMsg.setText(STR_FIRST_SOURCE_MSG);
            } else if (selectedProgramType.equals(STR_ELF_SREC_PROGRAM)) {
                // ELF/SREC hides the options panel entirely, and the title message announces the
                // one-file limit enforced by btnAddActionPerformed.
                pnlSourceFiles.setVisible(true);
                pnlProgramOptions.setVisible(false);
                tabsProjectSettings.setEnabledAt(2, false);
                lblSourceFilesTitleMsg.setText(STR_ELF_SREC_MAX_ONE_FILE_MSG);
            }
        }
    }//GEN-LAST:event_cmbProgramTypeItemStateChanged

    private void btnUpActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnUpActionPerformed
        // Both buttons share btnUpDownActionPerformed, which tells them apart by the event source.
        btnUpDownActionPerformed(evt);
    }//GEN-LAST:event_btnUpActionPerformed

    private void btnDownActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnDownActionPerformed
        btnUpDownActionPerformed(evt);
    }//GEN-LAST:event_btnDownActionPerformed

    private void btnAddActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAddActionPerformed
        FileExtensionFilter fileFilter = null;

        // The filter, title and selection mode follow the current program type; only ELF/SREC
        // restricts the chooser to a single file.
        if (selectedProgramType.equals(STR_ASSEMBLY_PROGRAM)) {
            fileFilter = assemblyExtensionFilter;
            fileChooser.setDialogTitle("Select assembly source files");
            fileChooser.setMultiSelectionEnabled(true);
        } else if (selectedProgramType.equals(STR_C_PROGRAM)) {
            fileFilter = cExtensionFilter;
            fileChooser.setDialogTitle("Select C source files");
            fileChooser.setMultiSelectionEnabled(true);
        } else if (selectedProgramType.equals(STR_BSP_PROGRAM)) {
            fileFilter = bspExtensionFilter;
            fileChooser.setDialogTitle("Select source files");
            fileChooser.setMultiSelectionEnabled(true);
        } else if (selectedProgramType.equals(STR_ELF_SREC_PROGRAM)) {
            fileFilter = elfSrecExtensionFilter;
            fileChooser.setDialogTitle("Select an ELF or SREC file");
            fileChooser.setMultiSelectionEnabled(false);
        }
        
        // Filters are reset after the branch, so the chosen filter becomes the selected one on top
        // of the all-files filter.
        fileChooser.resetChoosableFileFilters();
        fileChooser.setFileFilter(fileFilter);
        fileChooser.setSelectedFile(new File(""));

        // Starts in the folder of the last listed file, using its text up to the last separator,
        // or in the project directory when the list is empty.
        String selDir = projectDirectory;
        if (! sourceFilesListModel.isEmpty()) {
            String selFile = sourceFilesListModel.get(sourceFilesListModel.getSize()-1).toString();
            selDir = selFile.substring(0, selFile.lastIndexOf(File.separatorChar));
        }
        if (selDir != null) fileChooser.setCurrentDirectory(new File(selDir));

        switch(fileChooser.showOpenDialog(this)) {
            case JFileChooser.APPROVE_OPTION:
                // In single-selection mode getSelectedFiles is empty, so the one selected file is
                // used instead.
                File[] filesToAdd = fileChooser.getSelectedFiles();
                if (filesToAdd == null || filesToAdd.length < 1) {
                    filesToAdd = new File[1];
                    filesToAdd[0] = fileChooser.getSelectedFile();
                }

                for(int i = 0; i < filesToAdd.length; i++) {
                    try {
                        String fileNameStr = Util.processFileChooserFilename
                            (filesToAdd[i].getCanonicalPath(), fileChooser);
                        // A file is kept only if the processed path names an existing file that is
                        // not yet listed; other files are skipped without a message. Other program
                        // types append each kept file in the order the chooser returns them, while
                        // ELF/SREC files go through the replace logic below.
                        if (Util.isFile(fileNameStr) &&
                            ! fileAlreadyExistsInSourceFileList(new File(fileNameStr))) {

                            if (selectedProgramType.equals(STR_ELF_SREC_PROGRAM)) {
                                int lastDotIndex = fileNameStr.lastIndexOf('.');
                                // Requires at least one character after the last dot and an elf or
                                // srec extension in any case. "prog.ELF" passes; "prog." fails
                                // because its dot is the last character; "prog.o" fails on the
                                // extension.
                                if (lastDotIndex >= 0 &&
                                    lastDotIndex <= fileNameStr.length()-2 &&
                                    (fileNameStr.substring(lastDotIndex + 1).equalsIgnoreCase("elf") ||
                                     fileNameStr.substring(lastDotIndex + 1).equalsIgnoreCase("srec"))) {
                                    String extension = fileNameStr.substring(lastDotIndex + 1);
                                    // This lookup ignores case. "prog.elf" looks for ".elf" in
                                    // the list, and the result only decides which prompt wording
                                    // is used.
                                    int extensionIndex = findExtensionInSourceFileList(extension);
                                    int response = JOptionPane.YES_OPTION;
                                    // Uppercased only for the prompt text. otherExtension names
                                    // the type the existing entry must have when no entry of the
                                    // same type was found.
                                    extension = extension.toUpperCase();
                                    String otherExtension = extension.equals("ELF") ? "SREC" : "ELF";
                                    // With an empty list, no prompt is shown and response stays
                                    // YES. Example: the list holds a.srec and b.elf is added;
                                    // there is no ELF match and the list is not empty, so the
                                    // prompt asks to replace the SREC file with the ELF file.
                                    if (extensionIndex > -1)
                                        response = JOptionPane.showConfirmDialog(this,
                                                                                 "Replace existing " +
                                                                                 extension + " file with the specified " +
                                                                                 extension + " file?",
                                                                                 "Project Settings",
                                                                                 JOptionPane.YES_NO_OPTION);
                                    else if (sourceFilesListModel.getSize() > 0)
                                        response = JOptionPane.showConfirmDialog(this,
                                                "Replace existing " +
                                                otherExtension + " file with the specified " +
                                                extension + " file?",
                                                "Project Settings",
                                                JOptionPane.YES_NO_OPTION);
                                    // Yes replaces the whole list with the new file, which keeps
                                    // at most one entry for this type; No keeps the old entry.
                                    if (response == JOptionPane.YES_OPTION) {
                                        sourceFilesListModel.removeAllElements();
                                        sourceFilesListModel.addElement(fileNameStr);
                                    }
                                } else {
                                    JOptionPane.showMessageDialog(this,
                                                                  "Error: the specified file \"" +
                                                                  fileNameStr + "\" does not have a" +
                                                                  " .elf or .srec file extension!",
                                                                  "Project Settings",
                                                                  JOptionPane.WARNING_MESSAGE);
								}
                            } else sourceFilesListModel.addElement(fileNameStr);
                        }
                    } catch (IOException e) {
                        // A path that cannot be resolved is reported and skipped, and the loop
                        // continues with the next file.
                        JOptionPane.showMessageDialog(this,
                                                      "Error resolving canonical path for file \"" +
                                                      filesToAdd[i].getAbsolutePath() + "\". Skipping.",
                                                      "Project Settings",
                                                      JOptionPane.WARNING_MESSAGE);
                    }
                }
                break;
            case JFileChooser.CANCEL_OPTION:
            case JFileChooser.ERROR_OPTION:
            default:
                break;
        }
    }//GEN-LAST:event_btnAddActionPerformed

    private void btnRemoveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnRemoveActionPerformed
        // Removing from the highest index down keeps the lower pending indices valid. Example:
        // selection [0,2] in [a,b,c] removes c, then a, leaving [b]. With nothing selected,
        // nothing is removed.
        int selIndices[] = lstSourceFiles.getSelectedIndices();
        
		// Remove the selected items (from largest to smallest)
        for (int i = selIndices.length-1; i >= 0; i--) sourceFilesListModel.removeElementAt(selIndices[i]);
    }//GEN-LAST:event_btnRemoveActionPerformed

    private void txtCompilerFlagsActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txtCompilerFlagsActionPerformed
    }//GEN-LAST:event_txtCompilerFlagsActionPerformed

    private void btnBSPTclBrowseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnBSPTclBrowseActionPerformed
        // Same chooser setup as the other Browse handlers, with the Tcl filter, starting from the
        // folder of the current Tcl path.
        String selFileName;

        fileChooser.resetChoosableFileFilters();
        fileChooser.setFileFilter(tclExtensionFilter);
        fileChooser.setDialogTitle("Select Tcl script file");
        fileChooser.setMultiSelectionEnabled(false);

        if ((selFileName = txtBSPTcl.getText()) != null && Util.isFile(selFileName))
            fileChooser.setCurrentDirectory(new File(selFileName.substring
                                                     (0, selFileName.lastIndexOf(File.separatorChar))));
        else if (projectDirectory != null && projectDirectory.length() > 0)
            fileChooser.setCurrentDirectory(new File(projectDirectory));
        fileChooser.setSelectedFile(new File(""));

        switch(fileChooser.showOpenDialog(this)) {
            case JFileChooser.APPROVE_OPTION:
                try {
                    File selectedFile = fileChooser.getSelectedFile();
                    if (selectedFile != null)
                        txtBSPTcl.setText(Util.processFileChooserFilename
                                          (selectedFile.getCanonicalPath(),
                                           fileChooser));
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this,
                                                  "Error retrieving file path. (" + e + ")",
                                                  "Project Settings",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
                txtBSPTcl.setCaretPosition(txtBSPTcl.getText().length());
                break;
            case JFileChooser.CANCEL_OPTION:
            case JFileChooser.ERROR_OPTION:
            default:
                break;
        }
    }//GEN-LAST:event_btnBSPTclBrowseActionPerformed

    private void btnOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnOKActionPerformed
        // Verify that everything is ok
        if (! systemInfoFileValid) {
            // Checks run in order. The first failure shows a message, switches to the tab holding
            // the field, and returns with the dialog still open. All checks up to the memory
            // settings complete before anything is written to nios2.
            Object selSystem = cmbSelectSystem.getSelectedItem();
            // The wording depends on whether the invalid file came from a custom path or from the
            // selected sample system.
            if  (selSystem instanceof String && selSystem.equals(STR_CUSTOM_SYSTEM))
                JOptionPane.showMessageDialog(this,
                                              "The specified system information file is invalid!",
                                              "Project Settings",
                                              JOptionPane.ERROR_MESSAGE);
            else
                JOptionPane.showMessageDialog(this,
                                              "The system information file associated with the selected sample system is "
                                              + "invalid!\nMake sure that it still exists in the specified "
                                              + "location.",
                                              "Project Settings",
                                              JOptionPane.ERROR_MESSAGE);
			tabsProjectSettings.setSelectedIndex(TAB_SYSTEM_SETTINGS_INDEX);
            return;
        }
        String sofFileName = txtSOF.getText();
        // The SOF and JDI files are optional and may be blank, but a non-blank path must name an
        // existing file.
        if (sofFileName != null && sofFileName.trim().length() > 0 && ! Util.isFile(sofFileName)) {
            JOptionPane.showMessageDialog(this,
                                          "The specified Quartus II programming (SOF) file is not a valid file!\n"
                                          + "Make sure that the specified file exists. You can also choose not "
                                          + "to specify an SOF file.",
                                          "Project Settings",
                                          JOptionPane.ERROR_MESSAGE);
			tabsProjectSettings.setSelectedIndex(TAB_SYSTEM_SETTINGS_INDEX);
			return;
        }
        String jdiFileName = txtJDI.getText();
        if (jdiFileName != null && jdiFileName.trim().length() > 0 && ! Util.isFile(jdiFileName)) {
            JOptionPane.showMessageDialog(this,
                                          "The specified Quartus II JTAG debugging information (JDI) file is not a "
                                          + "valid file!\nMake sure that the specified file exists. You can also "
                                          + "choose not to specify an JDI file.",
                                          "Project Settings",
                                          JOptionPane.ERROR_MESSAGE);
			tabsProjectSettings.setSelectedIndex(TAB_SYSTEM_SETTINGS_INDEX);
			return;
        }
        // Every type except No Program needs at least one listed file; ELF/SREC gets its own
        // message wording.
        if (! selectedProgramType.equals(STR_NO_PROGRAM) && sourceFilesListModel.isEmpty()) {
            if (selectedProgramType.equals(STR_ELF_SREC_PROGRAM))
                JOptionPane.showMessageDialog(this,
                                              "You must specify an ELF or SREC file for your program!",
                                              "Project Settings",
                                              JOptionPane.ERROR_MESSAGE);
            else
                JOptionPane.showMessageDialog(this,
                                              "You must specify at least one source file for your program!",
                                              "Project Settings",
                                              JOptionPane.ERROR_MESSAGE);
			tabsProjectSettings.setSelectedIndex(TAB_PROGRAM_SETTINGS_INDEX);
			return;
        }
        String startSymbol = txtStartSymbol.getText();
        // Same identifier pattern as txtStartSymbolChangedEvent, enforced only for assembly
        // programs.
        if (selectedProgramType.equals(STR_ASSEMBLY_PROGRAM) && ! startSymbol.matches("^[a-zA-Z_][a-zA-Z0-9_]*$")) {
            JOptionPane.showMessageDialog(this,
                                          "The specified start symbol for your assembly program must begin with an underscore or a letter\n"
                                          + "and may only contain underscores and alphanumeric characters!",
                                          "Project Settings",
                                          JOptionPane.ERROR_MESSAGE);
			tabsProjectSettings.setSelectedIndex(TAB_PROGRAM_SETTINGS_INDEX);
			return;
        }
        String tclFileName = txtBSPTcl.getText();
        // The Tcl path is checked for any program type whenever the field is not blank.
        if (tclFileName != null && tclFileName.trim().length() > 0 && ! Util.isFile(tclFileName)) {
            JOptionPane.showMessageDialog(this,
                                          "The specified BSP settings Tcl script file is not a valid file!\n"
                                          + "Make sure that the specified file exists. You can also choose not "
                                          + "to specify a Tcl file.",
                                          "Project Settings",
                                          JOptionPane.ERROR_MESSAGE);
            tabsProjectSettings.setSelectedIndex(TAB_PROGRAM_SETTINGS_INDEX);
			return;
		}

        // Device names and offsets are validated here and kept in locals; they are written to the
        // config only after the other settings are stored. They stay null and 0 when memory
        // settings are not required.
        String textMemoryDeviceName = null;
        long textMemoryOffset = 0, dataMemoryOffset = 0;
        String dataMemoryDeviceName = null;
        if (memorySettingsRequired()) {
            SystemComponentSlaveInterface textMemoryDevice = (SystemComponentSlaveInterface)sectionText.getMemoryDevice();
            // A missing device blocks OK. Otherwise the device's full name, not its display text,
            // is what gets stored.
            if (textMemoryDevice == null) {
                JOptionPane.showMessageDialog(this,
                                              "Invalid .text memory device specified!",
                                              "Project Settings",
													JOptionPane.ERROR_MESSAGE);
				tabsProjectSettings.setSelectedIndex(TAB_MEMORY_SETTINGS_INDEX);
				return;
			}
            textMemoryDeviceName = textMemoryDevice.getFullName();
        
            try {
                // The offset must parse and be below the device's memory size, the same rule that
                // colors the field red while editing. A device of 0x2000 bytes accepts offsets up
                // to 0x1FFF.
                textMemoryOffset = Util.hexToLong(sectionText.getStartOffset());
                if (textMemoryOffset >= textMemoryDevice.getMemorySize()) {
                    JOptionPane.showMessageDialog(this,
                        "The start offset for the .text memory device must not exceed the size of the memory device!",
                        "Project Settings",
                        JOptionPane.ERROR_MESSAGE);
						tabsProjectSettings.setSelectedIndex(TAB_MEMORY_SETTINGS_INDEX);
						return;
					}
				} catch(NumberFormatException e) {
					JOptionPane.showMessageDialog(this,
												  "The start offset for the .text memory device must be a valid 32-bit integer!",
												  "Project Settings",
												  JOptionPane.ERROR_MESSAGE);
					tabsProjectSettings.setSelectedIndex(TAB_MEMORY_SETTINGS_INDEX);
					return;
			}
			
	        // The .data section goes through the same checks against its own device.
	        SystemComponentSlaveInterface dataMemoryDevice = (SystemComponentSlaveInterface)sectionData.getMemoryDevice();
			if (dataMemoryDevice == null) {
				JOptionPane.showMessageDialog(this,
											  "Invalid .data memory device specified!",
											  "Project Settings",
											  JOptionPane.ERROR_MESSAGE);
				tabsProjectSettings.setSelectedIndex(TAB_MEMORY_SETTINGS_INDEX);
				return;
			}
			dataMemoryDeviceName = dataMemoryDevice.getFullName();
			
        
			try {
				dataMemoryOffset = Util.hexToLong(sectionData.getStartOffset());
				if (dataMemoryOffset >= dataMemoryDevice.getMemorySize()) {
					JOptionPane.showMessageDialog(this,
						"The start offset for the .data memory device must not exceed the size of the memory device!",
						"Project Settings",
						JOptionPane.ERROR_MESSAGE);
						tabsProjectSettings.setSelectedIndex(TAB_MEMORY_SETTINGS_INDEX);
						return;
					}
					} catch(NumberFormatException e) {
					 JOptionPane.showMessageDialog(this,
					 "The start offset for the .data memory device must be a valid 32-bit integer!",
					"Project Settings",
					 JOptionPane.ERROR_MESSAGE);
					tabsProjectSettings.setSelectedIndex(TAB_MEMORY_SETTINGS_INDEX);
					return;
			}
		}
        
        // Extract user selections
        SystemConfig sysConfig = nios2.getSystemConfig();
        // progConfig may be null when the project had no program; it is created below only if the
        // chosen program type needs one.
        ProgramConfig progConfig = nios2.getProgramConfig();

        // Handle sample system selection
        Object selectedSystemObject = cmbSelectSystem.getSelectedItem();
        // A sample system is remembered by title so loadSettingsOnInit can find it again. A custom
        // system stores null, which sends the next load down the custom branch.
        if (selectedSystemObject instanceof SampleSystem) {
            SampleSystem sampleSys = (SampleSystem)selectedSystemObject;
            sysConfig.setSampleSystemTitle(sampleSys.systemTitle);
        } else sysConfig.setSampleSystemTitle(null);

        // Handle programming settings
        systemInfo = SystemInfo.createNewSystemInfo(txtSystemInfoFile.getText(), txtJDI.getText());
        // Check if the new system info has the same PTF filename
        boolean sameSystemInfoFilename = sysConfig.getSystemInfo().getSystemFileName().equals(systemInfo.getSystemFileName());
        // The file names are compared before the previous SystemInfo is replaced. When the name is
        // unchanged, the changed flag is cleared right after the new object is stored.
        sysConfig.setSystemInfo(systemInfo);
        if (sameSystemInfoFilename)
            sysConfig.clearChangedFlag();
        sysConfig.setSOFFileName(txtSOF.getText());
        sysConfig.setJDIFileName(txtJDI.getText());
        // When the combo box has no selection, null is stored as the cable.
        if (cmbHostConnection.getSelectedItem() != null)
            sysConfig.setCable(cmbHostConnection.getSelectedItem().toString());
        else sysConfig.setCable(null);
        // A processor is selected here because the valid-system-file check, done first, requires
        // one. Both its name and its JTAG hub instance ID are stored.
        sysConfig.setCPUDevice(((ProcessorComponent)cmbProcessor.getSelectedItem()).getName());
        sysConfig.setCPUDeviceJTAGHubInstanceID
            (((ProcessorComponent)cmbProcessor.getSelectedItem()).getJTAGHubInstanceID());

        // Handle terminal selection
        TerminalComponent selTerminal = (TerminalComponent)cmbTerminal.getSelectedItem();
        if (! (selTerminal instanceof JTAGUARTTerminalComponent)) {
            JOptionPane.showMessageDialog(this,
                                          "No JTAG UART terminal component found.",
                                          "Project Settings",
                                          JOptionPane.ERROR_MESSAGE);
            tabsProjectSettings.setSelectedIndex(TAB_SYSTEM_SETTINGS_INDEX);
        } else {
            JTAGUARTTerminalComponent jtaguart = (JTAGUARTTerminalComponent)selTerminal;
            // A negative hub instance ID stores no terminal name, but the ID itself is stored in
            // either case.
            if (jtaguart.getHubInstanceID() < 0) {
                sysConfig.setTerminalDevice(null);
            } else { 
                sysConfig.setTerminalDevice(selTerminal.getName());
            }
            sysConfig.setTerminalDeviceID(jtaguart.getHubInstanceID());
        }
 
        // Handle program type selection and construct the program config class instance
        if (selectedProgramType.equals(STR_NO_PROGRAM)) {
            // No Program removes the program config entirely.
            nios2.setProgramConfig(null);
        } else {
            if (progConfig == null) {
                progConfig = new ProgramConfig();
                nios2.setProgramConfig(progConfig);
            }
            
            // Handle source files (but not for ELF and SREC files)
            if (! selectedProgramType.equals(STR_ELF_SREC_PROGRAM)) {
                int numSourceFiles = sourceFilesListModel.getSize();
                String sourceFiles[] = new String[numSourceFiles];
                for(int i = 0; i < numSourceFiles; i++)
                    sourceFiles[i] = sourceFilesListModel.get(i).toString();
                progConfig.setSourceFiles(sourceFiles);
            }
            
            // Only the fields that belong to the chosen type are set on the config object.
            if (selectedProgramType.equals(STR_ASSEMBLY_PROGRAM)) {
                progConfig.setProgramType(ProgramType.ASSEMBLY);
                progConfig.setStartSymbol(txtStartSymbol.getText());
            } else if (selectedProgramType.equals(STR_C_PROGRAM)) {
                progConfig.setProgramType(ProgramType.C);
                progConfig.setCompilerFlags(txtCompilerFlags.getText());
                progConfig.setLinkerFlags(txtLinkerFlags.getText());
                progConfig.setUseSmallCLibrary(chkUseSmallCLib.isSelected());
                progConfig.setEmulateUnimplInstructions(chkEmulateUnimpInst.isSelected());
            } else if (selectedProgramType.equals(STR_BSP_PROGRAM)) {
                progConfig.setProgramType(ProgramType.BSP);
                progConfig.setBspTclFileName(txtBSPTcl.getText());
            } else if (selectedProgramType.equals(STR_ELF_SREC_PROGRAM)) {
                // A list entry ending in ".elf" (any case) makes this an ELF program, and anything
                // else is stored as SREC. Entry 0 is used because the list holds a single file for
                // this type.
                int elfIndex = findExtensionInSourceFileList("elf");
                if (elfIndex > -1) {
                    progConfig.setProgramType(ProgramType.ELF);
                    progConfig.setELFFileName(sourceFilesListModel.get(0).toString());
                    // The unused name is set to an empty string, so only one of the two file names
                    // is filled.
                    progConfig.setSRECFileName("");
                } else {
                    progConfig.setProgramType(ProgramType.SREC);
                    progConfig.setSRECFileName(sourceFilesListModel.get(0).toString());
                    progConfig.setELFFileName("");
                }
            }
        }
        
        // Handle memory settings
        if (memorySettingsRequired()) {
            // The validated locals are written only for assembly or C. Otherwise the flag is
            // cleared, and the stored devices and offsets are left as they were.
            sysConfig.setMemoryConfigRequired(true);
            sysConfig.setTextMemoryDevice(textMemoryDeviceName);
            sysConfig.setTextMemoryStartOffset(textMemoryOffset);
            sysConfig.setDataMemoryDevice(dataMemoryDeviceName);
            sysConfig.setDataMemoryStartOffset(dataMemoryOffset);
        } else sysConfig.setMemoryConfigRequired(false);

        // Notify nios2 object that the system information object has changed.
        nios2.setSystemInfo(systemInfo);

        // OK is recorded last, after every write, so showDialog reports OK only for a completed
        // save.
        dlgActionTaken = DlgAction.OK;
        dispose();
    }//GEN-LAST:event_btnOKActionPerformed

    private void btnSystemDocumentationActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnSystemDocumentationActionPerformed
        // The cast holds because the button is enabled only while a sample with an existing
        // document is selected.
        SampleSystem sampleSys = (SampleSystem)cmbSelectSystem.getSelectedItem();
        String docFileName = sampleSys.docFileName;
        try {
            // An IOException from opening the document is shown in a message, and the dialog stays
            // open.
            nios2.openPDFDocument(docFileName);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this,
                                          "Error loading file '" + docFileName + "': " + e,
                                          "Project Settings",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_btnSystemDocumentationActionPerformed

    private void btnJDIBrowseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnJDIBrowseActionPerformed
        String selFileName;

        fileChooser.resetChoosableFileFilters();
        fileChooser.setFileFilter(jdiExtensionFilter);
        fileChooser.setDialogTitle("Select Quartus II JTAG debugging information (JDI) file");
        fileChooser.setMultiSelectionEnabled(false);

        // The start folder comes from the first of the JDI, SOF and system file paths that names
        // an existing file. The assignments inside the condition leave selFileName at that path.
        if (((selFileName = txtJDI.getText()) != null && Util.isFile(selFileName)) ||
            ((selFileName = txtSOF.getText()) != null && Util.isFile(selFileName)) ||
            (((selFileName = txtSystemInfoFile.getText()) != null && Util.isFile(selFileName))))
            fileChooser.setCurrentDirectory(new File(selFileName.substring
                                                     (0, selFileName.lastIndexOf(File.separatorChar))));
        else if (projectDirectory != null && projectDirectory.length() > 0)
            fileChooser.setCurrentDirectory(new File(projectDirectory));
        fileChooser.setSelectedFile(new File(""));

        switch(fileChooser.showOpenDialog(this)) {
            case JFileChooser.APPROVE_OPTION:
                try {
                    File selectedFile = fileChooser.getSelectedFile();
                    if (selectedFile != null)
                        txtJDI.setText(Util.processFileChooserFilename
                                       (selectedFile.getCanonicalPath(),
                                        fileChooser));
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(this,
                                                  "Error retrieving file path. (" + e + ")",
                                                  "Project Settings",
                                                  JOptionPane.ERROR_MESSAGE);
                    return;
                }
                txtJDI.setCaretPosition(txtJDI.getText().length());
                break;
            case JFileChooser.CANCEL_OPTION:
            case JFileChooser.ERROR_OPTION:
            default:
                break;
        }
    }//GEN-LAST:event_btnJDIBrowseActionPerformed
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btnAdd;
    private javax.swing.JButton btnBSPTclBrowse;
    private javax.swing.JButton btnCableRefresh;
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnDown;
    private javax.swing.JButton btnJDIBrowse;
    private javax.swing.JButton btnOK;
    private javax.swing.JButton btnRemove;
    private javax.swing.JButton btnSOFBrowse;
    private javax.swing.JButton btnSysInfoFileBrowse;
    private javax.swing.JButton btnSystemDocumentation;
    private javax.swing.JButton btnUp;
    private javax.swing.JCheckBox chkEmulateUnimpInst;
    private javax.swing.JCheckBox chkUseSmallCLib;
    /**
     * These combo boxes are raw types, and the handlers cast their items as follows.
     * cmbSelectSystem holds one String followed by SampleSystem items, cmbProcessor holds
     * ProcessorComponent items, cmbTerminal holds TerminalComponent items, and cmbHostConnection
     * and cmbProgramType hold Strings.
     */
    private javax.swing.JComboBox cmbHostConnection;
    private javax.swing.JComboBox cmbProcessor;
    private javax.swing.JComboBox cmbProgramType;
    private javax.swing.JComboBox cmbSelectSystem;
    private javax.swing.JComboBox cmbTerminal;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel lblBSPTcl;
    private javax.swing.JLabel lblCompilerFlags;
    private javax.swing.JLabel lblHostConnection;
    private javax.swing.JLabel lblJDI;
    private javax.swing.JLabel lblLinkerFlags;
    private javax.swing.JLabel lblMemSettingsExceptionAddr;
    private javax.swing.JLabel lblMemSettingsExceptionAddrTitle;
    private javax.swing.JLabel lblMemSettingsResetAddr;
    private javax.swing.JLabel lblMemSettingsResetAddrTitle;
    private javax.swing.JLabel lblProcessor;
    private javax.swing.JLabel lblProgramType;
    private javax.swing.JLabel lblSOF;
    private javax.swing.JLabel lblSelectSystem;
    private javax.swing.JLabel lblSourceFilesTitleMsg;
    private javax.swing.JLabel lblStartSymbol;
    private javax.swing.JLabel lblSysOptionsExceptionAddr;
    private javax.swing.JLabel lblSysOptionsExceptionAddrTitle;
    private javax.swing.JLabel lblSysOptionsResetAddr;
    private javax.swing.JLabel lblSysOptionsResetAddrTitle;
    private javax.swing.JLabel lblSystemInfoFile;
    private javax.swing.JLabel lblTerminal;
    /**
     * Shows sourceFilesListModel, which the constructor installs as its model.
     */
    private javax.swing.JList lstSourceFiles;
    private javax.swing.JScrollPane paneSystemParametersSystemMemoryOptionsDesc;
    private javax.swing.JPanel pnlMemoryOptions;
    private javax.swing.JTextPane pnlMemoryOptionsDesc;
    private javax.swing.JPanel pnlProgramOptions;
    private javax.swing.JPanel pnlResetExceptionVectors;
    private javax.swing.JPanel pnlSourceFiles;
    private javax.swing.JPanel pnlSpecifySystem;
    private javax.swing.JPanel pnlSystemOptions;
    /**
     * Section panels whose device lists come from extractAndLoadMemoryDevices. Their changes reach
     * the offset checks through the listeners added in the constructor.
     */
    private monitor.architecture.nios2.ui.SectionConfigPnl sectionData;
    private monitor.architecture.nios2.ui.SectionConfigPnl sectionText;
    private javax.swing.JPanel tabMemorySettings;
    private javax.swing.JPanel tabProgramSettings;
    private javax.swing.JPanel tabSystemSettings;
    /**
     * Tab enablement carries state. The program and memory tabs are disabled while the system file
     * is invalid, and the memory tab is also disabled while the program type needs no memory
     * settings.
     */
    private javax.swing.JTabbedPane tabsProjectSettings;
    private javax.swing.JTextField txtBSPTcl;
    private javax.swing.JTextField txtCompilerFlags;
    private javax.swing.JTextField txtJDI;
    private javax.swing.JTextField txtLinkerFlags;
    private javax.swing.JTextField txtSOF;
    private javax.swing.JTextField txtStartSymbol;
    private javax.swing.JTextField txtSystemInfoFile;
    // End of variables declaration//GEN-END:variables
}
// End of class (ProjectSettingsDlg) -----------------------------------------------------------
