/* Stand-in for MyDoggy's DefaultTitleBarButtons (not the real MyDoggy library): dock, maximize and
 * hide buttons in one row; subclasses choose the buttons in initComponents. */
package org.noos.xing.mydoggy.plaf.ui.cmp;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.noos.xing.mydoggy.DockedTypeDescriptor;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowActionHandler;
import org.noos.xing.mydoggy.plaf.ui.TitleBarButtons;
import org.noos.xing.mydoggy.plaf.ui.ToolWindowContainer;
import org.noos.xing.mydoggy.plaf.ui.ToolWindowDescriptor;

public class DefaultTitleBarButtons extends JPanel implements TitleBarButtons {

    protected final ToolWindowDescriptor descriptor;
    protected final ToolWindowContainer container;
    protected TableLayout containerLayout;
    protected Component focusable;

    public DefaultTitleBarButtons(ToolWindowDescriptor descriptor, ToolWindowContainer container) {
        this.descriptor = descriptor;
        this.container = container;
        initComponents();
    }

    protected void initComponents() {
        setLayout(containerLayout = new ExtendedTableLayout(new double[][] { { 0, 0 }, { 1, 14, 1 } }, false));
        setOpaque(false);
        addTitleBarAction(new DockAction());
        focusable = addTitleBarAction(new MaximizeAction());
        addTitleBarAction(new HideAction());
    }

    /** Adds a 14 pixel button for the action before the last column. */
    protected Component addTitleBarAction(Action action) {
        int column = containerLayout.getNumColumn() - 1;
        containerLayout.insertColumn(column, 14);
        JButton button = new JButton(action);
        button.setText(null);
        button.setToolTipText((String) action.getValue(Action.NAME));
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusable(false);
        add(button, column + ",1");
        return button;
    }

    private Icon icon(String key) {
        return descriptor.getResourceManager().getIcon(key);
    }

    /** Puts a maximized window back into the docked layout. */
    public class DockAction extends AbstractAction {
        public DockAction() {
            super("Dock", icon("DOCKED"));
        }

        public void actionPerformed(ActionEvent e) {
            descriptor.setMaximized(false);
        }
    }

    /** Switches the window between maximized and docked. */
    public class MaximizeAction extends AbstractAction {
        public MaximizeAction() {
            super("Maximize", icon("MAXIMIZE"));
        }

        public void actionPerformed(ActionEvent e) {
            descriptor.setMaximized(!descriptor.isMaximized());
        }
    }

    /** Hides the window, or lets the docked action handler decide. */
    public class HideAction extends AbstractAction {
        public HideAction() {
            super("Hide", icon("HIDE_TOOL_WINDOW"));
        }

        public void actionPerformed(ActionEvent e) {
            ToolWindow window = descriptor.getToolWindow();
            ToolWindowActionHandler handler = window.getTypeDescriptor(DockedTypeDescriptor.class).getToolWindowActionHandler();
            if (handler != null) {
                handler.onHideButtonClick(window);
            } else {
                window.setVisible(false);
            }
        }
    }
}
