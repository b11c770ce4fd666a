package com.torrazo.ui.app;

/**
 * A tool shown in a desktop editor, docked in its preferred area.
 *
 * @param <T> the application model type
 */
public interface IDesktopEditorTool<T> extends IEditorTool<T> {

    void setDesktopEditor(IDesktopEditor<T> editor);

    IDesktopEditor<T> getDesktopEditor();

    IDesktopEditor.DockArea getPreferredDockArea();

    /**
     * Called each time the tool is opened in the desktop.
     */
    void toolAdded();

    /**
     * Asked before the tool's view closes; false keeps it open.
     */
    boolean toolClosing();

    /**
     * Called when the tool is closed.
     */
    void toolClosed();
}
