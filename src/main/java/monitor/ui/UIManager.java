package monitor.ui;

import com.jgoodies.looks.plastic.Plastic3DLookAndFeel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

import monitor.Globals;
import monitor.ui.docking.DockableFactory;
import monitor.ui.docking.DockableWindow;
import monitor.ui.windows.MainWindow;
import monitor.ui.windows.MonitorWindow;
import monitor.ui.windows.SplashWindow;

import org.flexdock.docking.Dockable;
import org.flexdock.docking.DockingManager;
import org.flexdock.docking.floating.policy.DefaultFloatPolicy;
import org.flexdock.docking.floating.policy.FloatPolicyManager;
import org.flexdock.perspective.Perspective;
import org.flexdock.perspective.PerspectiveFactory;
import org.flexdock.perspective.PerspectiveManager;

/**
 * Manages the creation and running of the main window. Also implements the event
 * handling system through which the user performs actions on the monitor
 * program.
 */
public class UIManager {    
	// Ids for the standard components
	public static final String COMP_MAIN_WINDOW = "debug_client_main_window";
	public static final String COMP_SPLASH_WINDOW = "debug_client_splash_window";
		
	private ComponentFactory compFactory;
	private Cursor waitCursor;
	private Vector<DockableWindow> dockableWindows;
	private MainWindow mainWndI;
	/**
	 * Holds one entry per event id. Keys are matched with equals/hashCode.
	 */
	private Map<Object, EventIdInfo> eventMap;
	
	/**
	 * Returns the <code>ComponentFactory</code> object.
	 * 
	 * @return see above
	 */
	public ComponentFactory getComponentFactory() {
		return compFactory;
	}
	
	public MainWindow getMainWindow() {
		return mainWndI;
	}
	
	/**
	 * Gets the current directory used by file choosers.
	 * 
	 * @return see above
	 */
	public File getFileChooserCurrentDirectory() {
		// Returns null when no directory has been stored yet.
		String dir = Globals.gPersistentData.get("file-chooser-directory");
        return ((dir != null) ? new File(dir) : null);
	}
	
	/**
	 * Sets the current directory used by file choosers.
	 * 
	 * @param fileChooserCurDir	new current directory
	 */
	public void setFileChooserCurrentDirectory(File fileChooserCurDir) {
		try {
			// If the canonical path cannot be resolved, the previously stored directory is kept.
			Globals.gPersistentData.set("file-chooser-directory", fileChooserCurDir.getCanonicalPath());
		} catch (IOException e) {}
	}	

	/**
	 * Returns the cursor which is in "wait" mode.
	 */
	public Cursor getWaitCursor() {
		return waitCursor;
	}
	
	// Initialises the UIManager object.
	public boolean init(String[] args) {
		// Define default components
		compFactory = new ComponentFactory();
		try {		
			// A changed constructor signature makes getConstructor throw. That is turned into an
			// unchecked failure of startup.
			compFactory.registerComponent(UIManager.COMP_MAIN_WINDOW, 
					MonitorWindow.class.getConstructor(String.class));
			compFactory.registerComponent(UIManager.COMP_SPLASH_WINDOW, 
					SplashWindow.class.getConstructor(String.class, String.class), 
					"Starting the Altera Monitor Program...");
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("Error registering default components.", e);
		}
		
		// Set the look and feel
	    try {
	    	// The look and feel is set here, before run() creates any window, so all components
	    	// pick it up. Failing to set it aborts init.
	    	javax.swing.UIManager.setLookAndFeel(new Plastic3DLookAndFeel());
	    } catch (Exception e) {
	    	JOptionPane.showMessageDialog(null, "Error setting look & feel (" + e + ")", "", JOptionPane.ERROR_MESSAGE);
	    	return false;
	    }
	    CustomLayoutStyle.register();
	   
		
		// Setup the docking manager
		initDocking();				
		
		
		// Create the wait cursor
		waitCursor = new Cursor(Cursor.WAIT_CURSOR);
		
		// create the window list
		dockableWindows = new Vector<DockableWindow>();
		
		// create the event handler map
		eventMap = new HashMap<Object, EventIdInfo>();
		
		// Call pre-init routine for the current architecture's user interface
		if (! Globals.gArch.getUserInterface().preInit(args, this)) {
			// Both collections above are created before preInit receives this manager, so calls
			// back into registerDockable or getEventAction from there find them in place.
			return false;
		}
		return true;
	}
	
