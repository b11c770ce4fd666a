package com.torrazo.ui.app;

/**
 * An editor's user interface built around an application model; tools added to it get the editor
 * and, through it, the model.
 *
 * @param <T> the application model type
 */
public interface IEditor<T> {

    T getModel();

    void setModel(T model);

    /**
     * Builds and shows the user interface.
     */
    void start();

    /**
     * Closes the user interface.
     */
    void close();

    /**
     * Initializes the tool against this editor and takes in its menus.
     */
    void addTool(IEditorTool<T> tool);
}
