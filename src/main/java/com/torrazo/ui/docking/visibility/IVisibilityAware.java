package com.torrazo.ui.docking.visibility;

/**
 * An item told when its dockable becomes shown or hidden.
 */
public interface IVisibilityAware {

    void shown();

    void hidden();

    String getName();
}
