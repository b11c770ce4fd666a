/*
 * Collects everything a new project needs across six pages of a CardLayout and checks each page as
 * the user types. On Finish it turns the entries into a SystemConfig and an optional ProgramConfig
 * and hands them to the nios2 object. Each page has a validator that stores a pass/fail flag in
 * cardValidationFlags and posts or clears entries in the shared messages list, keyed by the
 * control at fault; updateUI then enables Back, Next and Finish from those flags and shows only
 * the current page's messages. Choosing a system, program type or sample program cascades through
 * the combo boxes, the source file list and the two memory section panels. Cable names are fetched
 * on a daemon thread and written back through SwingUtilities.invokeLater, and showDialog reports
 * OK only after the Finish handler has stored both configs.
 */
package monitor.architecture.nios2.ui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import monitor.Globals;
import monitor.Util;
import monitor.architecture.nios2.config.ProgramConfig;
import monitor.architecture.nios2.config.ProgramType;
import monitor.architecture.nios2.config.SamplesStore;
import monitor.architecture.nios2.config.SamplesStore.SampleProgram;
import monitor.architecture.nios2.config.SamplesStore.SampleProgramSystemParameters;
import monitor.architecture.nios2.config.SamplesStore.SampleSystem;
import monitor.architecture.nios2.config.SystemConfig;
import monitor.misc.FileExtensionFilter;
import monitor.project.Nios2;
import monitor.systeminfo.JTAGUARTTerminalComponent;
import monitor.systeminfo.ProcessorComponent;
import monitor.systeminfo.SystemComponent;
import monitor.systeminfo.SystemComponentSlaveInterface;
import monitor.systeminfo.SystemInfo;
import monitor.systeminfo.TerminalComponent;

/**
 * Keeps the wizard's state between events: the current page, the per-page validity flags, all
 * messages, and the last accepted system, program type, sample and cable. The handlers use these
 * both to ignore repeated events and to roll a combo back when the user declines a confirmation.
 */
public class NewProjectWizard extends JDialog
{
	/**
	 * Sizes cardValidationFlags and bounds the Next button test and the revalidation loops, so it
	 * must equal the number of CARD_ indices and the number of cards added to pnlMain in
	 * initComponents.
	 */
	private static final int NUMBER_OF_CARDS = 6;
	
	// card indices. MUST be in order.
	private static final int CARD_NAME_AND_DIRECTORY_INDEX = 0;
	/**
	 * Each index doubles as its card's CardLayout name through String.valueOf, so 4 shows the card
	 * added as "4". System parameters is 4 and memory settings is 5 even though initComponents
	 * adds them in the opposite order; CardLayout goes only by the names.
	 */
	private static final int CARD_SYSTEM_INDEX = 1;
	private static final int CARD_PROGRAM_TYPE_INDEX = 2;
	private static final int CARD_PROGRAM_DETAILS_INDEX = 3;
	private static final int CARD_SYSTEM_PARAMETERS_INDEX = 4;
	private static final int CARD_MEMORY_SETTINGS_INDEX = 5;

	/**
	 * These two are the first entries of cmbSelectSystem and are recognised with equals. Every
	 * later entry is a SampleSystem, which is why the handlers test entries with instanceof before
	 * comparing.
	 */
	private static final String STR_SELECT_SYSTEM = "Select a system...";
	private static final String STR_CUSTOM_SYSTEM = "<Custom System>";
	private static final String STR_SELECT_SYSTEM_DESC = "Select a system from the drop-down menu above.";
	private static final String STR_CUSTOM_SYSTEM_DESC = "Specify a Nios II system by selecting a system description (PTF, Qsys) file," +
			" and optional Quartus II programming (SOF) and Quartus II JTAG debugging information (JDI) files.";
	
	/**
	 * Each label is both a cmbProgramType entry and the value stored in selectedProgramType and
	 * tested with equals throughout. Editing one string changes the text shown and every branch
	 * that compares against it.
	 */
	private static final String STR_SELECT_PROGRAM_TYPE = "Select a program type...";
	private static final String STR_NO_PROGRAM = "No Program";
	private static final String STR_ASSEMBLY_PROGRAM = "Assembly Program";
	private static final String STR_C_PROGRAM = "C Program";
	private static final String STR_BSP_PROGRAM = "Program with Device Driver Support";
	private static final String STR_ELF_SREC_PROGRAM = "ELF or SREC File";
	
	/**
	 * Shown in txtProgTypeDesc by cmbProgramTypeItemStateChanged, one text per program type entry.
	 */
	private static final String STR_SELECT_PROGRAM_TYPE_DESC = "Select a program type from the drop-down menu above.";
	private static final String STR_NO_PROGRAM_DESC = "Specifies that this project does not have a program associated with it. This type of project can be used to debug a system"
		+ " without loading a program into it first.";
	private static final String STR_ASSEMBLY_PROGRAM_DESC = "Lets you specify a program written in assembly language.";
	private static final String STR_C_PROGRAM_DESC = "Lets you specify a program written in the C language, without support for device drivers.";
	private static final String STR_BSP_PROGRAM_DESC = "Lets you specify a program written in the C, C++, and/or assembly languages, with support for device drivers." +
			" Such a program makes use of the Nios II software build tools to generate a board support package (BSP)" +
			" for the currently-selected system, and a series of makefiles that are then used to compile the program." +
			" The Altera Monitor Program automates this whole process, but allows the user to specify a custom Tcl script if advanced customization is required.";
	private static final String STR_ELF_SREC_PROGRAM_DESC = "Lets you specify a pre-compiled program. Use this option to debug a program if you do not have its source code.";
	

	/**
	 * Written into lblSourceFilesTitleMsg when the program type changes. The first message is used
	 * for source-based types and the second for ELF or SREC, whose list btnAddActionPerformed
	 * limits to one entry.
	 */
	private static final String STR_FIRST_SOURCE_MSG = "First source file is used to determine the name of the binary program file.";
	private static final String STR_ELF_SREC_MAX_ONE_FILE_MSG = "Add the ELF or SREC file to the list. Maximum one file.";
	/**
	 * Besides being the text, this constant is the sourceObject of its own message.
	 * lstSampleProgramValueChanged and chkSampleProgramItemStateChanged find that message by
	 * identity through this one String instance.
	 */
	private static final String STR_SAMPLE_PROGRAM_SOURCE_FILES_MSG = "Source files highlighted in blue are sample program files, which will be created in the project directory.";
	
	/**
	 * Returned by showDialog; it stays CANCEL unless the Finish handler runs to completion.
	 */
	public enum DlgAction
	{
		OK,
		CANCEL
    }
	
	// private varables
	private final String ASTLEY = "---nevergonnagiveyouup"; // r i c k r o l l !
	/**
	 * A project name equal to ASTLEY fails the name pattern because of its hyphens.
	 * validateNameDirCard then reports this text instead of the usual invalid-name error; the card
	 * stays invalid either way.
	 */
	private final String ASTLEY_ERROR = "Never gonna give you up... never gonna let you down... never gonna run around and desert you <3 ;)";
	
	/**
	 * Index of the card on screen, which is also its CardLayout name. Next and Back move it by
	 * one, or by two between the program type card and the system parameters card when No Program
	 * is chosen, skipping the details card.
	 */
	private int currentCardIndex = 0;
	/**
	 * Reset to CANCEL by showDialog and set to OK only at the end of btnFinishActionPerformed,
	 * just before dispose.
	 */
	private DlgAction dlgActionTaken;
	/**
	 * Supplies the samples store, the project file filters and the PDF opener. It also holds the
	 * SystemInfo that validateSystemCard replaces on every system file change, and it receives the
	 * finished configs.
	 */
	private Nios2 nios2;
	/**
	 * One flag per card, all false at first. Finish needs every flag true, including cards never
	 * shown, so handlers revalidate later cards after changes that affect them. Next needs only
	 * the current card's flag.
	 */
	private boolean cardValidationFlags[];

	/**
	 * Reused for every directory browse and limited to one directory.
	 */
	private JFileChooser dirChooser;
	/**
	 * Shared by all file browse buttons. Each handler resets the filters, title and
	 * multi-selection before showing it, because the previous handler's settings would otherwise
	 * remain.
	 */
	private JFileChooser fileChooser;
    /**
     * Filters handed to fileChooser by the browse and add handlers; the constructor gives each one
     * a description and its extensions.
     */
    private FileExtensionFilter sysDescriptionExtensionFilter;
	private FileExtensionFilter sofExtensionFilter;
	private FileExtensionFilter jdiExtensionFilter;
	private FileExtensionFilter assemblyExtensionFilter;
	private FileExtensionFilter cExtensionFilter;
	private FileExtensionFilter bspExtensionFilter;
	private FileExtensionFilter elfSrecExtensionFilter;
	private FileExtensionFilter tclExtensionFilter;
	
	private SystemConfig tmpSysConfig;
	/**
	 * Holds plain path Strings added by the user and SampleSourceFile entries for sample programs,
	 * with the sample entries at the top. Any change fires the listener that revalidates the
	 * program details card.
	 */
	DefaultListModel sourceFilesListModel;
	/**
	 * Filtered view of messages for the current card only, rebuilt from scratch by updateUI.
	 */
	DefaultListModel messagesListModel;
	/**
	 * Sample programs that fit both the selected sample system and the selected program type,
	 * refilled by populateSampleProgramsList.
	 */
	DefaultListModel sampleProgramListModel;
	/**
	 * Last accepted program type text, null until cmbProgramType fires its first item event. The
	 * handler compares each new choice with it to ignore repeats and to roll the combo back when
	 * the user declines.
	 */
	private String selectedProgramType;
	/**
	 * Title of the sample program last loaded, or null. While it is set, changing the system asks
	 * for confirmation, and unchecking the sample checkbox resets the program settings.
	 */
	private String selectedSampleProgram;
	
	/**
	 * Cable the user last picked. It changes only while no enumeration runs, so the placeholder
	 * and the refill by CableEnumerationThread cannot overwrite it, and the worker reselects it
	 * after a refresh.
	 */
	private String selectedCable;
	/**
	 * Set by startCableEnumerationThread and cleared at the end of the runnable that refills the
	 * host connection combo.
	 */
	private boolean cableEnumerationInProgress;
	
	/**
	 * Compared by identity with each new selection, so reselecting the same entry does nothing. It
	 * is also passed back to setSelectedItem when the user declines a system change.
	 */
	private Object selectedSystem; // Object because we have Strings as well as SampleSystem instances
	
	/**
	 * Every message from every card. addMessage keeps at most one entry per sourceObject, and
	 * updateUI picks out the current card's entries.
	 */
	private List<MessageItem> messages;
	
	/**
	 * Selects the colour MessagesListRenderer gives an entry.
	 */
	private enum MessageType { INFO, ERROR };
	
	/**
	 * A sample program file paired with the path it will be copied to inside the project
	 * directory. The list shows the destination, and Finish copies realFileName to newFileName.
	 */
	private static class SampleSourceFile
	{
		/**
		 * Path of the file in the samples store; the source of the copy made on Finish.
		 */
		private String realFileName;
		/**
		 * Destination path inside the project directory.
		 */
		private String newFileName;
		
		/**
		 * The project directory text is captured at creation, so btnFinishActionPerformed rebuilds
		 * each entry with the directory text as it stands at Finish.
		 */
		public SampleSourceFile(String realFileName, String projectDir)
		{
			this.realFileName = realFileName;
			// The substring starts at the last separator and keeps it. "/s/a/main.s" gives
			// "/main.s", so with project directory "/home/p" the destination is "/home/p/main.s".
			// realFileName must contain the platform separator: lastIndexOf returns -1 otherwise,
			// and substring(-1) throws.
			String fileName = realFileName.substring(realFileName.lastIndexOf(File.separatorChar));
			newFileName = projectDir + fileName;
			
			// A trailing separator on the project directory would double it, as in "/home/p/" +
			// "/main.s"; collapsing each run of separators gives "/home/p/main.s". The backslash
			// case needs its own pattern because a backslash followed by + would be read as an
			// escaped plus sign.
			if (File.separatorChar == '\\')
				newFileName = newFileName.replaceAll("\\\\+", "\\\\"); // collapse repeated backslashes into one
			else
				newFileName = newFileName.replaceAll(File.separator + "+", File.separator); // as above, but with forward slashes...
		}
		
		/**
		 * The destination is what the list displays and what Finish stores as the source file
		 * name.
		 */
		public String toString()
		{
			return newFileName;
		}
	}
	
	/**
	 * One entry in the messages list. message and messageType stay mutable so addMessage can
	 * update an entry in place, while the key and the card are fixed.
	 */
	private static class MessageItem
	{
		public String message;
		public MessageType messageType;
		/**
		 * The key: addMessage and removeMessage match entries by identity with this object,
		 * usually the control the message is about.
		 */
		public final Object sourceObject;
		/**
		 * The card whose page shows this entry; updateUI compares it with currentCardIndex.
		 */
		public final int sourceCard;
		
		public MessageItem(String message, MessageType messageType, Object sourceObject, int sourceCard)
		{
			this.message = message;
			this.messageType = messageType;
			this.sourceObject = sourceObject;
			this.sourceCard = sourceCard;
		}
		
		public String toString()
		{
			return message;
		}
	}
	
	/**
	 * Italicises row 0, which is the instructional prompt in both combos that use this renderer.
	 * The closed combo paints its current value with index -1, so the prompt is italic only inside
	 * the popup list.
	 */
	private static class ComboBoxListRenderer extends DefaultListCellRenderer
	{
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
		{
			// if this is not the very first item in the list, just call the superclass's renderer
			if (index != 0)
				return super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
			
			// set the very first item (instructional text) to italic.
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
			Font prevfont = label.getFont();
			label.setFont(prevfont.deriveFont(Font.ITALIC));
			
			return label;
		}
	}
	
	/**
	 * Paints sample source files blue (yellow when selected) and user files black (white when
	 * selected), matching the note in STR_SAMPLE_PROGRAM_SOURCE_FILES_MSG.
	 */
	private static class SourceFilesListRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
		{
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
			
			if (value instanceof SampleSourceFile)
				label.setForeground(isSelected ? Color.YELLOW : Color.BLUE);
			else
				label.setForeground(isSelected ? Color.WHITE : Color.BLACK);
			
