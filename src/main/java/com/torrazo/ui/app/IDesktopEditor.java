package com.torrazo.ui.app;

/**
 * An editor whose tools are docked around a central area of a desktop window.
 *
 * @param <T> the application model type
 */
public interface IDesktopEditor<T> extends IEditor<T> {

    /**
     * Where a tool asks to be docked.
     */
    public static enum DockArea {
        NORTH, EAST, SOUTH, WEST, CENTER
    }

    /**
     * Adds the tool if it is new, then opens it.
     */
    void addTool(IDesktopEditorTool<T> tool);

    void removeTool(IDesktopEditorTool<T> tool);

    /**
     * Shows the tool's view; must run on the event dispatch thread.
     */
    void openTool(IDesktopEditorTool<T> tool);

    /**
     * Closes the tool; must run on the event dispatch thread.
     */
    void closeTool(IDesktopEditorTool<T> tool);

    /**
     * Brings the tool's view to the front.
     */
    void requestActive(IDesktopEditorTool<T> tool);

    void setStatusMessage(String message);

    void setBusy(boolean busy);
}
