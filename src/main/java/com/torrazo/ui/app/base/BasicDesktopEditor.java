/*
 * Base for desktop editors that build their UI on the UI thread and keep the frame title in step
 * with the selected tool. start runs one job through UiUtils.invokeAndWait that sets the system
 * look and feel, calls createEditor, and then runs the inherited start, so the editor exists
 * before the superclass starts it. Adding a tool also opens it, removing a tool only closes it,
 * and each change of selected tool retitles and revalidates the frame.
 */
package com.torrazo.ui.app.base;

import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IDesktopEditorTool;
import com.torrazo.ui.util.UiUtils;
import com.torrazo.utilities.StringResource;
import com.torrazo.utilities.log.LogUtils;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Contains common handling for a basic desktop editor.
 *
 * @param <T> the application model type for this desktop editor
 */
public abstract class BasicDesktopEditor<T> extends SuperBasicDesktopEditor<T> implements IDesktopEditor<T> {

    public BasicDesktopEditor(T model) {
        super(model);
    }

    @Override
    public void start() {
        // Runs on the UI thread
        Runnable job = new Runnable() {

            public void run() {
                try {
                    // Set before createEditor so the components it builds use the system look; on
                    // any failure the stack trace is printed and the default look stays.
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (UnsupportedLookAndFeelException e) {
                    e.printStackTrace();
                }

                // Create actual contents
                try {
                    createEditor();

                } catch (Throwable t) {
                    // Any failure in createEditor is logged, with the message at severe and the
                    // stack trace at fine, and start still goes on to the inherited start.
                    LogUtils.getDebugLogger().severe(
                            StringResource.format(BasicEditorStrings.INTERNAL_ERROR_FORMAT, t.getLocalizedMessage()));
                    LogUtils.getDebugLogger().fine(UiUtils.getStackTrace(t));
                }

                // The qualified super call reaches the superclass start from inside the anonymous
                // Runnable.
                BasicDesktopEditor.super.start();
            }

        };
        UiUtils.invokeAndWait(job, null);
    }

    /**
     * Adds a tool to the UI and opens it.
     */
    public void addTool(IDesktopEditorTool<T> tool) {
        super.addTool(tool);

        super.openTool(tool);
    }

    /**
     * Removes the tool from the UI by closing it.
     */
    public void removeTool(IDesktopEditorTool<T> tool) {
        super.closeTool(tool);
    }

    @Override
    protected void selectedToolChanged(IDesktopEditorTool<T> tool) {
        if (tool == null) {
            getFrame().setTitle(getRootTitle());

        } else {
            // For example, root title "Editor" and tool "Console" give "Editor - Console"; a null
            // tool leaves only the root title.
            getFrame().setTitle(getRootTitle() + " - " + tool.getName());
        }

        // Validates the frame after the title change so that its layout is redone.
        getFrame().validate();
    }

}