	public boolean run() {
		// Note that a splash screen window may not be displayed.
		JWindow splashWnd = (JWindow) compFactory.getComponent(COMP_SPLASH_WINDOW);
		if (splashWnd != null) {
			splashWnd.setVisible(true);
		}
		
		// Create main window
		JFrame mainFrame = (JFrame)compFactory.getComponent(COMP_MAIN_WINDOW);		
		// The registered main window component must be both a JFrame and a MainWindow.
		mainWndI = (MainWindow) mainFrame;
		
		// Call init routine for the current architecture's user interface
		if (!Globals.gArch.getUserInterface().init(mainFrame)) {
			mainFrame.dispose();
			if (splashWnd != null) { splashWnd.dispose(); }
			return false;
		}
		
		// Init the docking windows
		initDockables();
		// The dockables are initialised before the docking layout, which arranges them in the main
		// window's docking port.
		if (! Globals.gArch.getUserInterface().initDockingLayout(mainWndI.getDockingPort())) {
			mainFrame.dispose();
			if (splashWnd != null) { splashWnd.dispose(); }
			return false;
		}
		
		// Init menu and toolbar
		if (! Menu.buildMenus(new MenuBuilder(mainWndI.getMainMenuBar()))) {
			mainFrame.dispose(); 
			if (splashWnd != null) { splashWnd.dispose(); }
			return false;
		}			
		if (! ToolBar.buildToolBar(new ToolBarBuilder(mainWndI.getMainToolBar()))) { 
			mainFrame.dispose();
			if (splashWnd != null) { splashWnd.dispose(); }
			return false;
		}
		
		// The main frame is shown before the splash is disposed, so there is no moment with no
		// window on screen.
		mainFrame.setVisible(true);
		if (splashWnd != null) {
			splashWnd.dispose();
		}
		return true;
	}
	
	public void registerDockable(DockableWindow dockableWnd) {
		DockingManager.getDockable(dockableWnd.getPersistentId());
		dockableWindows.add(dockableWnd);
	}
	
	public List<DockableWindow> getRegisteredDockableWindows() {
		// Read-only view backed by the live list, so later registrations show through.
		return Collections.unmodifiableList(dockableWindows);
	}
	
	/**
	 * Gets the <code>Dockable</code> object associated with the specified id.
	 * 
	 * @param id	dockable id
	 * @return	<code>Dockable</code> object
	 */
	public Dockable getDockable(String id) {
		return DockingManager.getDockable(compFactory.getComponent(id));
	}
	
	
	public Action getEventAction(Object eventId) {
		// Creates the entry, with its action, if the event has none yet.
		return getEventInfo(eventId).action;
	}
	
	/**
	 * @param eventId
	 * @param instance
	 * @param methodName
	 * @throws NoSuchMethodException
	 */
	public void registerEventHandler(Object eventId, Object instance, String methodName) 
		throws NoSuchMethodException {
		
		EventIdInfo eventInfo = getEventInfo(eventId);
		// The method is looked up on the runtime class. It must be public and take (Object,
		// ActionEvent). Registering the same handler twice makes it run twice per event.
		eventInfo.eventHandlers.add(new EventHandler(instance, 
				instance.getClass().getMethod(methodName, Object.class, ActionEvent.class)));
	}
	
	// Returns the nearest enclosing DockableWindow of the component, or null
	public static DockableWindow getDockableWindow(Component comp) {
		// The search starts at the parent, so comp itself is never returned.
		Component parent = comp.getParent();
		while (parent != null && !(parent instanceof DockableWindow)) {
			parent = parent.getParent();
		}
		return (DockableWindow) parent;
	}
	
