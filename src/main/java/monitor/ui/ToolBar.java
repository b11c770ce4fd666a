package monitor.ui;

import monitor.Globals;

/**
 * Builds the main tool bar. Buttons and separators appear in the order they are added.
 */
public class ToolBar {	
	/**
	 * @param toolBarBuilder
	 * @return true if the tool bar was built
	 */
	public static boolean buildToolBar(ToolBarBuilder toolBarBuilder) {
		// The && short-circuits, so the action buttons are added only if the configuration part
		// returned true.
		return buildConfigToolBar(toolBarBuilder) && buildActionsToolBar(toolBarBuilder);
	}
	
	private static boolean buildConfigToolBar(ToolBarBuilder toolBarBuilder) {
		
		// Add 'Configure System' and 'Configure Program' button icons
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_CONFIG_SYSTEM));
		// getEventAction creates the action on first request. A button can therefore be added
		// before any handler is registered for its event.
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_CONFIG_PROGRAM));
	
		// A separator placed between the configuration button and other buttons to improve the aesthetics
		toolBarBuilder.addSeparator();
		return true;
	}
	
	protected static boolean buildActionsToolBar(ToolBarBuilder toolBarBuilder) {	
		
		// Add 'Compile', 'Load' and 'Compile & Load' button icons
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_PROG_COMPILE));
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_PROG_LOAD));
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_PROG_COMPILE_LOAD));
		toolBarBuilder.addSeparator();
		
		// Add 'Single Step', 'Continue', 'Stop' and 'Restart' button icons to the toolBar
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_SINGLE_STEP));
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_CONTINUE));	
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_STOP));
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_RESTART));
		toolBarBuilder.addSeparator();
		
		// Add 'End Debug Session' and 'Restart Debug Session' button icons
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_END_SESSION));
		toolBarBuilder.addButton(Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_RESTART_SESSION));
		
		// Always returns true. A false result only comes from a changed builder method.
		return true;
	}
	
	/**
	 * Private constructor to ensure this class is never instantiated.
	 */
	private ToolBar() {
	}
}
