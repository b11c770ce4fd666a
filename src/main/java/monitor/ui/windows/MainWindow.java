package monitor.ui.windows;

import java.awt.Cursor;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import org.flexdock.docking.DockingPort;

/**
 * The main window: menu bar, tool bar and the docking port holding the other windows.
 */
public interface MainWindow {
	public DockingPort getDockingPort();
	public JMenuBar getMainMenuBar();
	public JToolBar getMainToolBar();
	public JFrame getFrame();
	public void setTitleText(String title);
	public Cursor getCursor();
	public void setCursor(Cursor cursor);
}