	private void initDocking() {
		// Enable floating
		DockingManager.setFloatingEnabled(true);
		
		// Setup floating windows
		FloatPolicyManager.getInstance().addPolicy(DefaultFloatPolicy.getInstance());
		
		// Set the component factory to be used to restore dockables
		DockingManager.setDockableFactory(new DockableFactory());
		
		// Set the key under which settings will be saved
		DockingManager.setDefaultPersistenceKey(UIManager.DOCKING_PERSISTENCE_KEY);
		
		// Enable auto-saving
		DockingManager.setAutoPersist(true);
		
		// Create the perspective
		PerspectiveManager pm = PerspectiveManager.getInstance();		
        PerspectiveManager.setRestoreFloatingOnLoad(true);
        PerspectiveManager.setFactory(new PerspectiveFactory() {
			public Perspective getPerspective(String persistentId) {
				Perspective p = new Perspective(persistentId, persistentId);
				// Passing true creates the initial dock sequence, so a perspective not yet saved
				// starts empty rather than missing.
				p.getInitialSequence(true);
				return p;
			}
        });
        // Load the current perspective
        pm.loadPerspective(CURRENT_PERSPECTIVE_NAME, true);
	}
	
	private void initDockables() {
		Iterator<DockableWindow> dockableWndIter = dockableWindows.iterator();
		while (dockableWndIter.hasNext()) {
			DockableWindow dockableWnd = dockableWndIter.next();
			JCheckBoxMenuItem wndMenuItem = new JCheckBoxMenuItem(dockableWnd.getTitle());
			dockableWnd.initDocking(wndMenuItem);
		}
	}
	
	// Returns the info for the event, creating it with its action if needed
	private EventIdInfo getEventInfo(Object eventId) {
		EventIdInfo eventInfo = eventMap.get(eventId);
		if (eventInfo == null) {
			// The action captures eventId and looks up the handlers only when it fires. Handlers
			// registered after the button was built still run.
			Action action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					handleEvent(eventId, e);
				}
			};		
			eventInfo = new EventIdInfo(action);
			
			eventMap.put(eventId, eventInfo);
		}
		return eventInfo;
	}
	
	/**
	 * @param eventId
	 * @param event
	 */
	private void handleEvent(Object eventId, ActionEvent event) {
		EventIdInfo eventInfo = eventMap.get(eventId);
		if (eventInfo != null) {	
			Iterator<EventHandler> eventHandlerIter = eventInfo.eventHandlers.iterator();
			while (eventHandlerIter.hasNext()) {
				EventHandler eventHandler = eventHandlerIter.next();
				try {
					// Call the user interface event handler
					eventHandler.method.invoke(eventHandler.instance, eventId, event);
				} catch (Exception e) {
					// The first failing handler stops the loop, and the remaining handlers for
					// this event are skipped.
					throw new RuntimeException(e);
				}
			}
		}
	}
		
	private static class EventHandler {
		public final Object instance;
		public final Method method;
		
		public EventHandler(Object instance, Method method) {
			this.instance = instance;
			this.method = method;
		}
	}
	
	// Class providing a persistent storage location for data related to each event
	private static class EventIdInfo {
		public final List<EventHandler> eventHandlers;
		public final Action action;
		
		public EventIdInfo(Action action) {
			// An initial capacity of 1 fits the usual case of a single handler per event.
			eventHandlers = new Vector<EventHandler>(1);
			this.action = action;
		}
	}
	
	// Constants relevant to docking windows
	private static final String DOCKING_PERSISTENCE_KEY = "altera-nios-monitor";
	/**
	 * Also used as the persistent id of the only perspective the factory above builds.
	 */
	private static final String CURRENT_PERSPECTIVE_NAME = "monitor";
	
	// Name of property which stores the file chooser directory
	private static final String PROPERTY_FILE_CHOOSER_DIRECTORY = "file-chooser-directory";
}
