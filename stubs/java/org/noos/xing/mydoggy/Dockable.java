package org.noos.xing.mydoggy;

/**
 * Stand-in for MyDoggy's Dockable (not the real MyDoggy library): a view known by its id.
 */
public interface Dockable<M extends DockableManager> {

    String getId();

    void setSelected(boolean selected);
}
