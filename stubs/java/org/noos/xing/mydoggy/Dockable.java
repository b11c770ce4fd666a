/* Stand-in for MyDoggy's Dockable (not the real MyDoggy library): a view known by its id. */
package org.noos.xing.mydoggy;

public interface Dockable<M extends DockableManager> {

    String getId();

    void setSelected(boolean selected);
}
