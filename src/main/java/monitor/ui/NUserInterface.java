package monitor.ui;

import java.awt.Cursor;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import monitor.architecture.generic.ui.instruction.InstructionDisplayManager;
import monitor.architecture.nios2.ui.instruction.NInstructionDisplayManager;
import monitor.project.Nios2;
import monitor.ui.windows.MainWindow;

/**
 * Nios2 user interface. It checks the platform and install prerequisites before running the base
 * initialisation.
 */
public class NUserInterface extends UserInterface {	
	private Nios2 arch;
	
	public NUserInterface(Nios2 arch) {
		super(arch);
		this.arch = arch;
	}
	
	@Override
	protected boolean handleDbgResetSystemEvent(Object eventId, ActionEvent event) {
		// Only the reset-system event starts any work, but true is returned for every event id.
		if (eventId == EventNames.EVENT_DBG_RESET_SYSTEM) {
						
			// The reset runs on its own thread so the calling thread is not blocked while the
			// target resets.
			Thread resetSystemThread = new Thread() {
				@Override
				public void run() {
					// Inform system that compile/load has started
					onCompileLoadStart(eventId, event);
							
					// reset the system
					MainWindow mainWnd = uiManager.getMainWindow();
					Cursor oldCursor = mainWnd.getCursor();
					mainWnd.setCursor(uiManager.getWaitCursor());

					// do reset
					boolean result = arch.resetSystem();

					// The old cursor is restored whatever the reset result.
					mainWnd.setCursor(oldCursor);
					
					// Inform system of load completion
					onCompileLoadEnd(eventId, event, result);					
				}
			};
			// As a daemon thread, a reset still in progress does not keep the JVM alive on exit.
			resetSystemThread.setDaemon(true);
			resetSystemThread.start();
		}
		return true;
	}
	
	/**
	 * Handles the program events. Compiling is passed on unchanged, connecting the
	 * debugger is handled as a load, and any other event is handled with the
	 * program configuration enabled.
	 * @return true if the event was handled successfully
	 */
	@Override
public boolean handleProgEvent(Object eventId, ActionEvent event) {
		boolean result;
		if(eventId == EventNames.EVENT_PROG_COMPILE){
			result = super.handleProgEvent(eventId, event);
		} else if(eventId == EventNames.EVENT_DBG_CONNECT){
			// Connecting the debugger is handed to the base class as a load event.
			eventId = EventNames.EVENT_PROG_LOAD; 
			//as we have seprate events for compiling, we need to 
			//specify here that loading under the debug/run event requires all this options
			result = super.handleProgEvent(eventId, event);
		} else {
			
			// save the current state of the 'config enabled' flag
			boolean configEnabledFlagStatus = arch.getProgramConfig().isConfigurationEnabled();
			
			// enable configuration so that the current configuration will be used (if any)
			arch.getProgramConfig().setConfigurationEnabled(true);
			
			// handle event as normal
			result = super.handleProgEvent(eventId, event);
			
			// restore config enabled flag if the event failed
			if (!result) {
				// After a successful event the flag stays enabled.
				arch.getProgramConfig().setConfigurationEnabled(configEnabledFlagStatus);
			}
			
		} 
		return result;
	}
	
	public boolean handleGDBUserInput(){
		System.out.println("GDBUSERINPUT PERFORMED");
		
		return true;
	}
	
	@Override	
	protected InstructionDisplayManager createInstructionDisplayManager() {
		return new NInstructionDisplayManager();
	}
	
	@Override
	public boolean init(JFrame mainWnd)  {
		
		if (arch.getSystemInformation() == null) {
			JOptionPane.showMessageDialog(mainWnd, "Your operating system is currently not supported by the Altera Monitor Program.");
			return false;
		}
		
		if (arch.getQuartusInstallDir() == null) {
			JOptionPane.showMessageDialog(mainWnd, "Environment variable QUARTUS_ROOTDIR not found. Ensure that Quartus II is installed and has been run at least once.");
			return false;
		}
		// The samples store is set up only after both checks pass, and before the base
		// initialisation.
		arch.initSamplesStore();
				
		if (!super.init(mainWnd))
			return false;
		
		return true;
	}
	public JFrame getMainFrame() {
		return mainFrame;
	}

}
