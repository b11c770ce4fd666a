package monitor.ui.windows;

import javax.swing.JPanel;

import monitor.ui.docking.DockableWindow;
import monitor.ui.view.codebug.CodebugView;

/**
 * Window for codebug view
 */
public class CodebugWindow extends DockableWindow {
    /**
     * Constructs new codebug window with empty view
     *
     * @param id ID of window
     */
    public CodebugWindow(String id) {
        // create new CodebugView
        this(id, new CodebugView());
    }

    /**
     * Constructs new codebug window with custom view
     *
     * @param id        ID of codebug window
     * @param pnlCodebug custom code panel
     */
    public CodebugWindow(String id, JPanel pnlCodebug) {
        // create new window with content
        super(id, "Codebug", pnlCodebug);
    }

    /**
     * Tab text is fixed and matches the title given to the superclass, so a custom panel never
     * changes it.
     */
    public String getTabText() {
        return "Codebug";
    }
}
