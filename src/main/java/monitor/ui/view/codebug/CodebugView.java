package monitor.ui.view.codebug;

import javax.swing.JPanel;

/**
 * The codebug window's view. The window is made with it empty, and nothing in the program fills it.
 */
@SuppressWarnings("serial")
public class CodebugView extends JPanel {
}
