package com.torrazo.ui.app.base;

import com.torrazo.ui.app.IEditor;
import com.torrazo.ui.app.IEditorTool;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Holds the model and the root pane of an editor. Tools added to it are initialized against it and
 * their menus are merged by name into the root pane's menu bar.
 *
 * @param <T> the application model type for this editor
 */
public class BasicEditor<T> implements IEditor<T> {

    private T model;

    private JRootPane rootPane;

    private JComponent component;

    public BasicEditor(T model) {
        this.model = model;
    }

    public T getModel() {
        return model;
    }

    public void setModel(T model) {
        this.model = model;
    }

    public JRootPane getRootPane() {
        return rootPane;
    }

    protected void setRootPane(JRootPane rootPane) {
        this.rootPane = rootPane;
    }

    public JComponent getComponent() {
        return component;
    }

    protected void setComponent(JComponent component) {
        this.component = component;
    }

    /**
     * Subclass hook filling the menu bar of a new frame. The base adds no menus.
     */
    protected void createDefaultMenus(JMenuBar menuBar) {
    }

    /**
     * Shows the window holding the root pane, if there is one.
     */
    public void start() {
        Window window = rootPane == null ? null : SwingUtilities.getWindowAncestor(rootPane);
        if (window != null) {
            window.setVisible(true);
        }
    }

    /**
     * Closes the window as its close button would, so its default close operation applies.
     */
    public void close() {
        Window window = rootPane == null ? null : SwingUtilities.getWindowAncestor(rootPane);
        if (window != null) {
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        }
    }

    public void addTool(IEditorTool<T> tool) {
        tool.initialize(this);
        JMenuBar menuBar = rootPane == null ? null : rootPane.getJMenuBar();
        if (menuBar != null && tool.getMenus() != null) {
            for (JMenu menu : tool.getMenus()) {
                mergeMenu(menuBar, menu);
            }
            menuBar.revalidate();
        }
    }

    /**
     * A menu whose name is already in the bar gives its items to that menu; others are added.
     */
    private void mergeMenu(JMenuBar menuBar, JMenu menu) {
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            JMenu existing = menuBar.getMenu(i);
            if (existing != null && existing.getText().equals(menu.getText())) {
                for (Component item : menu.getMenuComponents()) {
                    existing.add(item);
                }
                return;
            }
        }
        menuBar.add(menu);
    }
}
