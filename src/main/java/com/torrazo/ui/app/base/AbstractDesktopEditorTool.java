package com.torrazo.ui.app.base;

import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IDesktopEditorTool;
import com.torrazo.ui.app.IEditor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Base of desktop tools: keeps the name, the editor, the preferred dock area, the menus added in
 * initialize and whether the tool is showing (between toolAdded and toolClosed).
 *
 * @param <T> the application model type
 */
public abstract class AbstractDesktopEditorTool<T> implements IDesktopEditorTool<T> {

    private final String name;

    private IEditor<T> editor;

    private IDesktopEditor<T> desktopEditor;

    private IDesktopEditor.DockArea preferredArea = IDesktopEditor.DockArea.CENTER;

    private final List<JMenu> menus = new ArrayList<JMenu>();

    private boolean showing;

    public AbstractDesktopEditorTool(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Tools that only add menus keep this null view.
     */
    public JComponent getComponent() {
        return null;
    }

    public void initialize(IEditor<T> editor) {
        this.editor = editor;
    }

    /**
     * The model of the editor the tool was initialized with or given, or null before either.
     */
    public T getModel() {
        if (editor != null) {
            return editor.getModel();
        }
        return desktopEditor == null ? null : desktopEditor.getModel();
    }

    public List<JMenu> getMenus() {
        return menus;
    }

    protected void addMenu(JMenu menu) {
        menus.add(menu);
    }

    public void setDesktopEditor(IDesktopEditor<T> editor) {
        this.desktopEditor = editor;
    }

    public IDesktopEditor<T> getDesktopEditor() {
        return desktopEditor;
    }

    public IDesktopEditor.DockArea getPreferredDockArea() {
        return preferredArea;
    }

    public void setPreferredArea(IDesktopEditor.DockArea area) {
        this.preferredArea = area;
    }

    public void toolAdded() {
        showing = true;
    }

    public boolean toolClosing() {
        return true;
    }

    public void toolClosed() {
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }
}
