package monitor.ui.components;

import java.awt.Component;

import javax.swing.JFileChooser;

import monitor.Globals;

/**
 * A file chooser that opens in the directory last used and remembers the directory chosen.
 */
@SuppressWarnings("serial")
public class FileChooser extends JFileChooser {

	public FileChooser() {
		super(Globals.gUIManager.getFileChooserCurrentDirectory());
	}

	@Override
	public int showDialog(Component parent, String approveButtonText) {
		int result = super.showDialog(parent, approveButtonText);
		if (result == APPROVE_OPTION && getCurrentDirectory() != null)
			Globals.gUIManager.setFileChooserCurrentDirectory(getCurrentDirectory());
		return result;
	}
}
