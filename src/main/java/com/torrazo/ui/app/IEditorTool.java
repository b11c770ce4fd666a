package com.torrazo.ui.app;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * A tool of an editor: a named component and the menus it adds to the editor's menu bar.
 *
 * @param <T> the application model type
 */
public interface IEditorTool<T> {

    String getName();

    /**
     * The tool's view, or null for a tool that only adds menus.
     */
    JComponent getComponent();

    /**
     * Called once when the tool is added to the editor, before its menus are read.
     */
    void initialize(IEditor<T> editor);

    /**
     * Menus merged by name into the editor's menu bar.
     */
    List<JMenu> getMenus();
}