			return label;
		}
	}
	
	/**
	 * Colours each entry by its MessageType: red or pink for errors, blue or yellow for
	 * information, with the lighter shade used when selected.
	 */
	private static class MessagesListRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
		{
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
			
			if (value instanceof MessageItem)
			{
				MessageItem msgItem = (MessageItem)value;
				
				switch (msgItem.messageType)
				{
					case ERROR:
						label.setForeground(isSelected ? Color.PINK : Color.RED);
						break;
						
					case INFO:
						label.setForeground(isSelected ? Color.YELLOW : Color.BLUE);
						break;
				}
			}
			
			return label;
		}
	}
	
	/**
	 * parent must not be null, because its bounds are read to centre the dialog. initComponents
	 * must run first to create and pack every control. The models and renderers are set before the
	 * populate calls fire item events, and card 0 is validated last, once the prompts are already
	 * selected.
	 */
	public NewProjectWizard(Frame parent, boolean modal, Nios2 nios2)
	{
		super(parent, modal);
		initComponents();
		sectionText.setSectionName(".text");
		sectionData.setSectionName(".data");

		// center this dialog to the owner
		Rectangle parentRect = parent.getBounds();
		Rectangle thisRect = this.getBounds();
		// Centres on the parent using the packed size. A parent at x 100 with width 1000 and a
		// dialog 640 wide gives x = (1000 - 640) / 2 + 100 = 280; y is computed the same way.
		thisRect.x = (parentRect.width - thisRect.width) / 2 + parentRect.x;
		thisRect.y = (parentRect.height - thisRect.height) / 2 + parentRect.y;
		this.setBounds(thisRect);
		
		// set the minimum size to be the same as this initial size
		this.setMinimumSize(thisRect.getSize());
		// With the minimum set to the packed size, this listener lets the width grow, pushes a
		// narrower width back up, and always forces the minimum height. Resizing to 500 by 900
		// with a 640 by 620 minimum ends at 640 by 620.
		this.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				Dimension newSize = e.getComponent().getSize();
				Dimension minSize = e.getComponent().getMinimumSize();
				if (newSize.width < minSize.width)
					newSize.width = minSize.width;
				newSize.height = minSize.height;
				e.getComponent().setSize(newSize);
			}
		});
		
		// Closing the window disposes it without touching dlgActionTaken, so showDialog returns
		// CANCEL exactly as for the Cancel button.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		this.nios2 = nios2;
		
		tmpSysConfig = new SystemConfig(); // default
		
		// All false: no card counts as valid until its validator has run.
		cardValidationFlags = new boolean[NUMBER_OF_CARDS];
		
		// Accessed through its iterator and add/remove calls from the event handlers.
		messages = new Vector<MessageItem>();
		
		// Chooses the project directory; the browse handler starts it in the typed directory when
		// that directory exists.
		dirChooser = new JFileChooser();
		dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		dirChooser.setAcceptAllFileFilterUsed(true);
		dirChooser.setDialogTitle("Select directory");
		dirChooser.setApproveButtonText("Select");
		dirChooser.setMultiSelectionEnabled(false);
		
		// Filters, title and multi-selection are left for each browse handler to set.
		fileChooser = new JFileChooser();
		fileChooser.setAcceptAllFileFilterUsed(true);
		fileChooser.setApproveButtonText("Select");
        
		// file extension filters
		sysDescriptionExtensionFilter = new FileExtensionFilter("System description file (*.ptf, *.qsys, *.sopcinfo)", "ptf", "qsys", "sopcinfo");
        // Each filter takes a description followed by the extensions it accepts; the BSP filter
        // lists both "s" and "S".
        sofExtensionFilter = new FileExtensionFilter("Quartus II programming file (*.sof)", "sof");
        jdiExtensionFilter = new FileExtensionFilter("Quartus II JTAG debugging information file (*.jdi)", "jdi");
        assemblyExtensionFilter = new FileExtensionFilter("Assembly files (*.s)", "s");
        cExtensionFilter = new FileExtensionFilter("C files (*.c, *.h)", "c", "h");
        bspExtensionFilter = new FileExtensionFilter("C, C++, and Assembly files (*.c, *.cpp, *.cxx, *.cc, *.s, *.S)", "c",
        		"cpp", "cxx", "cc", "s", "S");
        elfSrecExtensionFilter = new FileExtensionFilter("ELF and SREC files (*.elf, *.srec)", "elf", "srec");
        tclExtensionFilter = new FileExtensionFilter("Tcl script files (*.tcl)", "tcl");
        
        // sourceFilesListModel
        sourceFilesListModel = new DefaultListModel<String>();
        // The model is declared for String but also receives SampleSourceFile objects through the
        // raw field type; the renderer and the handlers tell the two apart with instanceof.
        lstSourceFiles.setModel(sourceFilesListModel);
        lstSourceFiles.setCellRenderer(new SourceFilesListRenderer());
        
        // messagesListModel
        messagesListModel = new DefaultListModel<MessageItem>();
        // Filled only by updateUI, with the current card's MessageItem entries.
        lstMessages.setModel(messagesListModel);
        lstMessages.setCellRenderer(new MessagesListRenderer());
        
        // sampleProgramModel
        sampleProgramListModel = new DefaultListModel<SamplesStore.SampleProgram>();
        // Filled by populateSampleProgramsList; selecting an entry runs
        // lstSampleProgramValueChanged.
        lstSampleProgram.setModel(sampleProgramListModel);
        
        // cmbSelectSystem
        cmbSelectSystem.setRenderer(new ComboBoxListRenderer());
        
        // cmbProgramType
        cmbProgramType.setRenderer(new ComboBoxListRenderer());

		// validation listeners
		txtProjectName.getDocument().addDocumentListener(new DocumentListener()
		{
			// Every edit of the project name or directory reruns validateNameDirCard, which walks
			// the file system and lists the directory for project files on each keystroke.
			public void changedUpdate(DocumentEvent e)
			{
				validateNameDirCard();
			}
			
			public void removeUpdate(DocumentEvent e)
			{
				validateNameDirCard();
			}
			
			public void insertUpdate(DocumentEvent e)
			{
				validateNameDirCard();
			}
		});
		
		txtProjectDir.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e)
			{
				validateNameDirCard();
			}
			
			public void removeUpdate(DocumentEvent e)
			{
				validateNameDirCard();
			}
			
			public void insertUpdate(DocumentEvent e)
			{
				validateNameDirCard();
			}
		});
		
		// Each change to the system description, SOF or JDI path reruns validateSystemCard. That
		// rebuilds the SystemInfo from the file names and replaces the one in nios2, so the
		// processor, terminal and memory lists follow what is typed.
		txtSysInfoFile.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e)
			{
				validateSystemCard();
			}
			
			public void removeUpdate(DocumentEvent e)
			{
				validateSystemCard();
			}
			
			public void insertUpdate(DocumentEvent e)
			{
				validateSystemCard();
			}
		});
		
		txtSOF.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e)
			{
				validateSystemCard();
			}
			
			public void removeUpdate(DocumentEvent e)
			{
				validateSystemCard();
			}
			
			public void insertUpdate(DocumentEvent e)
			{
				validateSystemCard();
			}
		});
		
		txtJDI.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e)
			{
				validateSystemCard();
			}
			
			public void removeUpdate(DocumentEvent e)
			{
				validateSystemCard();
			}
			
			public void insertUpdate(DocumentEvent e)
			{
				validateSystemCard();
			}
		});
		
		// Any change to the source list reruns the details card check, including the clears and
		// additions made by resetProgramSettings and by sample selection.
		sourceFilesListModel.addListDataListener(new ListDataListener()
		{
			public void contentsChanged(ListDataEvent e)
			{
				validateProgDetailsCard();
			}

			public void intervalAdded(ListDataEvent e)
			{
				validateProgDetailsCard();
			}

			public void intervalRemoved(ListDataEvent e)
			{
				validateProgDetailsCard();
			}
		});
		
		// Start symbol and Tcl script edits also revalidate the details card; each check applies
		// only to its own program type.
		txtStartSymbol.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e)
			{
				validateProgDetailsCard();
			}
			
			public void removeUpdate(DocumentEvent e)
			{
				validateProgDetailsCard();
			}
			
			public void insertUpdate(DocumentEvent e)
			{
				validateProgDetailsCard();
			}
		});
		
		txtBSPTcl.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e)
			{
				validateProgDetailsCard();
			}
			
			public void removeUpdate(DocumentEvent e)
			{
				validateProgDetailsCard();
			}
			
			public void insertUpdate(DocumentEvent e)
			{
				validateProgDetailsCard();
			}
		});
		
		// A memory device or offset change on either section panel revalidates the memory settings
		// card.
		sectionText.addSectionListener(new SectionListener()
		{
			public void onSectionMemoryDeviceChanged(SectionConfigPnl sourcePnl)
			{
				validateMemorySettingsCard();
			}

			public void onSectionStartOffsetChanged(SectionConfigPnl sourcePnl)
			{
				validateMemorySettingsCard();
			}
		});
		
		sectionData.addSectionListener(new SectionListener()
		{
			public void onSectionMemoryDeviceChanged(SectionConfigPnl sourcePnl)
			{
				validateMemorySettingsCard();
			}

			public void onSectionStartOffsetChanged(SectionConfigPnl sourcePnl)
			{
				validateMemorySettingsCard();
			}
		});
		
		// start the cable enumeration asynchronously, we will populate the cmbHostConnection when it's done
		startCableEnumerationThread();
		// Adding the first item to an empty JComboBox selects it and fires an item event. This
		// call therefore already runs cmbSelectSystemItemStateChanged for the prompt, which
		// disables the system details panel and reports that a system must be chosen. Program
		// types are not loaded yet, so populateSampleProgramsList returns early.
		populateSystemsList();
		// The first item fires cmbProgramTypeItemStateChanged too. selectedProgramType is still
		// null, so the handler records the prompt and returns at the repeat check, leaving the
		// description empty and no card revalidated.
		populateProgramTypesList();
		
		currentCardIndex = 0;
		// Only card 0 is validated here; the other flags stay false until their cards are shown or
		// a change revalidates them.
		validateCardAtIndex(currentCardIndex);
		updateUI();
	}
	
	public DlgAction showDialog()
	{
		// For a modal dialog, setVisible blocks until dispose, so the value returned is whatever
		// the handlers left; only Finish changes it to OK.
		dlgActionTaken = DlgAction.CANCEL;
		setVisible(true);
		return dlgActionTaken;
	}
	
	private void updateUI()
	{
		// calculate whether all cards are valid
		boolean allCardsValid = true;
		// AND of all flags: one card that has never been validated keeps Finish disabled.
		for (int i = 0; i < cardValidationFlags.length; i++)
			allCardsValid &= cardValidationFlags[i];
		
		// enable / disable the BACK / NEXT / FINISH buttons appropriately
		btnFinish.setEnabled(allCardsValid);
		btnBack.setEnabled(currentCardIndex != 0);
		// Next needs a following card, a valid current card, and, on the system parameters card, a
		// program type that uses memory settings. For No Program, BSP or ELF/SREC, that card is
		// the last step and the user finishes there.
		btnNext.setEnabled(currentCardIndex + 1 < NUMBER_OF_CARDS && cardValidationFlags[currentCardIndex] &&
				(memorySettingsRequired() || currentCardIndex != CARD_SYSTEM_PARAMETERS_INDEX));
		
		// update the Messages list
		messagesListModel.removeAllElements();
		// Rebuilt on every call because the validators add and remove entries for any card.
		// Entries for other cards stay in messages and reappear when their card is shown.
		for (Iterator<MessageItem> iter = messages.iterator(); iter.hasNext(); )
		{
			MessageItem msgItem = iter.next();
			if (msgItem.sourceCard == currentCardIndex)
				messagesListModel.addElement(msgItem);
		}
	}
	
	private void populateSystemsList()
	{
		// The prompt is added first, so it is the initial selection and the italic row drawn by
		// ComboBoxListRenderer.
		cmbSelectSystem.addItem(STR_SELECT_SYSTEM);
		cmbSelectSystem.addItem(STR_CUSTOM_SYSTEM);
		
		// Sample systems come from nios2's SamplesStore in its order and are added as SampleSystem
		// objects.
		List<SampleSystem> sampleSystems = nios2.getSamplesStore().getSampleSystems();
		for (Iterator<SampleSystem> iter = sampleSystems.iterator(); iter.hasNext(); )
			cmbSelectSystem.addItem(iter.next());
	}
	
	private void populateProgramTypesList()
	{
		// The order fixes only what the combo shows; every test uses the strings, not indices.
		cmbProgramType.addItem(STR_SELECT_PROGRAM_TYPE);
		cmbProgramType.addItem(STR_NO_PROGRAM);
		cmbProgramType.addItem(STR_ASSEMBLY_PROGRAM);
		cmbProgramType.addItem(STR_C_PROGRAM);
		cmbProgramType.addItem(STR_BSP_PROGRAM);
		cmbProgramType.addItem(STR_ELF_SREC_PROGRAM);
	}
	
	/**
	 * Returns false only when nios2 holds no SystemInfo. An empty processor list still returns
	 * true, and validateSystemCard then fails on the missing selection.
	 */
	private boolean extractAndLoadCPUDevices()
	{
		if (nios2.getSystemInfo() == null)
			return false;
		
		// extract CPU devices
		List<ProcessorComponent> processorComponents = nios2.getSystemInfo().getProcessorComponents();
		
		// populate drop-down of available CPU devices
		cmbProcessor.removeAllItems();
		
        // Adding the first processor to the emptied combo selects it. That runs
        // cmbProcessorItemStateChanged, which loads that processor's memory and terminal devices.
        for (ProcessorComponent component : processorComponents)
        	cmbProcessor.addItem(component);
        
        return true;
	}

	/**
	 * Requires a SystemInfo in nios2 and always returns true. It replaces the device lists of both
	 * section panels with the slave interfaces the named processor can address for code and for
	 * data.
	 */
	private boolean extractAndLoadMemoryDevices(String processor)
	{
		// extract memory devices
		ArrayList<SystemComponentSlaveInterface> textSectionMemorySlaveInterfaces = nios2.getSystemInfo().getAddressableTextSectionMemorySlaveInterfacesForProcessor(processor);
		ArrayList<SystemComponentSlaveInterface> dataSectionMemorySlaveInterfaces = nios2.getSystemInfo().getAddressableDataSectionMemorySlaveInterfacesForProcessor(processor);

		// populate lists for each code section
		sectionText.clearMemoryDevices();
        sectionText.setMemoryDevices(textSectionMemorySlaveInterfaces);
        
		sectionData.clearMemoryDevices();
        sectionData.setMemoryDevices(dataSectionMemorySlaveInterfaces);
        
		return true;
	}
	
	private boolean extractAndLoadMemoryDevicesOld(String processor)
	{
		// extract memory devices
		ArrayList<SystemComponent> textSectionMemoryComponents = nios2.getSystemInfo().getAddressableTextSectionMemoryComponentsForProcessor(processor);
		ArrayList<SystemComponent> dataSectionMemoryComponents = nios2.getSystemInfo().getAddressableDataSectionMemoryComponentsForProcessor(processor);

		// populate lists for each code section
		sectionText.clearMemoryDevices();
        sectionText.setMemoryDevices(textSectionMemoryComponents);
        
		sectionData.clearMemoryDevices();
        sectionData.setMemoryDevices(dataSectionMemoryComponents);
        
		return true;
	}
	
	private boolean extractAndLoadTerminalDevices(String processor)
	{
		if (processor == null)
			return false;
		
		// extract terminal devices
		ArrayList<TerminalComponent> terminalComponents = nios2.getSystemInfo().getTerminalComponentsForProcessor(processor);
		terminalComponents.add(new TerminalComponent("<none>")); // special device
		
		// initialize default selected component to null
		TerminalComponent defaultComponent = null;
		
		// populate drop-down of available terminal devices
		cmbTerminal.removeAllItems();
		
        for (TerminalComponent component : terminalComponents)
        {
        	// if defaultComponent is still null, then we need to set this component as default
        	if (defaultComponent == null && component.getName().toLowerCase().contains("jtag_uart"))
        		defaultComponent = component;
        	
        	cmbTerminal.addItem(component);
        }
        
        // select the default component, if there is one. otherwise, select the first item
        if (defaultComponent == null)
        	cmbTerminal.setSelectedIndex(0);
        else
        	cmbTerminal.setSelectedItem(defaultComponent);
        
        return true;
	}
	
	/**
	 * Keys each message by sourceObject identity. A second call for the same key replaces the text
	 * and type in place but keeps the card the entry was first added for. The display changes only
	 * at the next updateUI.
	 */
	private void addMessage(String message, MessageType messageType, Object sourceObject, int sourceCard)
	{
		// check to see if sourceObject already exists in the list. if so, update the message
		for (Iterator<MessageItem> iter = messages.iterator(); iter.hasNext(); )
		{
			MessageItem msgItem = iter.next();
			if (msgItem.sourceObject == sourceObject)
			{
				msgItem.message = message;
				msgItem.messageType = messageType;
				return;
			}
		}
		
		// New entries go at the end, so messages appear in the order their sources first failed.
		messages.add(new MessageItem(message, messageType, sourceObject, sourceCard));
	}
	
	/**
	 * Removes the single entry for sourceObject, if there is one. Returning right after remove
	 * also means the iterator is never used on the changed list.
	 */
	private void removeMessage(Object sourceObject)
	{
		for (Iterator<MessageItem> iter = messages.iterator(); iter.hasNext(); )
		{
			MessageItem msgItem = iter.next();
			if (msgItem.sourceObject == sourceObject)
			{
				messages.remove(msgItem);
				return;
			}
		}
	}
	
	/**
	 * Lists only samples that name the selected sample system's title and whose stored program
	 * type matches the selected type text. Custom and prompt systems leave the list empty.
	 */
	private void populateSampleProgramsList()
	{
		// Cleared first, so a null program type or a non-sample system leaves no stale entries.
		sampleProgramListModel.removeAllElements();
		
		// This returns before the checkbox update below, so until a program type exists the
		// checkbox keeps its state.
		if (selectedProgramType == null)
			return;
		
		Object selSystem = cmbSelectSystem.getSelectedItem();
		if (selSystem instanceof SampleSystem)
		{
			String sampleSystemTitle = ((SampleSystem)selSystem).systemTitle;
			
			List<SampleProgram> samplePrograms = nios2.getSamplesStore().getSamplePrograms();
			for (Iterator<SampleProgram> iter = samplePrograms.iterator(); iter.hasNext(); )
			{
				// A non-null result from Util.findObjectInList is taken to mean the system title
				// appears in the sample's systemTitles.
				SampleProgram sampleProg = iter.next();
				
				// see if this sample program lists this system title. If not,
				// then this sample program is not compatible with this system. 
				if (Util.findObjectInList(Arrays.asList(sampleProg.systemTitles), sampleSystemTitle) != null)
				{
					// this sample program is compatible with the currently-set system.
					ProgramConfig sampleProgConfig = sampleProg.programConfig;
					
					// Each sample program type matches exactly one combo entry, with ELF and SREC
					// both matching the ELF or SREC entry; any program type without a case here is
					// never listed.
					boolean programTypeCompatible = false;
					
					switch (sampleProgConfig.getProgramType())
					{
					case ASSEMBLY:
						if (selectedProgramType.equals(STR_ASSEMBLY_PROGRAM))
							programTypeCompatible = true;
						break;
					case C:
						if (selectedProgramType.equals(STR_C_PROGRAM))
							programTypeCompatible = true;
						break;
					case BSP:
						if (selectedProgramType.equals(STR_BSP_PROGRAM))
							programTypeCompatible = true;
						break;
					case ELF:
					case SREC:
						if (selectedProgramType.equals(STR_ELF_SREC_PROGRAM))
							programTypeCompatible = true;
						break;
					}
					
					// After the loop, unchecking the sample checkbox fires
					// chkSampleProgramItemStateChanged if it was checked. That hides the sample
					// panel and resets a loaded sample's settings. The checkbox is then enabled
					// only when some sample fits.
					if (programTypeCompatible)
						sampleProgramListModel.addElement(sampleProg);
				}
			}
		}
		
		// deselect the sample program checkbox
		chkSampleProgram.setSelected(false);
		
		// see if we have any compatible sample programs for this program type. 
		if (sampleProgramListModel.isEmpty())
			chkSampleProgram.setEnabled(false);
		else
			chkSampleProgram.setEnabled(true);
	}
	
	/**
	 * Returns the details card to its defaults, the same values set in initComponents. Clearing
	 * the list and setting the texts fire the listeners that revalidate the details card.
	 */
	private void resetProgramSettings()
	{
		// clear sourceFilesListModel
		sourceFilesListModel.removeAllElements();
		
		// set updated default values for UI elements
		txtStartSymbol.setText("_start");
		// This is the same flag string that initComponents puts in the field, so a reset matches a
		// fresh dialog.
		txtCompilerFlags.setText("-g -O1 -ffunction-sections -fverbose-asm -fno-inline");
		txtLinkerFlags.setText("");
		chkUseSmallCLib.setSelected(false);
		chkEmulateUnimpInst.setSelected(true);
		txtBSPTcl.setText("");
		
		// the text and data sections should default to reset so we must query the ProcessorComponent
		// instance, figure out the component from the ResetSlaveName, and send it as an argument to
		// these calls.
		ProcessorComponent selProcessor = (ProcessorComponent)cmbProcessor.getSelectedItem();
		// With no processor selected, the section devices stay as they are; otherwise both
		// sections point at the memory holding the processor's reset vector.
		if (selProcessor != null)
		{
			sectionText.setMemoryDevice(nios2.getSystemInfo().getSlaveInterface(selProcessor.getResetSlaveName()));
	        sectionData.setMemoryDevice(nios2.getSystemInfo().getSlaveInterface(selProcessor.getResetSlaveName()));
		}
		
		// Offsets are held as text; "0" goes through the same parsing in
		// validateMemorySettingsCard as a typed offset.
		sectionText.setStartOffset("0");
		sectionData.setStartOffset("0");
	}
	
	/**
	 * Returns the first item whose toString equals str exactly, or null. It is used to pick a
	 * processor or terminal by the name stored in a sample. Items must be non-null, since toString
	 * is called on each one.
	 */
	private Object searchComboBoxForString(JComboBox comboBox, String str)
	{
		Object item;
		String itemStr;
		
		for (int comboBoxIndex = 0; comboBoxIndex < comboBox.getItemCount(); comboBoxIndex++)
		{
			item = comboBox.getItemAt(comboBoxIndex);
			itemStr = item.toString();
			
			if (itemStr != null && itemStr.equals(str))
				return item;
		}
		
		return null;
	}
	
	/**
	 * null means the sample lists no source files. Destinations use the project directory text as
	 * it is now; btnFinishActionPerformed recomputes them later.
	 */
	private void addSampleSourceFilesToList(String[] sourceFiles)
	{
		if (sourceFiles == null)
			return;
			
		for (int i = 0; i < sourceFiles.length; i++)
			sourceFilesListModel.addElement(new SampleSourceFile(sourceFiles[i], txtProjectDir.getText()));
	}
	
	/**
	 * Only assembly and C programs place .text and .data through the wizard. This decides whether
	 * the memory settings card is reachable, whether it is checked, and whether memory placement
	 * is written to the config.
	 */
	private boolean memorySettingsRequired()
	{
		return selectedProgramType != null && (selectedProgramType.equals(STR_ASSEMBLY_PROGRAM) || selectedProgramType.equals(STR_C_PROGRAM));
	}
	
	/**
	 * Compares the file's canonical path with the list entries. When that path cannot be resolved,
	 * the user is told and true is returned, so the caller skips the file as if it were already
	 * listed.
	 */
	private boolean fileAlreadyExistsInSourceFileList(File file)
	{
		String fileName;
		try
		{
			fileName = file.getCanonicalPath();
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(this, "Error resolving canonical path for file \"" + file.getAbsolutePath() +
					"\". Cannot add file. (" + e + ")", "New Project Wizard", JOptionPane.WARNING_MESSAGE);
			return true; // well, not really, but this way it will be skipped.
		}
		
        for (int srcFileIndex = 0; srcFileIndex < sourceFilesListModel.getSize(); srcFileIndex++)
        	if (fileName.equals(sourceFilesListModel.getElementAt(srcFileIndex)))
        		return true;
        
        return false;
	}
	
	/**
	 * Returns the index of the first entry whose text ends in "." + extension, or -1. The match
	 * ignores case: "main.S" matches both "s" and "S".
	 */
	private int findExtensionInSourceFileList(String extension)
	{
        for (int i = 0; i < sourceFilesListModel.getSize(); i++)
		{
			String fileName = sourceFilesListModel.getElementAt(i).toString();
			// An entry with no dot is skipped. A dot only in a folder name gives a suffix such as
			// ".d/prog", which matches no extension.
			int lastDotIndex = fileName.lastIndexOf('.');
			
			if (lastDotIndex >= 0)
			{
				String curExtension = fileName.substring(lastDotIndex);
				if (curExtension.equalsIgnoreCase("." + extension))
					return i;
			}
		}
        
        return -1;
	}
	
	/**
	 * Shared by Up and Down. User files move within the range below the sample block: the highest
	 * place they can reach is index numSampleFiles, and a move past either end of the range is
	 * ignored.
	 */
	private void btnUpDownActionPerformed(ActionEvent evt)
	{
		int[] selIndices = lstSourceFiles.getSelectedIndices();
		// An empty selection has nothing to move.
		if (selIndices.length == 0)
			return;
		
		// make sure none of the items to move are sample source files
		for (int selIndex = 0; selIndex < selIndices.length; selIndex++)
		{
			// The request is refused as a whole: if any selected entry is a sample file, nothing
			// moves.
			if (sourceFilesListModel.getElementAt(selIndices[selIndex]) instanceof SampleSourceFile)
			{
				JOptionPane.showMessageDialog(this, "Sample source files are fixed in position!", "New Project Wizard", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		// Find the actual number of sample files in the list. This is deterministic because the user can't add files
		// before the sample source files, nor can they move files above or between the sample source files. (below,
		// maybe).
		int numSampleFiles = 0;
		// Counts the sample block at the top. For [S1, S2, a, b] with S1 and S2 samples the count
		// is 2, so index 2 is the highest place a user file may reach.
		while (numSampleFiles < sourceFilesListModel.getSize() && sourceFilesListModel.getElementAt(numSampleFiles) instanceof SampleSourceFile)
			numSampleFiles++;
		
		int moveAmount;
		if (evt.getSource() == btnUp)
		{
			// getSelectedIndices is ascending, so element 0 is the topmost entry; if it already
			// sits right below the samples, Up does nothing.
			if (selIndices[0] == numSampleFiles)
				return;
			
			moveAmount = -1;
		}
		else if (evt.getSource() == btnDown)
		{			
			// Likewise, if the lowest selected entry is already last, Down does nothing.
			if (selIndices[selIndices.length-1] == sourceFilesListModel.getSize() - 1)
				return;
			
			moveAmount = 1;
		}
		else
			throw new IllegalStateException("Invalid source for selectSourceBtnUpDownActionPerformed.");
		
		// store a list of all currently-selected objects
		Object[] selObjs = new Object[selIndices.length];
		// The objects are saved before removal because removal shifts the indices.
		for (int selIndex = 0; selIndex < selIndices.length; selIndex++)
			selObjs[selIndex] = sourceFilesListModel.getElementAt(selIndices[selIndex]);
		
		// move each item up or down depending on moveAmount
		for (int selIndex = selIndices.length-1; selIndex >= 0; selIndex--)
		{
			// Removing from the highest index down keeps the lower indices valid. For Down on [S1,
			// S2, a, b, c] with a and b selected, removing 3 and then 2 leaves [S1, S2, c], and
			// the target indices become 3 and 4.
			sourceFilesListModel.removeElementAt(selIndices[selIndex]);		
			selIndices[selIndex] += moveAmount;
		}
		
		// Reinserting in ascending order rebuilds the block: a at 3, then b at 4, gives [S1, S2,
		// c, a, b], and the selection follows to 3 and 4.
		for (int selIndex = 0; selIndex < selIndices.length; selIndex++)
			sourceFilesListModel.add(selIndices[selIndex], selObjs[selIndex]);
		
		lstSourceFiles.setSelectedIndices(selIndices);
	}
	
	/**
	 * The flag is set before the worker starts, so combo events during the refill are ignored; the
	 * worker clears it on the event thread when it is done. As a daemon, the thread does not keep
	 * the program alive if the dialog closes mid-query.
	 */
	private void startCableEnumerationThread()
	{
		cableEnumerationInProgress = true;
		Thread thread = new Thread(new CableEnumerationThread(this));
		thread.setDaemon(true);
		thread.start();
	}
	
	/**
	 * Dispatches to the validator for the given card; an index outside 0 to 5 does nothing.
	 */
	private void validateCardAtIndex(int cardIndex)
	{
		switch (cardIndex)
		{
		case CARD_NAME_AND_DIRECTORY_INDEX:
			validateNameDirCard();
			break;
		case CARD_SYSTEM_INDEX:
			validateSystemCard();
			break;
		case CARD_PROGRAM_TYPE_INDEX:
			validateProgTypeCard();
			break;
		case CARD_PROGRAM_DETAILS_INDEX:
			validateProgDetailsCard();
			break;
		case CARD_SYSTEM_PARAMETERS_INDEX:
			validateSystemParamsCard();
			break;
		case CARD_MEMORY_SETTINGS_INDEX:
			validateMemorySettingsCard();
			break;
		}
	}
	
	/**
	 * Recurses depth first, so every nested control is switched, not only direct children. Each
	 * child container is switched after its own children, and the container passed in keeps its
	 * own state.
	 */
	void setContainerEnabledStatus(final Container uiObjContainer, final boolean enabled)
	{
		for (int compIndex = 0; compIndex < uiObjContainer.getComponentCount(); compIndex++)
		{
			Component curComponent = uiObjContainer.getComponent(compIndex);
			
			if (curComponent instanceof Container)
				setContainerEnabledStatus((Container)curComponent, enabled);
			
			curComponent.setEnabled(enabled);
		}
	}
	
	/**
	 * Text of the name field as typed.
	 */
	public String getProjectName() { return txtProjectName.getText(); }
	
	/**
	 * Directory text as typed; Finish creates the directory if it is missing.
	 */
	public String getProjectDirectory() { return txtProjectDir.getText(); }
	
	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	@SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        btnCancel = new JButton();
        btnFinish = new JButton();
        btnNext = new JButton();
        btnBack = new JButton();
        pnlMain = new JPanel();
        cardNameDir = new JPanel();
        lblNameDirTitle = new JLabel();
        lblProjectName = new JLabel();
        txtProjectName = new JTextField();
        lblProjectDir = new JLabel();
        txtProjectDir = new JTextField();
        btnProjectDirBrowse = new JButton();
        cardSystem = new JPanel();
        pnlSystemDetails = new JPanel();
        lblSysInfoFile = new JLabel();
        btnSysInfoFileBrowse = new JButton();
        lblSOF = new JLabel();
        txtSOF = new JTextField();
        btnSOFBrowse = new JButton();
        txtSysInfoFile = new JTextField();
        scrollSOFDesc = new JScrollPane();
        pnlSOFDesc = new JTextPane();
        scrollJDIDesc = new JScrollPane();
        pnlJDIDesc = new JTextPane();
        btnJDIBrowse = new JButton();
        txtJDI = new JTextField();
        lblJDI = new JLabel();
        pnlSelectSystem = new JPanel();
        cmbSelectSystem = new JComboBox<Object>();
        btnSystemDocumentation = new JButton();
        scrollSystemDesc = new JScrollPane();
        txtSystemDesc = new JTextArea();
        lblSystemTitle = new JLabel();
        cardProgType = new JPanel();
        lblProgType = new JLabel();
        lblProgTypeTitle = new JLabel();
        cmbProgramType = new JComboBox<Object>();
        pnlSampleProgram = new JPanel();
        scrollSampleProgram = new JScrollPane();
        lstSampleProgram = new JList<Object>();
        scrollSampleProgramDetails = new JScrollPane();
        txtSampleProgramDetails = new JTextArea();
        scrollSampleProgramDesc = new JScrollPane();
        txtSampleProgramDesc = new JTextArea();
        scrollProgTypeDesc = new JScrollPane();
        txtProgTypeDesc = new JTextPane();
        chkSampleProgram = new JCheckBox();
        cardProgDetails = new JPanel();
        lblProgramDetailsTitle = new JLabel();
        pnlSourceFiles = new JPanel();
        lblSourceFilesTitleMsg = new JLabel();
        scrollSourceFiles = new JScrollPane();
        lstSourceFiles = new JList<Object>();
        btnAdd = new JButton();
        btnRemove = new JButton();
        btnDown = new JButton();
        btnUp = new JButton();
        pnlProgramOptions = new JPanel();
        lblStartSymbol = new JLabel();
        txtStartSymbol = new JTextField();
        txtCompilerFlags = new JTextField();
        lblCompilerFlags = new JLabel();
        lblLinkerFlags = new JLabel();
        txtLinkerFlags = new JTextField();
        chkUseSmallCLib = new JCheckBox();
        chkEmulateUnimpInst = new JCheckBox();
        lblBSPTcl = new JLabel();
        txtBSPTcl = new JTextField();
        btnBSPTclBrowse = new JButton();
        cardMemorySettings = new JPanel();
        lblSystemParametersTitle3 = new JLabel();
        pnlResetExceptionVectors = new JPanel();
        lblMemSettingsResetAddrTitle = new JLabel();
        lblMemSettingsExceptionAddrTitle = new JLabel();
        lblMemSettingsResetAddr = new JLabel();
        lblMemSettingsExceptionAddr = new JLabel();
        pnlMemoryOptions = new JPanel();
        sectionText = new SectionConfigPnl();
        sectionData = new SectionConfigPnl();
        scrollMemoryOptionsDesc = new JScrollPane();
        pnlMemoryOptionsDesc = new JTextPane();
        cardSystemParams = new JPanel();
        lblSystemParamsTitle = new JLabel();
        pnlSystemParams = new JPanel();
        lblHostConnection = new JLabel();
        cmbHostConnection = new JComboBox<Object>();
        cmbProcessor = new JComboBox<Object>();
        lblProcessor = new JLabel();
        btnCableRefresh = new JButton();
        lblTerminal = new JLabel();
        cmbTerminal = new JComboBox<Object>();
        lblSysParamsResetAddrTitle = new JLabel();
        lblSysParamsExceptionAddrTitle = new JLabel();
        lblSysParamsResetAddr = new JLabel();
        lblSysParamsExceptionAddr = new JLabel();
        sepMain = new JSeparator();
        scrollErrors = new JScrollPane();
        lstMessages = new JList<Object>();

        // The same close behaviour the constructor sets again after initComponents.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setTitle("New Project Wizard");

        btnCancel.setMnemonic('C');
        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnCancelActionPerformed(evt);
            }
        });

        btnFinish.setMnemonic('F');
        btnFinish.setText("Finish");
        btnFinish.setEnabled(false);
        btnFinish.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnFinishActionPerformed(evt);
            }
        });

        btnNext.setMnemonic('N');
        btnNext.setText("Next >");
        btnNext.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnNextActionPerformed(evt);
            }
        });

        btnBack.setMnemonic('B');
        btnBack.setText("< Back");
        btnBack.setEnabled(false);
        btnBack.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnBackActionPerformed(evt);
            }
        });

        // Cards are added below under the names "0" to "5"; CardLayout starts on the first one
        // added, card "0".
        pnlMain.setLayout(new CardLayout());

        lblNameDirTitle.setBackground(new Color(255, 255, 255));
        lblNameDirTitle.setFont(new Font("Tahoma", Font.BOLD, 18)); // NOI18N
        lblNameDirTitle.setText(" Specify a project name and directory");
        lblNameDirTitle.setBorder(BorderFactory.createEtchedBorder());
        lblNameDirTitle.setOpaque(true);

        lblProjectName.setText("Project name:");

        lblProjectDir.setText("Project directory:");

        btnProjectDirBrowse.setText("Browse...");
        btnProjectDirBrowse.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnProjectDirBrowseActionPerformed(evt);
            }
        });

        GroupLayout cardNameDirLayout = new GroupLayout(cardNameDir);
        cardNameDir.setLayout(cardNameDirLayout);
        cardNameDirLayout.setHorizontalGroup(
            cardNameDirLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(lblNameDirTitle, GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
            .addGroup(cardNameDirLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(cardNameDirLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, cardNameDirLayout.createSequentialGroup()
                        .addComponent(txtProjectDir, GroupLayout.DEFAULT_SIZE, 514, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnProjectDirBrowse))
                    .addComponent(txtProjectName, GroupLayout.DEFAULT_SIZE, 599, Short.MAX_VALUE)
                    .addGroup(cardNameDirLayout.createSequentialGroup()
                        .addGroup(cardNameDirLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblProjectDir)
                            .addComponent(lblProjectName))
                        .addGap(0, 515, Short.MAX_VALUE)))
                .addContainerGap())
        );
        cardNameDirLayout.setVerticalGroup(
            cardNameDirLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(cardNameDirLayout.createSequentialGroup()
                .addComponent(lblNameDirTitle, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblProjectDir)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(cardNameDirLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtProjectDir, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnProjectDirBrowse))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblProjectName)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtProjectName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(369, Short.MAX_VALUE))
        );

        // The card names match the CARD_ indices, so String.valueOf(currentCardIndex) shows the
        // right card.
        pnlMain.add(cardNameDir, "0");

        pnlSystemDetails.setBorder(BorderFactory.createTitledBorder("System details"));

        lblSysInfoFile.setText("System description file (PTF, Qsys or SOPCInfo):");

        btnSysInfoFileBrowse.setText("Browse...");
        btnSysInfoFileBrowse.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnSysInfoFileBrowseActionPerformed(evt);
            }
        });

        lblSOF.setText("Quartus II programming (SOF) file (optional):");

        btnSOFBrowse.setText("Browse...");
        btnSOFBrowse.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnSOFBrowseActionPerformed(evt);
            }
        });

        scrollSOFDesc.setBorder(null);
        scrollSOFDesc.setViewportBorder(BorderFactory.createEtchedBorder());

        pnlSOFDesc.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        pnlSOFDesc.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        pnlSOFDesc.setEditable(false);
        pnlSOFDesc.setText("The SOF file represents the FPGA programming file for the Nios II system. If it is specified here, then the Monitor Program can be used to download this programming file onto the board. Otherwise, the system will need to be downloaded using some other method (for example, by using Quartus II).");
        pnlSOFDesc.setFocusable(false);
        pnlSOFDesc.setOpaque(false);
        scrollSOFDesc.setViewportView(pnlSOFDesc);

        scrollJDIDesc.setBorder(null);
        scrollJDIDesc.setViewportBorder(BorderFactory.createEtchedBorder());

        pnlJDIDesc.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        pnlJDIDesc.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        pnlJDIDesc.setEditable(false);
        pnlJDIDesc.setText("The JDI file is required for multiprocessor systems designed in Qsys. It stores the JTAG Device IDs. These IDs are needed for communication between the Monitor Program and the system's multiple processors and JTAG UARTs .");
        pnlJDIDesc.setFocusable(false);
        pnlJDIDesc.setOpaque(false);
        scrollJDIDesc.setViewportView(pnlJDIDesc);

        btnJDIBrowse.setText("Browse...");
        btnJDIBrowse.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnJDIBrowseActionPerformed(evt);
            }
        });

        lblJDI.setText("Quartus II JTAG debugging information (JDI) file (optional):");

        GroupLayout pnlSystemDetailsLayout = new GroupLayout(pnlSystemDetails);
        pnlSystemDetails.setLayout(pnlSystemDetailsLayout);
        pnlSystemDetailsLayout.setHorizontalGroup(
            pnlSystemDetailsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSystemDetailsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlSystemDetailsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblSysInfoFile)
                    .addGroup(GroupLayout.Alignment.TRAILING, pnlSystemDetailsLayout.createSequentialGroup()
                        .addComponent(txtSysInfoFile, GroupLayout.DEFAULT_SIZE, 478, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSysInfoFileBrowse))
                    .addComponent(lblSOF)
                    .addGroup(pnlSystemDetailsLayout.createSequentialGroup()
                        .addComponent(txtSOF, GroupLayout.DEFAULT_SIZE, 478, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSOFBrowse))
                    .addComponent(scrollSOFDesc, GroupLayout.DEFAULT_SIZE, 563, Short.MAX_VALUE)
                    .addComponent(lblJDI)
                    .addGroup(pnlSystemDetailsLayout.createSequentialGroup()
                        .addComponent(txtJDI, GroupLayout.DEFAULT_SIZE, 478, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnJDIBrowse))
                    .addComponent(scrollJDIDesc, GroupLayout.DEFAULT_SIZE, 563, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlSystemDetailsLayout.setVerticalGroup(
            pnlSystemDetailsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSystemDetailsLayout.createSequentialGroup()
                .addComponent(lblSysInfoFile)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSystemDetailsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtSysInfoFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSysInfoFileBrowse))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblSOF)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSystemDetailsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtSOF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSOFBrowse))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollSOFDesc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(lblJDI)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSystemDetailsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtJDI, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnJDIBrowse))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollJDIDesc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(12, Short.MAX_VALUE))
        );

        pnlSelectSystem.setBorder(BorderFactory.createTitledBorder("Select a system"));

        // Each selection change runs cmbSelectSystemItemStateChanged, which fills, locks or clears
        // the file fields below.
        cmbSelectSystem.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent evt)
            {
                cmbSelectSystemItemStateChanged(evt);
            }
        });

        btnSystemDocumentation.setText("Documentation");
        btnSystemDocumentation.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnSystemDocumentationActionPerformed(evt);
            }
        });

        txtSystemDesc.setColumns(20);
        txtSystemDesc.setEditable(false);
        txtSystemDesc.setLineWrap(true);
        txtSystemDesc.setRows(5);
        txtSystemDesc.setWrapStyleWord(true);
        scrollSystemDesc.setViewportView(txtSystemDesc);

        GroupLayout pnlSelectSystemLayout = new GroupLayout(pnlSelectSystem);
        pnlSelectSystem.setLayout(pnlSelectSystemLayout);
        pnlSelectSystemLayout.setHorizontalGroup(
            pnlSelectSystemLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, pnlSelectSystemLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlSelectSystemLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(scrollSystemDesc, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 563, Short.MAX_VALUE)
                    .addGroup(pnlSelectSystemLayout.createSequentialGroup()
                        .addComponent(cmbSelectSystem, 0, 452, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnSystemDocumentation)))
                .addContainerGap())
        );
        pnlSelectSystemLayout.setVerticalGroup(
            pnlSelectSystemLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSelectSystemLayout.createSequentialGroup()
                .addGroup(pnlSelectSystemLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cmbSelectSystem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnSystemDocumentation))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollSystemDesc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        lblSystemTitle.setBackground(new Color(255, 255, 255));
        lblSystemTitle.setFont(new Font("Tahoma", Font.BOLD, 18)); // NOI18N
        lblSystemTitle.setText(" Specify a system");
        lblSystemTitle.setBorder(BorderFactory.createEtchedBorder());
        lblSystemTitle.setOpaque(true);

        GroupLayout cardSystemLayout = new GroupLayout(cardSystem);
        cardSystem.setLayout(cardSystemLayout);
        cardSystemLayout.setHorizontalGroup(
            cardSystemLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(lblSystemTitle, GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
            .addGroup(GroupLayout.Alignment.TRAILING, cardSystemLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(cardSystemLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(pnlSystemDetails, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlSelectSystem, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        cardSystemLayout.setVerticalGroup(
            cardSystemLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(cardSystemLayout.createSequentialGroup()
                .addComponent(lblSystemTitle, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSelectSystem, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSystemDetails, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlMain.add(cardSystem, "1");

        lblProgType.setText("Program Type:");

        lblProgTypeTitle.setBackground(new Color(255, 255, 255));
        lblProgTypeTitle.setFont(new Font("Tahoma", Font.BOLD, 18)); // NOI18N
        lblProgTypeTitle.setText(" Specify a program type");
        lblProgTypeTitle.setBorder(BorderFactory.createEtchedBorder());
        lblProgTypeTitle.setOpaque(true);

        // Each selection change runs cmbProgramTypeItemStateChanged, which may ask before clearing
        // the source files.
        cmbProgramType.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent evt)
            {
                cmbProgramTypeItemStateChanged(evt);
            }
        });

        pnlSampleProgram.setBorder(BorderFactory.createTitledBorder("Select a sample program"));

        // Selecting a sample loads its files and settings through lstSampleProgramValueChanged.
        lstSampleProgram.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged(ListSelectionEvent evt)
            {
                lstSampleProgramValueChanged(evt);
            }
        });
        scrollSampleProgram.setViewportView(lstSampleProgram);

        txtSampleProgramDetails.setColumns(20);
        txtSampleProgramDetails.setEditable(false);
        txtSampleProgramDetails.setLineWrap(true);
        txtSampleProgramDetails.setRows(5);
        txtSampleProgramDetails.setWrapStyleWord(true);
        scrollSampleProgramDetails.setViewportView(txtSampleProgramDetails);

        txtSampleProgramDesc.setColumns(20);
        txtSampleProgramDesc.setEditable(false);
        txtSampleProgramDesc.setLineWrap(true);
        txtSampleProgramDesc.setRows(5);
        txtSampleProgramDesc.setWrapStyleWord(true);
        scrollSampleProgramDesc.setViewportView(txtSampleProgramDesc);

        GroupLayout pnlSampleProgramLayout = new GroupLayout(pnlSampleProgram);
        pnlSampleProgram.setLayout(pnlSampleProgramLayout);
        pnlSampleProgramLayout.setHorizontalGroup(
            pnlSampleProgramLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSampleProgramLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollSampleProgram, GroupLayout.PREFERRED_SIZE, 168, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSampleProgramLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(scrollSampleProgramDetails, GroupLayout.DEFAULT_SIZE, 389, Short.MAX_VALUE)
                    .addComponent(scrollSampleProgramDesc, GroupLayout.DEFAULT_SIZE, 389, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlSampleProgramLayout.setVerticalGroup(
            pnlSampleProgramLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, pnlSampleProgramLayout.createSequentialGroup()
                .addGroup(pnlSampleProgramLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.LEADING, pnlSampleProgramLayout.createSequentialGroup()
                        .addComponent(scrollSampleProgramDesc, GroupLayout.PREFERRED_SIZE, 62, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(scrollSampleProgramDetails, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE))
                    .addComponent(scrollSampleProgram, GroupLayout.DEFAULT_SIZE, 277, Short.MAX_VALUE))
                .addContainerGap())
        );

        scrollProgTypeDesc.setOpaque(false);

        txtProgTypeDesc.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        txtProgTypeDesc.setBorder(null);
        txtProgTypeDesc.setEditable(false);
        txtProgTypeDesc.setOpaque(false);
        scrollProgTypeDesc.setViewportView(txtProgTypeDesc);

        // Starts checked. populateSampleProgramsList unchecks it once a program type is chosen and
        // enables it only when compatible samples exist.
        chkSampleProgram.setSelected(true);
        chkSampleProgram.setText("Include a sample program with the project");
        chkSampleProgram.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent evt)
            {
                chkSampleProgramItemStateChanged(evt);
            }
        });

        GroupLayout cardProgTypeLayout = new GroupLayout(cardProgType);
        cardProgType.setLayout(cardProgTypeLayout);
        cardProgTypeLayout.setHorizontalGroup(
            cardProgTypeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(lblProgTypeTitle, GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
            .addGroup(cardProgTypeLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(cardProgTypeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(cardProgTypeLayout.createSequentialGroup()
                        .addComponent(lblProgType)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cmbProgramType, 0, 524, Short.MAX_VALUE))
                    .addComponent(chkSampleProgram)
                    .addComponent(pnlSampleProgram, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(scrollProgTypeDesc, GroupLayout.DEFAULT_SIZE, 599, Short.MAX_VALUE))
                .addContainerGap())
        );
        cardProgTypeLayout.setVerticalGroup(
            cardProgTypeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(cardProgTypeLayout.createSequentialGroup()
                .addComponent(lblProgTypeTitle, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(cardProgTypeLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblProgType)
                    .addComponent(cmbProgramType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollProgTypeDesc, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(chkSampleProgram)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSampleProgram, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlMain.add(cardProgType, "2");

        lblProgramDetailsTitle.setBackground(new Color(255, 255, 255));
        lblProgramDetailsTitle.setFont(new Font("Tahoma", Font.BOLD, 18)); // NOI18N
        lblProgramDetailsTitle.setText(" Specify program details");
        lblProgramDetailsTitle.setBorder(BorderFactory.createEtchedBorder());
        lblProgramDetailsTitle.setOpaque(true);

        pnlSourceFiles.setBorder(BorderFactory.createTitledBorder("Source files"));

        lblSourceFilesTitleMsg.setText("First source file is used to determine the name of the binary program file.");

        scrollSourceFiles.setViewportView(lstSourceFiles);

        btnAdd.setText("Add...");
        btnAdd.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnAddActionPerformed(evt);
            }
        });

        btnRemove.setText("Remove");
        btnRemove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnRemoveActionPerformed(evt);
            }
        });

        btnDown.setText("Down");
        btnDown.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnDownActionPerformed(evt);
            }
        });

        btnUp.setText("Up");
        btnUp.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnUpActionPerformed(evt);
            }
        });

        GroupLayout pnlSourceFilesLayout = new GroupLayout(pnlSourceFiles);
        pnlSourceFiles.setLayout(pnlSourceFilesLayout);
        pnlSourceFilesLayout.setHorizontalGroup(
            pnlSourceFilesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSourceFilesLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlSourceFilesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblSourceFilesTitleMsg)
                    .addComponent(scrollSourceFiles, GroupLayout.DEFAULT_SIZE, 486, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSourceFilesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnlSourceFilesLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                        .addComponent(btnUp, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btnDown, GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE))
                    .addComponent(btnAdd, GroupLayout.DEFAULT_SIZE, 71, Short.MAX_VALUE)
                    .addComponent(btnRemove, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Gives the four source list buttons the same width.
        pnlSourceFilesLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnAdd, btnDown, btnRemove, btnUp});

        pnlSourceFilesLayout.setVerticalGroup(
            pnlSourceFilesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSourceFilesLayout.createSequentialGroup()
                .addComponent(lblSourceFilesTitleMsg)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSourceFilesLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(pnlSourceFilesLayout.createSequentialGroup()
                        .addComponent(btnAdd)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnRemove)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 105, Short.MAX_VALUE)
                        .addComponent(btnUp)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnDown))
                    .addComponent(scrollSourceFiles, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 209, Short.MAX_VALUE))
                .addContainerGap())
        );

        pnlProgramOptions.setBorder(BorderFactory.createTitledBorder("Program options"));

        lblStartSymbol.setText("Start symbol:");

        // These defaults are the ones resetProgramSettings restores.
        txtStartSymbol.setText("_start");

        txtCompilerFlags.setText("-g -O1 -ffunction-sections -fverbose-asm -fno-inline");
        txtCompilerFlags.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                txtCompilerFlagsActionPerformed(evt);
            }
        });

        lblCompilerFlags.setText("Additional compiler flags:");
        lblCompilerFlags.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));

        lblLinkerFlags.setText("Additional linker flags:");

        chkUseSmallCLib.setText("Use small C library");

        chkEmulateUnimpInst.setSelected(true);
        chkEmulateUnimpInst.setText("Emulate unimplemented instructions");

        lblBSPTcl.setText("BSP settings Tcl script (optional):");

        btnBSPTclBrowse.setText("Browse...");
        btnBSPTclBrowse.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnBSPTclBrowseActionPerformed(evt);
            }
        });

        GroupLayout pnlProgramOptionsLayout = new GroupLayout(pnlProgramOptions);
        pnlProgramOptions.setLayout(pnlProgramOptionsLayout);
        pnlProgramOptionsLayout.setHorizontalGroup(
            pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                        .addComponent(chkUseSmallCLib)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 182, Short.MAX_VALUE)
                        .addComponent(chkEmulateUnimpInst).addGap(71, 71, 71))
                    .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                        .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblLinkerFlags)
                            .addComponent(lblCompilerFlags))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txtCompilerFlags, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)
                            .addComponent(txtLinkerFlags, GroupLayout.DEFAULT_SIZE, 440, Short.MAX_VALUE)))
                    .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                        .addComponent(lblStartSymbol)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtStartSymbol, GroupLayout.DEFAULT_SIZE, 495, Short.MAX_VALUE))
                    .addComponent(lblBSPTcl)
                    .addGroup(GroupLayout.Alignment.TRAILING, pnlProgramOptionsLayout.createSequentialGroup()
                        .addComponent(txtBSPTcl, GroupLayout.DEFAULT_SIZE, 478, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnBSPTclBrowse)))
                .addContainerGap())
        );
        pnlProgramOptionsLayout.setVerticalGroup(
            pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlProgramOptionsLayout.createSequentialGroup()
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblStartSymbol)
                .addComponent(txtStartSymbol, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblCompilerFlags)
                .addComponent(txtCompilerFlags, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblLinkerFlags)
                .addComponent(txtLinkerFlags, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(chkUseSmallCLib)
                .addComponent(chkEmulateUnimpInst))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblBSPTcl)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlProgramOptionsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(txtBSPTcl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnBSPTclBrowse))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout cardProgDetailsLayout = new GroupLayout(cardProgDetails);
        cardProgDetails.setLayout(cardProgDetailsLayout);
        cardProgDetailsLayout.setHorizontalGroup(
            cardProgDetailsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(lblProgramDetailsTitle, GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
            .addGroup(cardProgDetailsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(cardProgDetailsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(pnlSourceFiles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlProgramOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        cardProgDetailsLayout.setVerticalGroup(
            cardProgDetailsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(cardProgDetailsLayout.createSequentialGroup()
                .addComponent(lblProgramDetailsTitle, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSourceFiles, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlProgramOptions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        pnlMain.add(cardProgDetails, "3");

        lblSystemParametersTitle3.setBackground(new Color(255, 255, 255));
        lblSystemParametersTitle3.setFont(new Font("Tahoma", Font.BOLD, 18)); // NOI18N
        lblSystemParametersTitle3.setText(" Specify program memory settings");
        lblSystemParametersTitle3.setBorder(BorderFactory.createEtchedBorder());
        lblSystemParametersTitle3.setOpaque(true);

        pnlResetExceptionVectors.setBorder(BorderFactory.createTitledBorder("Processor's reset and exception vectors (read-only)"));

        lblMemSettingsResetAddrTitle.setText("Reset vector address (hex):");

        lblMemSettingsExceptionAddrTitle.setText("Exception vector address (hex):");

        // Placeholder values; cmbProcessorItemStateChanged overwrites all four address labels from
        // the selected processor.
        lblMemSettingsResetAddr.setText("0");

        lblMemSettingsExceptionAddr.setText("20");

        GroupLayout pnlResetExceptionVectorsLayout = new GroupLayout(pnlResetExceptionVectors);
        pnlResetExceptionVectors.setLayout(pnlResetExceptionVectorsLayout);
        pnlResetExceptionVectorsLayout.setHorizontalGroup(
            pnlResetExceptionVectorsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlResetExceptionVectorsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlResetExceptionVectorsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblMemSettingsExceptionAddrTitle)
                    .addComponent(lblMemSettingsResetAddrTitle, GroupLayout.PREFERRED_SIZE, 136, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlResetExceptionVectorsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblMemSettingsResetAddr)
                    .addComponent(lblMemSettingsExceptionAddr))
                .addContainerGap(400, Short.MAX_VALUE))
        );
        pnlResetExceptionVectorsLayout.setVerticalGroup(
            pnlResetExceptionVectorsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlResetExceptionVectorsLayout.createSequentialGroup()
                .addGroup(pnlResetExceptionVectorsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblMemSettingsResetAddrTitle)
                    .addComponent(lblMemSettingsResetAddr))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlResetExceptionVectorsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblMemSettingsExceptionAddrTitle)
                    .addComponent(lblMemSettingsExceptionAddr))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pnlMemoryOptions.setBorder(BorderFactory.createTitledBorder("Memory options"));

        scrollMemoryOptionsDesc.setBorder(null);
        scrollMemoryOptionsDesc.setViewportBorder(BorderFactory.createEtchedBorder());

        pnlMemoryOptionsDesc.setBackground(UIManager.getDefaults().getColor("Panel.background"));
        pnlMemoryOptionsDesc.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        pnlMemoryOptionsDesc.setEditable(false);
        pnlMemoryOptionsDesc.setText("Here you can specify the starting addresses of sections identified by .text and .data assembler directives. These addresses can be in the same or in different memories (on-chip, SDRAM, ...). They can be used to ensure that the .text and .data sections do not overlap with other sections, such as .reset and .exceptions. If .text and .data are specified to have the same address, the .data section will be placed right after the .text section by the linker.");
        pnlMemoryOptionsDesc.setFocusable(false);
        pnlMemoryOptionsDesc.setOpaque(false);
        scrollMemoryOptionsDesc.setViewportView(pnlMemoryOptionsDesc);

        GroupLayout pnlMemoryOptionsLayout = new GroupLayout(pnlMemoryOptions);
        pnlMemoryOptions.setLayout(pnlMemoryOptionsLayout);
        pnlMemoryOptionsLayout.setHorizontalGroup(
            pnlMemoryOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, pnlMemoryOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlMemoryOptionsLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(scrollMemoryOptionsDesc, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 563, Short.MAX_VALUE)
                    .addComponent(sectionText, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 563, Short.MAX_VALUE)
                    .addComponent(sectionData, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 563, Short.MAX_VALUE))
                .addContainerGap())
        );
        pnlMemoryOptionsLayout.setVerticalGroup(
            pnlMemoryOptionsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlMemoryOptionsLayout.createSequentialGroup()
                .addComponent(scrollMemoryOptionsDesc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sectionText, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sectionData, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout cardMemorySettingsLayout = new GroupLayout(cardMemorySettings);
        cardMemorySettings.setLayout(cardMemorySettingsLayout);
        cardMemorySettingsLayout.setHorizontalGroup(
            cardMemorySettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(lblSystemParametersTitle3, GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
            .addGroup(cardMemorySettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(cardMemorySettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(pnlResetExceptionVectors, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlMemoryOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        cardMemorySettingsLayout.setVerticalGroup(
            cardMemorySettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(cardMemorySettingsLayout.createSequentialGroup()
                .addComponent(lblSystemParametersTitle3, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlResetExceptionVectors, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlMemoryOptions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(98, Short.MAX_VALUE))
        );

        // Memory settings goes in as card "5" before system parameters goes in as "4"; only the
        // names decide what Next and Back show.
        pnlMain.add(cardMemorySettings, "5");

        lblSystemParamsTitle.setBackground(new Color(255, 255, 255));
        lblSystemParamsTitle.setFont(new Font("Tahoma", Font.BOLD, 18)); // NOI18N
        lblSystemParamsTitle.setText(" Specify system parameters");
        lblSystemParamsTitle.setBorder(BorderFactory.createEtchedBorder());
        lblSystemParamsTitle.setOpaque(true);

        pnlSystemParams.setBorder(BorderFactory.createTitledBorder("System parameters"));

        lblHostConnection.setText("Host connection:");

        // The item listener records the user's cable choice for reselection after a refresh.
        cmbHostConnection.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent evt)
            {
                cmbHostConnectionItemStateChanged(evt);
            }
        });
        cmbHostConnection.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                cmbHostConnectionActionPerformed(evt);
            }
        });

        // Every processor change reloads that processor's memory and terminal devices and vector
        // addresses.
        cmbProcessor.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent evt)
            {
                cmbProcessorItemStateChanged(evt);
            }
        });

        lblProcessor.setText("Processor:");

        btnCableRefresh.setText("Refresh");
        btnCableRefresh.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                btnCableRefreshActionPerformed(evt);
            }
        });

        lblTerminal.setText("Terminal device:");

        cmbTerminal.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                cmbTerminalActionPerformed(evt);
            }
        });

        lblSysParamsResetAddrTitle.setText("Reset vector address:");

        lblSysParamsExceptionAddrTitle.setText("Exception vector address:");

        lblSysParamsResetAddr.setText("0x0");

        lblSysParamsExceptionAddr.setText("0x20");

        GroupLayout pnlSystemParamsLayout = new GroupLayout(pnlSystemParams);
        pnlSystemParams.setLayout(pnlSystemParamsLayout);
        pnlSystemParamsLayout.setHorizontalGroup(
            pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSystemParamsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblProcessor)
                    .addComponent(lblHostConnection)
                    .addComponent(lblTerminal))
                .addGap(2, 2, 2)
                .addGroup(pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(cmbTerminal, 0, 480, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, pnlSystemParamsLayout.createSequentialGroup()
                        .addComponent(cmbHostConnection, 0, 403, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCableRefresh))
                    .addComponent(cmbProcessor, GroupLayout.Alignment.TRAILING, 0, 480, Short.MAX_VALUE)
                    .addGroup(pnlSystemParamsLayout.createSequentialGroup()
                        .addGroup(pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(lblSysParamsResetAddrTitle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblSysParamsExceptionAddrTitle, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblSysParamsExceptionAddr)
                            .addComponent(lblSysParamsResetAddr))))
                .addContainerGap())
        );
        pnlSystemParamsLayout.setVerticalGroup(
            pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pnlSystemParamsLayout.createSequentialGroup()
                .addGroup(pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblHostConnection)
                    .addComponent(btnCableRefresh)
                    .addComponent(cmbHostConnection, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblProcessor)
                    .addComponent(cmbProcessor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSysParamsResetAddrTitle)
                    .addComponent(lblSysParamsResetAddr))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblSysParamsExceptionAddrTitle)
                    .addComponent(lblSysParamsExceptionAddr))
                .addGap(11, 11, 11)
                .addGroup(pnlSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblTerminal)
                .addComponent(cmbTerminal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout cardSystemParamsLayout = new GroupLayout(cardSystemParams);
        cardSystemParams.setLayout(cardSystemParamsLayout);
        cardSystemParamsLayout.setHorizontalGroup(
            cardSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(lblSystemParamsTitle, GroupLayout.DEFAULT_SIZE, 619, Short.MAX_VALUE)
            .addGroup(cardSystemParamsLayout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(pnlSystemParams, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(10, 10, 10))
        );
        cardSystemParamsLayout.setVerticalGroup(
            cardSystemParamsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(cardSystemParamsLayout.createSequentialGroup()
                .addComponent(lblSystemParamsTitle, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pnlSystemParams, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(297, Short.MAX_VALUE))
        );

        pnlMain.add(cardSystemParams, "4");

        // A double-click moves the focus to the control a message is about.
        lstMessages.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent evt)
            {
                lstMessagesMouseClicked(evt);
            }
        });
        lstMessages.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent evt)
            {
                lstMessagesFocusLost(evt);
            }
        });
        scrollErrors.setViewportView(lstMessages);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(323, Short.MAX_VALUE)
                .addComponent(btnBack)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnNext)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnFinish)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(btnCancel)
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(sepMain, GroupLayout.DEFAULT_SIZE, 609, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(scrollErrors, GroupLayout.DEFAULT_SIZE, 599, Short.MAX_VALUE)))
                .addContainerGap())
            .addComponent(pnlMain, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {btnBack, btnCancel, btnFinish, btnNext});

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(pnlMain, GroupLayout.PREFERRED_SIZE, 502, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollErrors, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sepMain, GroupLayout.DEFAULT_SIZE, 9, Short.MAX_VALUE)
                .addGap(1, 1, 1)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(btnFinish)
                    .addComponent(btnNext)
                    .addComponent(btnBack)
                    .addComponent(btnCancel))
                .addContainerGap())
        );

        // Sizes the dialog from the preferred sizes above; the constructor then uses that size for
        // centring and as the minimum size.
        pack();
    }// </editor-fold>//GEN-END:initComponents

	/**
	 * Checks card 0: the directory path, any project already in it, and the name. The path need
	 * not exist. The code finds the deepest existing ancestor and requires each missing folder
	 * name to use only ASCII letters, digits and underscores, so a missing directory produces an
	 * informational message while the card can still be valid.
	 */
	private void validateNameDirCard()
	{
		String projectDir = txtProjectDir.getText();
		File projDir, validDir;
		projDir = new File(projectDir);
		validDir = projDir;
		String validDirStr = null;
		String newProjDir = null;
		boolean isDirNameValid = false;
		
		// Walks up until a folder exists. For "/home/u/work/new_proj/src" with only "/home/u/work"
		// present, validDir ends at "/home/u/work". An empty field, or a relative path whose first
		// folder is missing, runs out of parents and ends at null.
		while (validDir != null && !validDir.exists())
		{
			validDir = validDir.getParentFile();
		}
		
		if (validDir != null)
		{
			validDirStr = validDir.getAbsolutePath();
			// What follows the existing ancestor is the part still to be created, here
			// "/new_proj/src"; for an existing directory it is "".
			newProjDir = projDir.getAbsolutePath().substring(validDirStr.length());
		}
		
		if (newProjDir != null)
		{
			// Splitting on the escaped separator works for both "/" and "\". "/new_proj/src"
			// splits into "", "new_proj" and "src", and the leading empty piece passes because *
			// allows zero characters. "" splits into one empty piece, so an existing directory
			// passes.
			String[] dirNames = newProjDir.split("\\" + File.separator);
			for (int i = 0; i < dirNames.length; i++)
			{
				// The flag ends as the result of the first failing piece, or of the last piece if
				// none fails; "my proj" fails on the space and stops the loop.
				if (dirNames.length > 0)
					isDirNameValid = dirNames[i].matches("^[a-zA-Z0-9_]*$");

				if (!isDirNameValid)
					break;
			}
		}
		
		// isDirValid also needs Util.isDirectory to accept the full path as it stands now.
		boolean isDirValid = Util.isDirectory(projectDir) && isDirNameValid;
		
		if (isDirValid)
		{
			removeMessage(txtProjectDir);
		}
		else if (isDirNameValid)
		{
			// Finish will create the directory; this message is informational and does not make
			// the card invalid.
			addMessage("Project directory does not exist. The new project directory, " + "\"" +
					newProjDir + "\"" + ", will be created in " + "\"" + 
					validDirStr + "\"", MessageType.INFO, txtProjectDir, CARD_NAME_AND_DIRECTORY_INDEX);
		}
		else // !isDirValid
		{
			addMessage("Invalid project directory. Directory names must contain only alphanumeric characters and/or underscores.", MessageType.ERROR,
					txtProjectDir, CARD_NAME_AND_DIRECTORY_INDEX);
		}
		
		// The project check runs only for an existing directory. It looks for any file that
		// matches one of the project configuration filters supplied by nios2's user interface.
		boolean projectExists = false; // assume it does not exist until we prove otherwise
		
		// if the directory is valid, see if a project exists in that directory
		if (isDirValid)
		{
			File fDir = new File(projectDir);
            FileExtensionFilter[] filters = nios2.getUserInterface().getConfigFileExtFilters();
            
            for (int filterIndex = 0; filterIndex < filters.length && !projectExists; filterIndex++)
			{
				// listFiles returns null when the directory cannot be listed, and that filter is
				// then skipped.
				File[] fileListing = fDir.listFiles(filters[filterIndex]);
				if (fileListing != null)
					for (int fileIndex = 0; fileIndex < fileListing.length; fileIndex++)
					{
						if (Util.isFile(fileListing[fileIndex]))
						{
							projectExists = true;
							break;
						}
					}
			}
			
			// Both outcomes use the txtProjectDir key, so the directory field never shows more
			// than one message.
			if (!projectExists)
				removeMessage(txtProjectDir);
			else
			{
				addMessage("Error: a project already exists in the specified directory. You cannot have more than one project in a directory.", MessageType.ERROR,
						txtProjectDir, CARD_NAME_AND_DIRECTORY_INDEX);
			}
		}

		// only allow valid file names (no whitespace or funky characters except underscores)
		String projectName = txtProjectName.getText();
		
		// An empty name fails; otherwise only ASCII letters, digits and underscores pass, so
		// "lab_1" passes and "lab-1" does not.
		boolean isNameValid = projectName.length() > 0 && projectName.matches("^[a-zA-Z0-9_]*$");
		boolean isAstley = projectName.equals(ASTLEY);
		
		if (isNameValid)
		{
			removeMessage(txtProjectName);
		}
		else if (isAstley)
		{
			addMessage(ASTLEY_ERROR, MessageType.ERROR,
					txtProjectName, CARD_NAME_AND_DIRECTORY_INDEX);
		}
		else
		{
			addMessage("Invalid project name. Must contain only alphanumeric characters and/or underscores.", MessageType.ERROR,
					txtProjectName, CARD_NAME_AND_DIRECTORY_INDEX);
		}
		
		// Uses isDirNameValid rather than isDirValid, so a directory still to be created does not
		// block Next.
		boolean isValid = isNameValid && isDirNameValid && !projectExists;
		
		cardValidationFlags[CARD_NAME_AND_DIRECTORY_INDEX] = isValid;
		
		updateUI();
	}
	
	/**
	 * Checks card 1. A system must be chosen, the system description together with the JDI file
	 * must yield a SystemInfo with a processor, and any SOF or JDI path given must name an
	 * existing file. As a side effect it replaces nios2's SystemInfo and refills the processor
	 * combo, and through it the terminal and memory lists, or empties them when the description is
	 * unusable.
	 */
	private void validateSystemCard()
	{
		boolean isSelectionValid = true;
		
		// make sure a system design is selected on the cmbSelectSystem
		Object selSystemObj = cmbSelectSystem.getSelectedItem();
		// Only the prompt counts as no choice; the custom entry and sample systems go on to the
		// file checks.
		if (selSystemObj instanceof String && selSystemObj.toString().equals(STR_SELECT_SYSTEM))
		{
			addMessage("You must select a system to proceed.", MessageType.ERROR,
					cmbSelectSystem, CARD_SYSTEM_INDEX);
			// The file messages are dropped, so only the selection error shows while no system is
			// chosen.
			removeMessage(txtSysInfoFile);
			removeMessage(txtSOF);
			removeMessage(txtJDI);
			isSelectionValid = false;
		}
		else
		{
			removeMessage(cmbSelectSystem);
		}
		
		boolean isSystemInfoValid = true;
		boolean isSOFValid = true;
		boolean isJDIValid = true;

		if (isSelectionValid)
		{
			// system info validations
			SystemInfo systemInfo = SystemInfo.createNewSystemInfo(txtSysInfoFile.getText(), txtJDI.getText());
			// A null SystemInfo is still stored below, so later code sees no system info rather
			// than an older one.
			if (systemInfo == null)
				isSystemInfoValid = false;
			nios2.setSystemInfo(systemInfo);
			
			// extractAndLoadCPUDevices returns false when nios2 holds no SystemInfo, so this
			// result also covers the null case above.
			isSystemInfoValid = extractAndLoadCPUDevices();
			
			// extract and load devices for the first CPU device (this should be reset for us when extractAndLoadCPUDevices is called),
			// but if we have no CPU devices (some systems don't), then don't do this.
			if (isSystemInfoValid)
			{
				ProcessorComponent selProcessorComponent = (ProcessorComponent)cmbProcessor.getSelectedItem();
				
				// The selection comes from the processor combo just refilled; a system with no
				// processors leaves it null and fails here.
				if (selProcessorComponent == null)
					isSystemInfoValid = false;
				else
					isSystemInfoValid &= extractAndLoadMemoryDevices(selProcessorComponent.getName()) && extractAndLoadTerminalDevices(selProcessorComponent.getName());
			}
			
			if (!isSystemInfoValid)
			{
				// On failure the processor, terminal and memory lists are emptied, so no devices
				// from an earlier system remain.
				addMessage("Invalid System Information file specified.", MessageType.ERROR,
						txtSysInfoFile, CARD_SYSTEM_INDEX);
				cmbProcessor.removeAllItems();
				cmbTerminal.removeAllItems();
				sectionText.clearMemoryDevices();
				sectionData.clearMemoryDevices();
			}
			else
			{
				removeMessage(txtSysInfoFile);
			}
			
			// SOF validations
			String sofFileName = txtSOF.getText();
			
			// The SOF file is optional: an empty or blank field passes, and any other text must
			// name an existing file.
			if (sofFileName != null && sofFileName.trim().length() > 0)
			{
				if (Util.isFile(sofFileName))
					removeMessage(txtSOF);
				else
				{	
					addMessage("The specified SOF file is not a valid file. Make sure that the specified file exists. You can also choose not to specify an SOF file.",
							MessageType.ERROR, txtSOF, CARD_SYSTEM_INDEX);
					isSOFValid = false;
				}
			}
			else
			{
				removeMessage(txtSOF);
			}
			
			// JDI validations
			String jdiFileName = txtJDI.getText();
			
			// The JDI file follows the same rule as the SOF file.
			if (jdiFileName != null && jdiFileName.trim().length() > 0)
			{
				if (Util.isFile(jdiFileName))
					removeMessage(txtJDI);
				else
				{					
					addMessage("The specified JDI file is not a valid file. Make sure that the specified file exists. You can also choose not to specify an JDI file.",
							MessageType.ERROR, txtJDI, CARD_SYSTEM_INDEX);
					isJDIValid = false;
				}
			}
			else
			{
				removeMessage(txtJDI);
			}
		}
		
		// While no system is selected, the three file flags stay true and only the selection flag
		// fails.
		cardValidationFlags[CARD_SYSTEM_INDEX] = isSystemInfoValid && isSOFValid && isJDIValid && isSelectionValid;
		updateUI();
	}
	
	/**
	 * Checks card 2: it fails while the prompt is selected and enables the sample list only for a
	 * real program type.
	 */
	private void validateProgTypeCard()
	{
		boolean isValid = true;
		
		// program type
		Object selProgTypeObj = cmbProgramType.getSelectedItem();
		if (selProgTypeObj != null && selProgTypeObj.toString().equals(STR_SELECT_PROGRAM_TYPE))
		{
			addMessage("You must select a program type to proceed.", MessageType.ERROR,
					cmbProgramType, CARD_PROGRAM_TYPE_INDEX);
			lstSampleProgram.setEnabled(false);
			isValid = false;
		}
		else
		{
			lstSampleProgram.setEnabled(true);
			removeMessage(cmbProgramType);
		}
		
		cardValidationFlags[CARD_PROGRAM_TYPE_INDEX] = isValid;

		updateUI();
	}
	
	/**
	 * Checks card 3. Every type except No Program needs at least one source file; assembly adds
	 * the start symbol check and BSP the optional Tcl path check. With no program type recorded,
	 * the source check is skipped.
	 */
	private void validateProgDetailsCard()
	{
		boolean isValid = true;
		
		// source files
		if (selectedProgramType != null && !selectedProgramType.equals(STR_NO_PROGRAM) && sourceFilesListModel.isEmpty())
		{
			addMessage("You must specify at least one source file for your program.", MessageType.ERROR,
					lstSourceFiles, CARD_PROGRAM_DETAILS_INDEX);
			isValid = false;
		}
		else
			removeMessage(lstSourceFiles);
		
		// Start symbol must begin with an underscore or letter, and can contain
		// only underscores and alphanumeric characters.
		if (selectedProgramType != null && selectedProgramType.equals(STR_ASSEMBLY_PROGRAM))
		{
			// The symbol must look like an identifier: "_start" and "main2" pass, while "2main"
			// and "my-start" fail.
			if (!txtStartSymbol.getText().matches("^[a-zA-Z_][a-zA-Z0-9_]*$"))
			{
				addMessage("Invalid start symbol. Must begin with an underscore or a letter and" +
						" can only contain underscores and alphanumeric characters.", MessageType.ERROR,
						txtStartSymbol, CARD_PROGRAM_DETAILS_INDEX);
				isValid = false;
			}
			else
				removeMessage(txtStartSymbol);
		}
		
		// BSP Tcl file name, if given, must exist
		if (selectedProgramType != null && selectedProgramType.equals(STR_BSP_PROGRAM))
		{
			String tclFileName = txtBSPTcl.getText();
			
			// The Tcl script is optional in the same way as the SOF file: blank passes, other text
			// must be an existing file.
			if (tclFileName != null && tclFileName.trim().length() > 0)
			{
				if (!Util.isFile(tclFileName))
				{
					addMessage("The specified BSP settings Tcl script file is not a valid file. Make sure that the specified file exists. You can also choose not to specify a Tcl file.",
							MessageType.ERROR, txtBSPTcl, CARD_PROGRAM_DETAILS_INDEX);
					isValid = false;
				}
				else
					removeMessage(txtBSPTcl);
			}
			else
				removeMessage(txtBSPTcl);
		}
		
		cardValidationFlags[CARD_PROGRAM_DETAILS_INDEX] = isValid;
		
		updateUI();
	}
	
	private void validateSystemParamsCard()
	{
		// Nothing on the system parameters card is checked, so its flag is true whenever it is
		// validated.
		cardValidationFlags[CARD_SYSTEM_PARAMETERS_INDEX] = true;
		
		updateUI();
	}
	
	/**
	 * Checks card 5 only when memory settings apply; otherwise the card is valid. Each section
	 * needs a memory device and an offset text that Util.hexToLong accepts and that is below the
	 * device's size. If the device reports 65536, an offset that parses to 65536 is rejected and
	 * 65535 is accepted.
	 */
	private void validateMemorySettingsCard()
	{
		// clear any existing messages related to the sections, since their states
		//  may have changed
		removeMessage(sectionText);
		// Both section messages are dropped first because addMessage only adds or updates; a
		// section that is now valid would otherwise keep its old error.
		removeMessage(sectionData);
		
		boolean isValid = true;
		
		if (memorySettingsRequired())
		{
			// make sure that the .text section's memory device and offset are valid
			SystemComponentSlaveInterface textMemoryDevice = (SystemComponentSlaveInterface)sectionText.getMemoryDevice();
			// A section without a memory device makes the card invalid without adding any message.
			if (textMemoryDevice != null)
			{
				// The colour goes back to black first and turns red again below only if a check
				// fails.
				sectionText.setOffsetTextColor(Color.BLACK);
				
				try
				{
					long startOffset = Util.hexToLong(sectionText.getStartOffset());
					if (startOffset >= textMemoryDevice.getMemorySize())
					{
						sectionText.setOffsetTextColor(Color.RED);
						addMessage("The start offset for the .text memory device must not exceed the size of the memory device.", MessageType.ERROR,
								sectionText, CARD_MEMORY_SETTINGS_INDEX);
						isValid = false;
					}
				}
				catch (NumberFormatException e)
				{
					// A parse failure uses the same key, so it replaces any earlier size message
					// for this section.
					sectionText.setOffsetTextColor(Color.RED);
					addMessage("The start offset for the .text memory device must be a valid 32-bit integer.", MessageType.ERROR,
							sectionText, CARD_MEMORY_SETTINGS_INDEX);
					isValid = false;
				}
			}
			else
				isValid = false;
			
			// make sure that the .data section's memory device and offset are valid
			SystemComponentSlaveInterface dataMemoryDevice = (SystemComponentSlaveInterface)sectionData.getMemoryDevice();
			// The .data section follows exactly the same rules as .text.
			if (dataMemoryDevice != null)
			{
				sectionData.setOffsetTextColor(Color.BLACK);
				
				try
				{
					long startOffset = Util.hexToLong(sectionData.getStartOffset());
					if (startOffset >= dataMemoryDevice.getMemorySize())
					{
						sectionData.setOffsetTextColor(Color.RED);
						addMessage("The start offset for the .data memory device must not exceed the size of the memory device.", MessageType.ERROR,
								sectionData, CARD_MEMORY_SETTINGS_INDEX);
						isValid = false;
					}
				}
				catch (NumberFormatException e)
				{
					sectionData.setOffsetTextColor(Color.RED);
					addMessage("The start offset for the .data memory device must be a valid 32-bit integer.", MessageType.ERROR,
							sectionData, CARD_MEMORY_SETTINGS_INDEX);
					isValid = false;
				}
			}
			else
				isValid = false;
		}
		
		cardValidationFlags[CARD_MEMORY_SETTINGS_INDEX] = isValid;
		
		updateUI();
	}
	
	private void btnCancelActionPerformed(ActionEvent evt)
	{
		// Closes without changing dlgActionTaken, so showDialog returns CANCEL and nothing is
		// stored in nios2.
		dispose();
	}
	
	private void btnProjectDirBrowseActionPerformed(ActionEvent evt)
	{	
		// use the current directory selection if it is a directory
		String curDir = txtProjectDir.getText();
		// Browsing starts in the typed directory only when it exists; otherwise the chooser keeps
		// its last directory.
		if (curDir != null && Util.isDirectory(curDir))
			dirChooser.setCurrentDirectory(new File(curDir));
		
		// show the dir chooser
        switch (dirChooser.showOpenDialog(this))
        {
            case JFileChooser.APPROVE_OPTION:
            try
            {
                File selectedDir = dirChooser.getSelectedFile();
                // The canonical path replaces the field text, which fires the document listener
                // that revalidates card 0.
                if (selectedDir != null)
                	txtProjectDir.setText(selectedDir.getCanonicalPath());
            }
            catch (Exception e)
            {
                // getCanonicalPath may throw IOException; the field is then left unchanged.
                JOptionPane.showMessageDialog(this, "Error retrieving directory path. (" + e + ")",
                   "New Project Wizard", JOptionPane.ERROR_MESSAGE);
                return; // nothing changed here... no update status message
            }
            // Moves the caret to the end, so a long path shows its tail.
            txtProjectDir.setCaretPosition(txtProjectDir.getText().length());
            break;
            
            case JFileChooser.CANCEL_OPTION:
            break;
            
            case JFileChooser.ERROR_OPTION:
            break;
        }
	}
	
	/**
	 * Moves forward one card, or two from the program type card when No Program is chosen, so card
	 * 2 goes to 4 and program details is skipped. Only the card now shown is validated, since the
	 * cards not yet reached may have nothing to check.
	 */
	private void btnNextActionPerformed(ActionEvent evt)
	{
		CardLayout layout = (CardLayout)pnlMain.getLayout();
		
		if (currentCardIndex == CARD_PROGRAM_TYPE_INDEX && selectedProgramType != null && selectedProgramType.equals(STR_NO_PROGRAM))
			currentCardIndex += 2; // skip program settings card
		else
			currentCardIndex += 1;
		
		layout.show(pnlMain, String.valueOf(currentCardIndex));
		
		// we don't want to validate the cards which are not shown,
		// so just do the current one.
		validateCardAtIndex(currentCardIndex);
		
		updateUI();
	}
	
	/**
	 * Mirrors Next: from card 4 with No Program it returns to 2. From card 5 it always returns to
	 * 4.
	 */
	private void btnBackActionPerformed(ActionEvent evt)
	{
		CardLayout layout = (CardLayout)pnlMain.getLayout();
		
		if (currentCardIndex == CARD_SYSTEM_PARAMETERS_INDEX && selectedProgramType != null && selectedProgramType.equals(STR_NO_PROGRAM))
			currentCardIndex -= 2; // skip program settings card
		else
			currentCardIndex -= 1;
		
		layout.show(pnlMain, String.valueOf(currentCardIndex));
		
		// we don't want to validate the cards which are not shown,
		// so just do the current one
		validateCardAtIndex(currentCardIndex);
		
		updateUI();
}
	
	private void btnSystemDocumentationActionPerformed(ActionEvent evt)
	{
		// load the PDF in your favorite viewer
		SampleSystem sampleSys = (SampleSystem)cmbSelectSystem.getSelectedItem();
		// The button is enabled only for a SampleSystem whose documentation file exists, so the
		// cast holds when it is clicked.
		String docFileName = sampleSys.docFileName;
		
		try
		{
			nios2.openPDFDocument(docFileName);
		}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(this, "Error loading file '" + docFileName +
					"': " + e, "New Project Wizard", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	private void cmbSelectSystemItemStateChanged(ItemEvent evt)
	{		
		Object newSystemSelection = cmbSelectSystem.getSelectedItem();
		
		// Acts only on SELECTED events for an entry other than the recorded one. The DESELECTED
		// half of each change and the reselection caused by a rollback are ignored.
		if (newSystemSelection != null && evt.getStateChange() == ItemEvent.SELECTED && newSystemSelection != selectedSystem)
		{
			if (selectedSampleProgram != null)
			{
				// Any answer other than No, including closing the prompt, continues with the
				// change.
				int response = JOptionPane.showConfirmDialog(this, "You currently have a sample program selected.\nChanging the system will clear all of your currently-selected program settings, including\nany source files and program options. Proceed?",
						"New Project Wizard", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				
				if (response == JOptionPane.NO_OPTION)
				{
					// Rolls the combo back; the SELECTED event this fires is for selectedSystem
					// itself, so it is ignored above.
					cmbSelectSystem.setSelectedItem(selectedSystem);
					return;
				}
			}
			
			// After the fields are filled below, the sample list is refilled for the new system.
			// That unchecks the sample checkbox, which clears a loaded sample's files and
			// settings, and the system card is then validated against the new file names.
			selectedSystem = newSystemSelection;
			
			// enable the system details panel, just in case the user previously selected <Select a system>
			setContainerEnabledStatus(pnlSystemDetails, true);
			
			// The panel is re-enabled first and disabled again only for the prompt, so leaving the
			// prompt always restores it.
			if (selectedSystem instanceof String)
			{
				String selSystemStr = (String)selectedSystem;
				if (selSystemStr.equals(STR_SELECT_SYSTEM))
				{
					setContainerEnabledStatus(pnlSystemDetails, false);
					
					// load blank strings into the text fields
					txtSysInfoFile.setText("");
					// Each setText fires its field's listener, so validateSystemCard may run
					// several times before the final call.
					txtSOF.setText("");
					txtJDI.setText("");
					
					btnSystemDocumentation.setEnabled(false);
					txtSystemDesc.setText(STR_SELECT_SYSTEM_DESC);
				}
				else if (selSystemStr.equals(STR_CUSTOM_SYSTEM))
				{
					// load blank strings into the text fields
					txtSysInfoFile.setText("");
					// A custom system starts with empty, editable fields that the user types or
					// browses for.
					txtSysInfoFile.setEditable(true);
					btnSysInfoFileBrowse.setEnabled(true);
					txtSOF.setText("");
					txtSOF.setEditable(true);
					btnSOFBrowse.setEnabled(true);
					txtJDI.setText("");
					txtJDI.setEditable(true);
					btnJDIBrowse.setEnabled(true);
					
					btnSystemDocumentation.setEnabled(false);
					txtSystemDesc.setText(STR_CUSTOM_SYSTEM_DESC);
				}
			}
			else if (selectedSystem instanceof SampleSystem)
			{
				// load system info
				SampleSystem selSampleSys = (SampleSystem)selectedSystem;
				// A sample system fills the three paths from the store and locks them against
				// editing.
				txtSysInfoFile.setText(selSampleSys.ptfFileName);
				txtSysInfoFile.setEditable(false);
				btnSysInfoFileBrowse.setEnabled(false);
				
				// load SOF file names into the text fields
				txtSOF.setText(selSampleSys.sofFileName);
				txtSOF.setEditable(false);
				btnSOFBrowse.setEnabled(false);
				
				// load JDI file names into the text fields
				txtJDI.setText(selSampleSys.jdiFileName);
				txtJDI.setEditable(false);
				btnJDIBrowse.setEnabled(false);
				
				// enable and disable the documentation button depending on whether we have an existing doc file
				txtSystemDesc.setText(selSampleSys.description);
				// Documentation is offered only when the sample names a file that exists.
				if (selSampleSys.docFileName != null && Util.isFile(selSampleSys.docFileName))
				{
					btnSystemDocumentation.setEnabled(true);
				}
				else
				{
					btnSystemDocumentation.setEnabled(false);
				}
			}
			
			// repopulate the Sample Programs list
			populateSampleProgramsList();

			// re-validate the system card.
			validateSystemCard();
		}
	}
	
	private void btnSysInfoFileBrowseActionPerformed(ActionEvent evt)
	{	
		// Set the filter on sysDescriptionExtensionFilter
		fileChooser.resetChoosableFileFilters();
		// Replaces whatever filter the previous browse left on the shared chooser.
		fileChooser.setFileFilter(sysDescriptionExtensionFilter);
		fileChooser.setDialogTitle("Select system description (PTF, Qsys, SOPCInfo) file");
		fileChooser.setMultiSelectionEnabled(false);
		
		String currentSelSystemInfoFile = txtSysInfoFile.getText();
		// Starts in the folder of the current file: "/boards/sys/system.sopcinfo" gives
		// "/boards/sys". Otherwise it starts in the project directory text.
		if (currentSelSystemInfoFile != null && Util.isFile(currentSelSystemInfoFile))
			fileChooser.setCurrentDirectory(new File(currentSelSystemInfoFile.substring(0, currentSelSystemInfoFile.lastIndexOf(File.separatorChar))));
		else
			fileChooser.setCurrentDirectory(new File(txtProjectDir.getText()));
		
		// Clears any file name left selected by a previous browse.
		fileChooser.setSelectedFile(new File(""));
		
		// show the file chooser
        switch (fileChooser.showOpenDialog(this))
        {
            case JFileChooser.APPROVE_OPTION:
            try
            {
                File selectedFile = fileChooser.getSelectedFile();
                // The chosen path goes through Util.processFileChooserFilename before filling the
                // field, whose listener then revalidates the system card.
                if (selectedFile != null)
                	txtSysInfoFile.setText(Util.processFileChooserFilename(selectedFile.getCanonicalPath(), fileChooser));
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(this, "Error retrieving file path. (" + e + ")",
                   "New Project Wizard", JOptionPane.ERROR_MESSAGE);
                return; // nothing changed here... no update status message
            }
            txtSysInfoFile.setCaretPosition(txtSysInfoFile.getText().length());
            break;
            
            case JFileChooser.CANCEL_OPTION:
            break;
            
            case JFileChooser.ERROR_OPTION:
            break;
        }
	}
	
	private void btnSOFBrowseActionPerformed(ActionEvent evt)
	{
		// Set the filter on sofExtensionFilter
		fileChooser.resetChoosableFileFilters();
		fileChooser.setFileFilter(sofExtensionFilter);
		fileChooser.setDialogTitle("Select Quartus II programming (SOF) file");
		fileChooser.setMultiSelectionEnabled(false);
		
		// try to set the current directory to the SOF file name directory. If that fails, try the sysinfo file name directory
		String selFileName;
		// Each assignment inside the condition keeps the path that passed. The start folder comes
		// from the SOF file when it exists, else from the system description file, else the
		// project directory is used.
		if (((selFileName = txtSOF.getText()) != null && Util.isFile(selFileName)) || ((selFileName = txtSysInfoFile.getText()) != null && Util.isFile(selFileName)))
			fileChooser.setCurrentDirectory(new File(selFileName.substring(0, selFileName.lastIndexOf(File.separatorChar))));
		else
			fileChooser.setCurrentDirectory(new File(txtProjectDir.getText()));
		
		// everything else begins here, just like the other btnBrowse...
		fileChooser.setSelectedFile(new File(""));
		
		// show the file chooser
        switch (fileChooser.showOpenDialog(this))
        {
            case JFileChooser.APPROVE_OPTION:
            try
            {
                File selectedFile = fileChooser.getSelectedFile();
                if (selectedFile != null)
                	txtSOF.setText(Util.processFileChooserFilename(selectedFile.getCanonicalPath(), fileChooser));
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(this, "Error retrieving file path. (" + e + ")",
                   "New Project Wizard", JOptionPane.ERROR_MESSAGE);
                return; // nothing changed here... no update status message
            }
            txtSOF.setCaretPosition(txtSOF.getText().length());
            break;
            
            case JFileChooser.CANCEL_OPTION:
            break;
            
            case JFileChooser.ERROR_OPTION:
            break;
        }
	}
	
	private void lstMessagesMouseClicked(MouseEvent evt)
	{
		// Only a double-click acts; a single click just selects the entry.
		if (evt.getClickCount() == 2)
		{
			MessageItem msgItem = (MessageItem)lstMessages.getSelectedValue();
			// Messages keyed by a String, such as the sample files note, have no control to focus.
			if (msgItem != null && msgItem.sourceObject != null && msgItem.sourceObject instanceof Component)
				((Component)msgItem.sourceObject).requestFocus();
		}
	}
	
	/**
	 * Handles program type changes. A repeat of the recorded type is ignored, and if source files
	 * are listed the user must confirm before they and the program options are reset. An accepted
	 * type sets the description, shows the option fields that type uses, refills the sample list,
	 * and then revalidates this card and every later one.
	 */
	private void cmbProgramTypeItemStateChanged(ItemEvent evt)
	{
		// Only the first event, fired by populateProgramTypesList, finds it null; recording that
		// item makes the first event count as a repeat.
		if (selectedProgramType == null)
			selectedProgramType = (String)cmbProgramType.getSelectedItem();
		
		// The null check on the list model covers events that arrive before the constructor
		// creates it.
		if (evt.getStateChange() == ItemEvent.SELECTED && cmbProgramType.getSelectedItem() != null && sourceFilesListModel != null)
		{
			String newProgTypeSelection = (String)cmbProgramType.getSelectedItem();
			
			if (newProgTypeSelection.equals(selectedProgramType))
				return;

			// if we have files in the Source Files list, then ask the user if
			// it's okay to clear the list and proceed. If the user declines,
			// then set the item back to the original value.
			if (!sourceFilesListModel.isEmpty())
			{
				// Any answer other than Yes, including closing the prompt, restores the old type.
				int response = JOptionPane.showConfirmDialog(this, "Changing the program type will clear any currently-selected source files and program options. Proceed?",
						"New Project Wizard", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

				
				if (response != JOptionPane.YES_OPTION)
				{
					// The SELECTED event this fires is for the recorded type, so it returns at the
					// repeat check.
					cmbProgramType.setSelectedItem(selectedProgramType);
					return;
				}
				else
					resetProgramSettings();
			}
			
			// Update the selected program type member
			selectedProgramType = (String)cmbProgramType.getSelectedItem();
			
			// Update the Program Type Description
			if (selectedProgramType.equals(STR_SELECT_PROGRAM_TYPE))
			{
				// Going back to the prompt refills the sample list, which empties it, and
				// validates this card, but the later cards are not revalidated.
				txtProgTypeDesc.setText(STR_SELECT_PROGRAM_TYPE_DESC);
				populateSampleProgramsList();
				validateProgTypeCard();
				return;
			}
			else if (selectedProgramType.equals(STR_NO_PROGRAM))
			{
				// No Program leaves the option fields as they were, because the details card is
				// skipped for it.
				txtProgTypeDesc.setText(STR_NO_PROGRAM_DESC);
			}
			else if (selectedProgramType.equals(STR_ASSEMBLY_PROGRAM))
			{
				txtProgTypeDesc.setText(STR_ASSEMBLY_PROGRAM_DESC);
				// Assembly shows only the start symbol among the program options.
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
				lblSourceFilesTitleMsg.setText(STR_FIRST_SOURCE_MSG);
			}
			else if (selectedProgramType.equals(STR_C_PROGRAM))
			{
				txtProgTypeDesc.setText(STR_C_PROGRAM_DESC);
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
				lblSourceFilesTitleMsg.setText(STR_FIRST_SOURCE_MSG);
			}
			else if (selectedProgramType.equals(STR_BSP_PROGRAM))
			{
				// BSP programs show only the Tcl script field and its browse button among the
				// options.
				txtProgTypeDesc.setText(STR_BSP_PROGRAM_DESC);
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
				lblSourceFilesTitleMsg.setText(STR_FIRST_SOURCE_MSG);
			}
			else if (selectedProgramType.equals(STR_ELF_SREC_PROGRAM))
			{
				txtProgTypeDesc.setText(STR_ELF_SREC_PROGRAM_DESC);
				// ELF and SREC files take no options, so the whole panel is hidden.
				pnlProgramOptions.setVisible(false);
				lblSourceFilesTitleMsg.setText(STR_ELF_SREC_MAX_ONE_FILE_MSG);
			}
			
			// Refills the samples for the new type and unchecks the sample checkbox. The loop
			// after this block then revalidates the current card and all later ones, which keeps
			// the flags of cards that Next or Back will skip up to date.
			populateSampleProgramsList();
			
		}
		
		// even if evt.getStateChange() is not SELECTED, we still want to validate the current card
		// and the ones after it, just in case the user has tried to advance to the next card several
		// times without selecting a program type.
		for (int i = 0; i + currentCardIndex < NUMBER_OF_CARDS; i++)
			validateCardAtIndex(i + currentCardIndex);
	}
	
	/**
	 * Loads a sample program: it resets the program settings, lists the sample's files as
	 * SampleSourceFile entries, copies its options, and picks the processor, the terminal and, for
	 * assembly and C, the memory devices and offsets stored for the selected system. At the end it
	 * revalidates every card after the current one.
	 */
	private void lstSampleProgramValueChanged(ListSelectionEvent evt)
	{
		Object selItem = lstSampleProgram.getSelectedValue();
		
		// Also returns for a cleared selection, such as the clearSelection done by the checkbox
		// handler.
		if (selItem == null || selectedProgramType == null)
			return;
		
		if (selItem instanceof SampleProgram)
		{
			// Keyed by the message string itself, so repeated selections update one entry.
			addMessage(STR_SAMPLE_PROGRAM_SOURCE_FILES_MSG, MessageType.INFO,
					STR_SAMPLE_PROGRAM_SOURCE_FILES_MSG, CARD_PROGRAM_DETAILS_INDEX);
			
			SampleProgram sampleProg = (SampleProgram)selItem;
			// Recording the title makes a later system change ask for confirmation.
			selectedSampleProgram = sampleProg.title;
			txtSampleProgramDesc.setText(sampleProg.description);
			txtSampleProgramDetails.setText(sampleProg.details);
			
			
			// The list is cleared before the sample's files are added, so the sample block starts
			// at the top and user files can only follow it.
			resetProgramSettings();
			
			ProgramConfig sampleProgConfig = sampleProg.programConfig;
			
			switch (sampleProgConfig.getProgramType())
			{
			case ASSEMBLY:
				addSampleSourceFilesToList(sampleProgConfig.getSourceFiles());
				txtStartSymbol.setText(sampleProgConfig.getStartSymbol());
				break;

			case C:
				addSampleSourceFilesToList(sampleProgConfig.getSourceFiles());
				txtCompilerFlags.setText(sampleProgConfig.getCompilerFlags());
				txtLinkerFlags.setText(sampleProgConfig.getLinkerFlags());
				chkUseSmallCLib.setSelected(sampleProgConfig.getUseSmallCLibrary());
				chkEmulateUnimpInst.setSelected(sampleProgConfig.getEmulateUnimplInstructions());
				break;

			case BSP:
				addSampleSourceFilesToList(sampleProgConfig.getSourceFiles());
				txtBSPTcl.setText(sampleProgConfig.getBspTclFileName());
				break;

			case ELF:
				// ELF and SREC samples add their single file as the only list entry.
				sourceFilesListModel.addElement(new SampleSourceFile(sampleProgConfig.getELFFileName(), txtProjectDir.getText()));
				break;

			case SREC:
				sourceFilesListModel.addElement(new SampleSourceFile(sampleProgConfig.getSRECFileName(), txtProjectDir.getText()));
				break;
			}
			
			// select the processor and terminal device, and the memory devices and offsets if memory settings are required for this program type
			SampleSystem selSystem = (SampleSystem)cmbSelectSystem.getSelectedItem();
			// The lookup expects an entry for the selected system's title; a missing entry leaves
			// sampleSysParams null, and the next line then throws. The cast holds because samples
			// are listed only while a SampleSystem is selected.
			SampleProgramSystemParameters sampleSysParams = sampleProg.systemParameters.get(selSystem.systemTitle);
			
			// processor
			ProcessorComponent selProcessor = (ProcessorComponent)searchComboBoxForString(cmbProcessor, sampleSysParams.cpuDeviceName);
			// If the stored processor name is not in the combo, the first processor is used.
			if (selProcessor == null)
				selProcessor = (ProcessorComponent)cmbProcessor.getItemAt(0);
			// Selecting a different processor fires cmbProcessorItemStateChanged, which reloads
			// the terminal and memory lists; that is why the terminal and memory choices come
			// after this.
			cmbProcessor.setSelectedItem(selProcessor);
			
			// terminal device
			String terminalDeviceStr = sampleSysParams.terminalDeviceName;
			// With no stored terminal, the first entry is selected.
			if (terminalDeviceStr == null)
				cmbTerminal.setSelectedIndex(0);
			else
			{
				TerminalComponent selTerminal = (TerminalComponent)searchComboBoxForString(cmbTerminal, terminalDeviceStr);
				if (selTerminal == null)
					selTerminal = (TerminalComponent)cmbTerminal.getItemAt(0);
				cmbTerminal.setSelectedItem(selTerminal);
			}
			
			// memory settings
			if (memorySettingsRequired())
			{
				// A device name the system does not know falls back to the memory holding the
				// processor's reset vector.
				SystemComponentSlaveInterface selTextMemDevice = nios2.getSystemInfo().getAddressableMemorySlaveInterface(sampleSysParams.memoryDevices.get("text"));
				
				if (selTextMemDevice == null)
					selTextMemDevice = nios2.getSystemInfo().getSlaveInterface(selProcessor.getResetSlaveName());
				
				sectionText.setMemoryDevice(selTextMemDevice);
				// Offsets are stored as numbers and turned into text for the section panels by
				// Util.longToHex.
				String strTextOffset = Util.longToHex(sampleSysParams.memoryOffsets.get("text"), 0);
				sectionText.setStartOffset(strTextOffset);
				
				SystemComponentSlaveInterface selDataMemDevice = nios2.getSystemInfo().getAddressableMemorySlaveInterface(sampleSysParams.memoryDevices.get("data"));
				
				if (selDataMemDevice == null)
					selDataMemDevice = nios2.getSystemInfo().getSlaveInterface(selProcessor.getResetSlaveName());
				
				sectionData.setMemoryDevice(selDataMemDevice);
				String strDataOffset = Util.longToHex(sampleSysParams.memoryOffsets.get("data"), 0);
				sectionData.setStartOffset(strDataOffset);
			}
		}
		
		// re-validate the cards after the current one
		for (int i = 1; i + currentCardIndex < NUMBER_OF_CARDS; i++)
			validateCardAtIndex(i + currentCardIndex);
	}
	
	/**
	 * Adds user files for the current program type through the shared chooser. Only existing files
	 * not already listed are added. For ELF or SREC the list holds at most one file, and a new one
	 * replaces the old only if the user agrees.
	 */
	private void btnAddActionPerformed(ActionEvent evt)
	{
		// Use a different title and file extension depending on the current program type selection
		FileExtensionFilter fileFilter = null;
		// selectedProgramType is set by the time the details card is shown, since the program type
		// combo records its first item during construction.
		if (selectedProgramType.equals(STR_ASSEMBLY_PROGRAM))
		{
			fileFilter = assemblyExtensionFilter;
			fileChooser.setDialogTitle("Select assembly source files");
			fileChooser.setMultiSelectionEnabled(true);
		}
		else if (selectedProgramType.equals(STR_C_PROGRAM))
		{
			fileFilter = cExtensionFilter;
			fileChooser.setDialogTitle("Select C source files");
			fileChooser.setMultiSelectionEnabled(true);
		}
		else if (selectedProgramType.equals(STR_BSP_PROGRAM))
		{
			fileFilter = bspExtensionFilter;
			fileChooser.setDialogTitle("Select source files");
			fileChooser.setMultiSelectionEnabled(true);
		}
		else if (selectedProgramType.equals(STR_ELF_SREC_PROGRAM))
		{
			fileFilter = elfSrecExtensionFilter;
			fileChooser.setDialogTitle("Select an ELF or SREC file");
			fileChooser.setMultiSelectionEnabled(false);
		}
		
		fileChooser.resetChoosableFileFilters();
		fileChooser.setFileFilter(fileFilter);
		fileChooser.setSelectedFile(new File(""));
		
		// if the source files list is empty, then use the project path. otherwise,
		//  use the last item's path.
		String selDir = txtProjectDir.getText();
		
		// Browsing starts where the last listed file lives; for a sample entry that is the project
		// directory, because its text is the destination path.
		if (!sourceFilesListModel.isEmpty())
		{
			String selFile = sourceFilesListModel.get(sourceFilesListModel.getSize()-1).toString();
			// The entry must contain the platform separator; with none, lastIndexOf gives -1 and
			// substring throws.
			selDir = selFile.substring(0, selFile.lastIndexOf(File.separatorChar));
		}
		
		fileChooser.setCurrentDirectory(new File(selDir));
		
		// show the file chooser
        switch (fileChooser.showOpenDialog(this))
        {
            case JFileChooser.APPROVE_OPTION:
            File[] filesToAdd = fileChooser.getSelectedFiles();
            // In single-selection mode getSelectedFiles can come back empty, so the single
            // selected file is used instead.
            if (filesToAdd == null || filesToAdd.length < 1) // single selection mode
            {
            	filesToAdd = new File[1];
            	filesToAdd[0] = fileChooser.getSelectedFile();
            }
            
            // Each file is handled on its own: an unresolvable path skips only that file.
            for (int i = 0; i < filesToAdd.length; i++)
            {
	            try
	            {
	            	// Make sure the file added is a real file.
	                String fileNameStr = Util.processFileChooserFilename(filesToAdd[i].getCanonicalPath(), fileChooser);
	                // The file must exist and must not already be listed under its canonical path.
	                if (Util.isFile(fileNameStr) && !fileAlreadyExistsInSourceFileList(new File(fileNameStr)))
	                {
	                	// Special check for the ELF or SREC program type to make sure we are
	                	//  not adding more than one .elf or .srec file.
						if (selectedProgramType.equals(STR_ELF_SREC_PROGRAM))
						{
		                	// The extension must be elf or srec in any case, with at least one
		                	// character after the dot: "a.elf" passes, while "a." and "a.hex" get
		                	// a warning and are skipped.
		                	int lastDotIndex = fileNameStr.lastIndexOf('.');
		                	
		                	// Make sure the file extension is either .elf or .srec. if it's
		                	//  not valid, don't even ask if we need to replace existing files,
		                	//  because we're just going to skip it, anyway.
		                	if (lastDotIndex >= 0 && lastDotIndex <= fileNameStr.length() - 2 &&
		                			(fileNameStr.substring(lastDotIndex+1).equalsIgnoreCase("elf") || fileNameStr.substring(lastDotIndex+1).equalsIgnoreCase("srec")))
		                	{
			                	// findExtensionInSourceFileList ignores case, so an existing
			                	// "prog.ELF" is found for "elf".
			                	String extension = fileNameStr.substring(lastDotIndex+1);
			                	// The lookup ignores case, so an existing entry with this
			                	// extension is found whatever its case.
			                	int extensionIndex = findExtensionInSourceFileList(extension);
			                	
			                	// Upper case is used only in the prompt text.
			                	extension = extension.toUpperCase();
			                	String otherExtension = extension.equals("ELF") ? "SREC" : "ELF";
			                	// 0 equals JOptionPane.YES_OPTION, so an empty list takes the file
			                	// without asking. With a listed file of the same kind the prompt
			                	// offers to replace it; with one of the other kind it offers to
			                	// replace that one.
			                	int response = 0;
			                	
			                	if (extensionIndex > -1)
			                	{
				                	response = JOptionPane.showConfirmDialog(this, "Replace existing " + extension + " file with the specified " + extension + " file?",
				    						"New Project Wizard", JOptionPane.YES_NO_OPTION);
			                	}
			                	else if (sourceFilesListModel.getSize() > 0)
			                	{
			                		response = JOptionPane.showConfirmDialog(this, "Replace existing " + otherExtension + " file with the specified " + extension + " file?",
			                				"New Project Wizard", JOptionPane.YES_NO_OPTION);
			                	}

		    					// Replace the existing file if the user selects Yes.
								if (response == 0)
								{
				                	// Yes empties the list and adds the new file, so it never
				                	// holds more than one entry; No or closing the prompt keeps
				                	// the old file.
				                	sourceFilesListModel.removeAllElements();
				                	sourceFilesListModel.addElement(fileNameStr);
								}
		                	}
		                	else
		                	{
		                		JOptionPane.showMessageDialog(this, "Error: the specified file \"" + fileNameStr + "\" does not have a" +
		                				" .elf or .srec file extension!", "New Project Wizard", JOptionPane.WARNING_MESSAGE);
		                	}
						}
						else
							sourceFilesListModel.addElement(fileNameStr); // done!
	                }
	            }
	            catch (IOException e)
	            {
	                // Only this file is skipped; the loop goes on with the rest of the selection.
	                JOptionPane.showMessageDialog(this, "Error resolving canonical path for file \"" +
	    					filesToAdd[i].getAbsolutePath() + "\". Skipping.", "New Project Wizard", JOptionPane.WARNING_MESSAGE);
	            }
            }
            break;
            
            case JFileChooser.CANCEL_OPTION:
            break;
            
            case JFileChooser.ERROR_OPTION:
            break;
        }
	}
	
	/**
	 * Removes the selected user files; if any selected entry is a sample file, nothing is removed.
	 */
	private void btnRemoveActionPerformed(ActionEvent evt)
	{
        int[] selIndices = lstSourceFiles.getSelectedIndices();
        
        // make sure that none of the items to be removed are sample source files
		for (int i = 0; i < selIndices.length; i++)
		{
			if (sourceFilesListModel.getElementAt(selIndices[i]) instanceof SampleSourceFile)
			{
				JOptionPane.showMessageDialog(this, "Sample source files cannot be removed!", "New Project Wizard", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
        // Removing from the highest index down keeps the remaining indices valid: removing 2 and 4
        // from [a, b, c, d, e] removes e, then c.
        for (int i = selIndices.length - 1; i >= 0; i--)
        {
    		sourceFilesListModel.removeElementAt(selIndices[i]);
        }
	}
	
	/**
	 * Up and Down share btnUpDownActionPerformed, which tells them apart by the event source.
	 */
	private void btnUpActionPerformed(ActionEvent evt)
	{
		btnUpDownActionPerformed(evt);
	}
	
	private void btnDownActionPerformed(ActionEvent evt)
	{
		btnUpDownActionPerformed(evt);
	}
	
	/**
	 * Browses for the BSP settings script. It starts in the folder of the current script when that
	 * file exists, else in the project directory.
	 */
	private void btnBSPTclBrowseActionPerformed(ActionEvent evt)
	{
		// Set the filter on tclExtensionFilter
		fileChooser.resetChoosableFileFilters();
		fileChooser.setFileFilter(tclExtensionFilter);
		fileChooser.setDialogTitle("Select Tcl script file");
		fileChooser.setMultiSelectionEnabled(false);
		
		// if txtBSPTcl's file exists, then set that as the current directory, otherwise
		// set the project directory as the current directory
		String selFileName;
		if ((selFileName = txtBSPTcl.getText()) != null && Util.isFile(selFileName))
			fileChooser.setCurrentDirectory(new File(selFileName.substring(0, selFileName.lastIndexOf(File.separatorChar))));
		else
			fileChooser.setCurrentDirectory(new File(txtProjectDir.getText()));
		
		fileChooser.setSelectedFile(new File(""));
		
		// show the file chooser
        switch (fileChooser.showOpenDialog(this))
        {
            case JFileChooser.APPROVE_OPTION:
            try
            {
                File selectedFile = fileChooser.getSelectedFile();
                if (selectedFile != null)
                	txtBSPTcl.setText(Util.processFileChooserFilename(selectedFile.getCanonicalPath(), fileChooser));
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(this, "Error retrieving file path. (" + e + ")",
                   "New Project Wizard", JOptionPane.ERROR_MESSAGE);
                return; // nothing changed here... no update status message
            }
            txtBSPTcl.setCaretPosition(txtBSPTcl.getText().length());
            break;
            
            case JFileChooser.CANCEL_OPTION:
            break;
            
            case JFileChooser.ERROR_OPTION:
            break;
        }
	}

	/**
	 * Records the user's cable choice. While enumeration runs, the combo is being emptied and
	 * refilled, so those events are ignored and the earlier choice survives for the worker to
	 * reselect.
	 */
	private void cmbHostConnectionItemStateChanged(ItemEvent evt)
	{
		if (!cableEnumerationInProgress)
		{
			Object selCableObject = cmbHostConnection.getSelectedItem();
			if (selCableObject != null)
				selectedCable = (String)selCableObject;
		}
	}
	
	/**
	 * Clearing the cache makes the worker query the cables again. selectedCable is kept, so the
	 * same cable is reselected if it is still listed.
	 */
	private void btnCableRefreshActionPerformed(ActionEvent evt)
	{
		// clear all temporary selections
		Globals.gHost.getCableStrings().clearCache();
		
		// repopulate the cmbHostConnection asynchronously
		startCableEnumerationThread();
	}
	
	/**
	 * Runs on every item event, deselection included, and uses whatever is selected at that
	 * moment; after removeAllItems the selection is null and nothing happens. Otherwise it loads
	 * the processor's devices, makes its reset slave the default device of both sections, and
	 * shows its vector addresses.
	 */
	private void cmbProcessorItemStateChanged(ItemEvent evt)
	{
		Object selProcessor = cmbProcessor.getSelectedItem();
		
		if (selProcessor != null)
		{
			ProcessorComponent processorComponentObject = (ProcessorComponent)selProcessor;
			String selProcessorStr = processorComponentObject.getName();
			
			// extract and load the memory devices used by this processor
			extractAndLoadMemoryDevices(selProcessorStr);
			
			// reset the default text and data memory components to the currently-selected processor's reset slave component
			sectionText.setDefaultMemoryDevice(processorComponentObject.getResetSlaveName());
			sectionData.setDefaultMemoryDevice(processorComponentObject.getResetSlaveName());
			
			// extract and load the terminal devices used by this processor
			extractAndLoadTerminalDevices(selProcessorStr);
			
			// update the reset and exception vectors
			lblSysParamsResetAddr.setText("0x" + Util.longToHex(processorComponentObject.getResetAddress() + processorComponentObject.getResetOffset(), 0));
			// Each vector address is the base address plus its offset. It is shown with "0x" on
			// the parameters card and without it on the memory card, whose titles already say hex.
			lblSysParamsExceptionAddr.setText("0x" + Util.longToHex(processorComponentObject.getExceptionAddress() + processorComponentObject.getExceptionOffset(), 0));
			// The same sums fill the read-only labels on the memory settings card.
			lblMemSettingsResetAddr.setText(Util.longToHex(processorComponentObject.getResetAddress() + processorComponentObject.getResetOffset(), 0));
			lblMemSettingsExceptionAddr.setText(Util.longToHex(processorComponentObject.getExceptionAddress() + processorComponentObject.getExceptionOffset(), 0));
		}
	}
	
	/**
	 * Builds the configs from controls that every card has already validated, creates the project
	 * directory, copies sample files into it and hands the configs to nios2. The first loop
	 * rebuilds each sample entry so its destination uses the project directory as it stands now.
	 * If the directory cannot be created the dialog stays open; failed copies only produce
	 * warnings.
	 */
	private void btnFinishActionPerformed(ActionEvent evt)
	{
		// Sample destinations follow the project directory as it stands now.
		for (int i = 0; i < sourceFilesListModel.getSize(); i++)
			if (sourceFilesListModel.getElementAt(i) instanceof SampleSourceFile)
				sourceFilesListModel.set(i, new SampleSourceFile(((SampleSourceFile)sourceFilesListModel.getElementAt(i)).realFileName, txtProjectDir.getText()));
		
		SystemInfo systemInfo = nios2.getSystemInfo();
		// The SystemInfo is the one validateSystemCard last stored in nios2.
		SystemConfig sysConfig = new SystemConfig();
		sysConfig.setSystemInfo(systemInfo);
		
		// if we have a sample system selection, set that as well
		ProgramConfig progConfig = null;
		Object selectedSystemObject = cmbSelectSystem.getSelectedItem();
		// A custom system stores no sample system title.
		if (selectedSystemObject instanceof SampleSystem)
		{
			SampleSystem sampleSys = (SampleSystem)selectedSystemObject;
			sysConfig.setSampleSystemTitle(sampleSys.systemTitle);
		}
		else
			sysConfig.setSampleSystemTitle(null);
			
		sysConfig.setSOFFileName(txtSOF.getText());
		sysConfig.setJDIFileName(txtJDI.getText());
		
		// An empty host connection combo stores a null cable.
		if (cmbHostConnection.getSelectedItem() != null)
			sysConfig.setCable(cmbHostConnection.getSelectedItem().toString());
		else
			sysConfig.setCable(null);
		
		// The processor is not null here: the system card, which must be valid for Finish, fails
		// without one.
		ProcessorComponent selProcessor = (ProcessorComponent)cmbProcessor.getSelectedItem();
		sysConfig.setCPUDevice(selProcessor.getName());
		sysConfig.setCPUDeviceJTAGHubInstanceID(selProcessor.getJTAGHubInstanceID());
		
		TerminalComponent selTerminal = (TerminalComponent)cmbTerminal.getSelectedItem();
		if (selTerminal instanceof JTAGUARTTerminalComponent)
		{
			JTAGUARTTerminalComponent selJTAGUARTTerminal = (JTAGUARTTerminalComponent)selTerminal;
			// A negative hub instance ID stores no terminal name, but the ID itself is still
			// recorded.
			if (selJTAGUARTTerminal.getHubInstanceID() < 0)
				sysConfig.setTerminalDevice(null);
			else
				sysConfig.setTerminalDevice(selJTAGUARTTerminal.getName());
			sysConfig.setTerminalDeviceID(selJTAGUARTTerminal.getHubInstanceID());
		}
		
		// if we have a project-based program, set it
		if (!selectedProgramType.equals(STR_NO_PROGRAM))
		{
			// progConfig stays null for No Program.
			progConfig = new ProgramConfig();
			
			// ELF and SREC projects store their single file below instead of a source list.
			if (!selectedProgramType.equals(STR_ELF_SREC_PROGRAM))
			{
				// set source files list
				int numSourceFiles = sourceFilesListModel.getSize();
				// Entries are stored through toString, so sample entries record their destination
				// inside the project directory.
				String[] sourceFiles = new String[numSourceFiles];
				for (int i = 0; i < numSourceFiles; i++)
					sourceFiles[i] = sourceFilesListModel.get(i).toString();
				progConfig.setSourceFiles(sourceFiles);
			}
			
			//set program config based on program type
			if (selectedProgramType.equals(STR_ASSEMBLY_PROGRAM))
			{
				progConfig.setProgramType(ProgramType.ASSEMBLY);
				progConfig.setStartSymbol(txtStartSymbol.getText());
			}
			else if (selectedProgramType.equals(STR_C_PROGRAM))
			{
				progConfig.setProgramType(ProgramType.C);
				progConfig.setCompilerFlags(txtCompilerFlags.getText());
				progConfig.setLinkerFlags(txtLinkerFlags.getText());
				progConfig.setUseSmallCLibrary(chkUseSmallCLib.isSelected());
				progConfig.setEmulateUnimplInstructions(chkEmulateUnimpInst.isSelected());
			}
			else if (selectedProgramType.equals(STR_BSP_PROGRAM))
			{
				progConfig.setProgramType(ProgramType.BSP);
				progConfig.setBspTclFileName(txtBSPTcl.getText());
			}
			else if (selectedProgramType.equals(STR_ELF_SREC_PROGRAM))
			{
				// The list holds exactly one file here: at least one because of validation and at
				// most one because of btnAddActionPerformed. Index 0 is therefore that file, and
				// the extension search only decides between ELF and SREC.
				int elfIndex = findExtensionInSourceFileList("elf");
				if (elfIndex > -1)
				{
					progConfig.setProgramType(ProgramType.ELF);
					progConfig.setELFFileName(sourceFilesListModel.get(0).toString());
					progConfig.setSRECFileName("");
				}
				else
				{
					progConfig.setProgramType(ProgramType.SREC);
					progConfig.setSRECFileName(sourceFilesListModel.get(0).toString());
					progConfig.setELFFileName("");
				}
			}
		}
		
		// if we need to set memory parameters, do it now
		if (memorySettingsRequired())
		{
			// An offset that fails to parse stays 0 and a missing device stays null; the memory
			// card's checks, required for Finish, reject both beforehand.
			sysConfig.setMemoryConfigRequired(true);
			
			String textMemoryDeviceName = null;
			long textMemoryOffset = 0L;
			SystemComponentSlaveInterface textMemoryDevice = (SystemComponentSlaveInterface)sectionText.getMemoryDevice();
			if (textMemoryDevice != null)
			{
				textMemoryDeviceName = textMemoryDevice.getFullName();
				try
				{
					textMemoryOffset = Util.hexToLong(sectionText.getStartOffset());
				}
				catch (NumberFormatException e)
				{
				}
			}
			
			String dataMemoryDeviceName = null;
			long dataMemoryOffset = 0L;
			SystemComponentSlaveInterface dataMemoryDevice = (SystemComponentSlaveInterface)sectionData.getMemoryDevice();
			if (dataMemoryDevice != null)
			{
				dataMemoryDeviceName = dataMemoryDevice.getFullName();
				try
				{
					dataMemoryOffset = Util.hexToLong(sectionData.getStartOffset());
				}
				catch (NumberFormatException e)
				{
				}
			}
			sysConfig.setTextMemoryDevice(textMemoryDeviceName);
			sysConfig.setTextMemoryStartOffset(textMemoryOffset);
			sysConfig.setDataMemoryDevice(dataMemoryDeviceName);
			sysConfig.setDataMemoryStartOffset(dataMemoryOffset);
		}
		else
		{
			// BSP, ELF/SREC and No Program projects record that no memory placement is needed.
			sysConfig.setMemoryConfigRequired(false);
		}
		
		// create the new project directory, if it doesn't already exist.
		String projDirStr = txtProjectDir.getText();
		File projDir = new File(projDirStr);
		// mkdirs also creates any missing parent folders; on failure the dialog stays open and no
		// config is stored.
		if (!projDir.exists())
		{
			if (!projDir.mkdirs())
			{
				JOptionPane.showMessageDialog(this, "Error creating new project directory. Choose another project directory.",
						"New Project Wizard", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		// copy all files we need to copy into the project directory
		for (int i = 0; i < sourceFilesListModel.getSize(); i++)
		{
			// Only sample entries are copied; user files stay where they are and are referenced by
			// path.
			Object sourceFile = sourceFilesListModel.getElementAt(i);
			
			if (sourceFile instanceof SampleSourceFile)
			{
				// copy the file to the new location
				SampleSourceFile sampleSourceFile = (SampleSourceFile)sourceFile;
				String copyFrom = sampleSourceFile.realFileName;
				String copyTo = sampleSourceFile.newFileName;
				
				try
				{
					Util.copyFile(copyFrom, copyTo);
				}
				catch (IOException e)
				{
					// A failed copy is reported and skipped, and Finish still completes.
					JOptionPane.showMessageDialog(this, "Error: cannot create the file '" + copyTo +
							"' in the project directory! Ignoring.", "New Project Wizard", JOptionPane.WARNING_MESSAGE);
				}
			}
		}
		
		// copy any additional files required by this sample program
		Object selProgramObj = lstSampleProgram.getSelectedValue();
		// The selection is empty once the sample checkbox is unchecked, so extra files are copied
		// only for a loaded sample.
		if (selProgramObj instanceof SampleProgram)
		{
			String[] additionalFiles = ((SampleProgram)selProgramObj).additionalFiles;
			if (additionalFiles != null)
			{
				for (int i = 0; i < additionalFiles.length; i++)
				{
					String copyFrom = additionalFiles[i];
					// Same destination rule as SampleSourceFile: the name after the last separator
					// is appended to the project directory, and runs of separators are then
					// collapsed. copyFrom must contain the platform separator, or substring(-1)
					// throws.
					String copyTo = txtProjectDir.getText() + copyFrom.substring(copyFrom.lastIndexOf(File.separatorChar));
					
					if (File.separatorChar == '\\')
						copyTo = copyTo.replaceAll("\\\\+", "\\\\"); // collapse repeated backslashes into one
					else
						copyTo = copyTo.replaceAll(File.separator + "+", File.separator); // as above, but with forward slashes...
					
					try
					{
						Util.copyFile(copyFrom, copyTo);
					}
					catch (IOException e)
					{
						JOptionPane.showMessageDialog(this, "Error: cannot create the file '" + copyTo +
								"' in the project directory! Ignoring.", "New Project Wizard", JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		}
		
		// start a new configuration and hand it the system and program settings
		nios2.newConfig();
		// newConfig runs first, then the two setters store the configs built above; progConfig is
		// null for No Program.
		nios2.setSystemConfig(sysConfig);
		nios2.setProgramConfig(progConfig);
		
		// Reached only when the directory exists or was created; the early return on failure skips
		// it.
		dlgActionTaken = DlgAction.OK;
		dispose();
	}

	/**
	 * Checking the box shows the sample panel and selects its first entry, which loads that sample
	 * through lstSampleProgramValueChanged. Unchecking hides the panel, clears the selection and
	 * the sample message, and resets the program settings only when a sample had been loaded.
	 */
	private void chkSampleProgramItemStateChanged(ItemEvent evt)
	{
		if (chkSampleProgram.isSelected())
		{
			pnlSampleProgram.setVisible(true);
			// With an empty sample list this selects nothing, so no sample loads.
			lstSampleProgram.setSelectedIndex(0);
		}
		else
		{
			pnlSampleProgram.setVisible(false);
			lstSampleProgram.clearSelection();
			removeMessage(STR_SAMPLE_PROGRAM_SOURCE_FILES_MSG);
			
			if (selectedSampleProgram == null)
				return;
			
			// user deselected sample program on an existing sample program, so
			// we must reset the program settings to their default values.
			selectedSampleProgram = null;
			resetProgramSettings();
		}
	}
	
	private void lstMessagesFocusLost(FocusEvent evt)
	{
		// Leaves no message highlighted once the list loses focus.
		lstMessages.clearSelection();
	}
    
    private void txtCompilerFlagsActionPerformed(ActionEvent evt)
    {
    }

    private void cmbTerminalActionPerformed(ActionEvent evt)
    {
    }

    private void cmbHostConnectionActionPerformed(ActionEvent evt)
    {
    }

    /**
     * Browses for the JDI file. && binds tighter than ||, so the start folder is that of the JDI
     * file if it exists, else of the SOF file, else of the system description file; failing all
     * three it is the project directory.
     */
    private void btnJDIBrowseActionPerformed(ActionEvent evt)
    {
		// Set the filter on jdiExtensionFilter
		fileChooser.resetChoosableFileFilters();
		fileChooser.setFileFilter(jdiExtensionFilter);
		fileChooser.setDialogTitle("Select Quartus II JTAG debugging information (JDI) file");
		fileChooser.setMultiSelectionEnabled(false);
		
		// try to set the current directory to the JDI file name directory. If that fails,
        // try the SOF file name directory. If that fails, try the sysinfo file name directory.
		String selFileName;
		if ((selFileName = txtJDI.getText()) != null && Util.isFile(selFileName) ||
        		(selFileName = txtSOF.getText()) != null && Util.isFile(selFileName) ||
        		(selFileName = txtSysInfoFile.getText()) != null && Util.isFile(selFileName))
			fileChooser.setCurrentDirectory(new File(selFileName.substring(0, selFileName.lastIndexOf(File.separatorChar))));
		else
			fileChooser.setCurrentDirectory(new File(txtProjectDir.getText()));
		
		// everything else begins here, just like the other btnBrowse...
		fileChooser.setSelectedFile(new File(""));
		
		// show the file chooser
        switch (fileChooser.showOpenDialog(this))
        {
            case JFileChooser.APPROVE_OPTION:
            try
            {
                File selectedFile = fileChooser.getSelectedFile();
                if (selectedFile != null)
                	txtJDI.setText(Util.processFileChooserFilename(selectedFile.getCanonicalPath(), fileChooser));
            }
            catch (Exception e)
            {
                JOptionPane.showMessageDialog(this, "Error retrieving file path. (" + e + ")",
                   "New Project Wizard", JOptionPane.ERROR_MESSAGE);
                return; // nothing changed here... no update status message
            }
            txtJDI.setCaretPosition(txtJDI.getText().length());
            break;
            
            case JFileChooser.CANCEL_OPTION:
            break;
            
            case JFileChooser.ERROR_OPTION:
            break;
        }
    }
    
	// Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton btnAdd;
    private JButton btnBSPTclBrowse;
    private JButton btnBack;
    private JButton btnCableRefresh;
    private JButton btnCancel;
    private JButton btnDown;
    private JButton btnFinish;
    private JButton btnJDIBrowse;
    private JButton btnNext;
    private JButton btnProjectDirBrowse;
    private JButton btnRemove;
    private JButton btnSOFBrowse;
    private JButton btnSysInfoFileBrowse;
    private JButton btnSystemDocumentation;
    private JButton btnUp;
    private JPanel cardMemorySettings;
    private JPanel cardNameDir;
    private JPanel cardProgDetails;
    private JPanel cardProgType;
    private JPanel cardSystem;
    private JPanel cardSystemParams;
    private JCheckBox chkEmulateUnimpInst;
    private JCheckBox chkSampleProgram;
    private JCheckBox chkUseSmallCLib;
    /**
     * Holds cable name Strings from CableEnumerationThread, or the "Querying..." placeholder while
     * a query runs.
     */
    private JComboBox cmbHostConnection;
    /**
     * Holds the ProcessorComponent objects of the current SystemInfo.
     */
    private JComboBox cmbProcessor;
    private JComboBox cmbProgramType;
    /**
     * Holds the two prompt Strings followed by SampleSystem objects.
     */
    private JComboBox cmbSelectSystem;
    private JComboBox cmbTerminal;
    private JLabel lblBSPTcl;
    private JLabel lblCompilerFlags;
    private JLabel lblHostConnection;
    private JLabel lblJDI;
    private JLabel lblLinkerFlags;
    private JLabel lblMemSettingsExceptionAddr;
    private JLabel lblMemSettingsExceptionAddrTitle;
    private JLabel lblMemSettingsResetAddr;
    private JLabel lblMemSettingsResetAddrTitle;
    private JLabel lblNameDirTitle;
    private JLabel lblProcessor;
    private JLabel lblProgType;
    private JLabel lblProgTypeTitle;
    private JLabel lblProgramDetailsTitle;
    private JLabel lblProjectDir;
    private JLabel lblProjectName;
    private JLabel lblSOF;
    private JLabel lblSourceFilesTitleMsg;
    private JLabel lblStartSymbol;
    private JLabel lblSysInfoFile;
    private JLabel lblSysParamsExceptionAddr;
    private JLabel lblSysParamsExceptionAddrTitle;
    private JLabel lblSysParamsResetAddr;
    private JLabel lblSysParamsResetAddrTitle;
    private JLabel lblSystemParametersTitle3;
    private JLabel lblSystemParamsTitle;
    private JLabel lblSystemTitle;
    private JLabel lblTerminal;
    private JList lstMessages;
    /**
     * Entries are SampleProgram objects from sampleProgramListModel.
     */
    private JList lstSampleProgram;
    /**
     * Shows sourceFilesListModel through SourceFilesListRenderer.
     */
    private JList lstSourceFiles;
    private JTextPane pnlJDIDesc;
    /**
     * CardLayout container for the six cards, named "0" to "5".
     */
    private JPanel pnlMain;
    private JPanel pnlMemoryOptions;
    private JTextPane pnlMemoryOptionsDesc;
    private JPanel pnlProgramOptions;
    private JPanel pnlResetExceptionVectors;
    private JTextPane pnlSOFDesc;
    private JPanel pnlSampleProgram;
    private JPanel pnlSelectSystem;
    private JPanel pnlSourceFiles;
    private JPanel pnlSystemDetails;
    private JPanel pnlSystemParams;
    private JScrollPane scrollErrors;
    private JScrollPane scrollJDIDesc;
    private JScrollPane scrollMemoryOptionsDesc;
    private JScrollPane scrollProgTypeDesc;
    private JScrollPane scrollSOFDesc;
    private JScrollPane scrollSampleProgram;
    private JScrollPane scrollSampleProgramDesc;
    private JScrollPane scrollSampleProgramDetails;
    private JScrollPane scrollSourceFiles;
    private JScrollPane scrollSystemDesc;
    /**
     * Panel for the .data section; its listener revalidates the memory settings card.
     */
    private SectionConfigPnl sectionData;
    /**
     * Panel for the .text section; its listener revalidates the memory settings card.
     */
    private SectionConfigPnl sectionText;
    private JSeparator sepMain;
    private JTextField txtBSPTcl;
    private JTextField txtCompilerFlags;
    private JTextField txtJDI;
    private JTextField txtLinkerFlags;
    private JTextPane txtProgTypeDesc;
    private JTextField txtProjectDir;
    private JTextField txtProjectName;
    private JTextField txtSOF;
    private JTextArea txtSampleProgramDesc;
    private JTextArea txtSampleProgramDetails;
    private JTextField txtStartSymbol;
    private JTextField txtSysInfoFile;
    private JTextArea txtSystemDesc;
    // End of variables declaration//GEN-END:variables
    
    private class CableEnumerationThread implements Runnable
	{
    	/**
    	 * The dialog whose cursor shows the wait state during the query.
    	 */
    	private Component comp;
    	
		/**
		 * Runs on the worker thread. The cable query blocks here, and every change to Swing
		 * components is posted to the event thread with invokeLater. The two runnables run in the
		 * order posted, so the placeholder always appears before the results.
		 */
		@SuppressWarnings("unchecked")
		public void run()
		{
			
			// Read before the wait cursor is set, so it can be restored afterwards.
			final Cursor currentCursor = comp.getCursor();
			
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// While the flag is set, the placeholder becoming the selection leaves
					// selectedCable alone.
					cmbHostConnection.removeAllItems();
					cmbHostConnection.addItem("Querying...");
					cmbHostConnection.setEnabled(false);
					comp.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				}
			});
			
			// Blocks this thread until the host returns the cable names, which may come from its
			// cache.
			final String[] strs = Globals.gHost.getCableStrings().getCableStrings();
			
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Emptying and refilling fire item events that the flag still suppresses.
					cmbHostConnection.removeAllItems();
					
					// populate the cmbHostConnection
					for (int i = 0; i < strs.length; i++)
						cmbHostConnection.addItem(strs[i]);
					
					cmbHostConnection.setEnabled(true);
					// After the cursor is restored, an earlier user choice is reselected. Without
					// one, the first cable whose name starts with the prefix in the code is
					// chosen; if none does, the first cable added stays selected.
					comp.setCursor(currentCursor);
					
					// if the selectedCable is not set, then search for the default
					//  cable of "USB-Blaster". If we still don't see it, then use the
					//  first item in the list.					
					if (selectedCable == null || selectedCable.length() <= 0)
					{
						for (int i = 0; i < strs.length; i++)
						{
							if (strs[i].startsWith("USB-Blaster"))
							{
								cmbHostConnection.setSelectedItem(strs[i]);
								break;
							}
						}
					}
					else
						cmbHostConnection.setSelectedItem(selectedCable);
					
					// Cleared last, so the selections made above are not taken as user choices.
					cableEnumerationInProgress = false;
				}
			});
		}
		
		// constructors
		public CableEnumerationThread(Component comp)
		{
			// comp is the dialog passed in by startCableEnumerationThread.
			this.comp = comp;
		}
	}
}
