package monitor.ui.view.codebug;

import java.awt.BorderLayout;
import java.awt.Font;
import java.math.BigInteger;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import monitor.architecture.generic.debugger.Debugger;

/**
 * Shows the source lines of the program at an address.
 */
@SuppressWarnings("serial")
public class CodebugView extends JPanel {

	private final JTextArea text = new JTextArea();

	public CodebugView() {
		super(new BorderLayout());
		text.setEditable(false);
		text.setFont(new Font("Monospaced", Font.PLAIN, 12));
		add(new JScrollPane(text), BorderLayout.CENTER);
	}

	public void showSource(Debugger debugger, BigInteger address) {
		String[] lines = debugger.getSourceCode() != null ? debugger.getSourceCode().getSourceLines(address) : null;
		text.setText(lines != null ? String.join("\n", lines) : "");
	}
}
