/* Stand-in for MyDoggy's DockableManager (not the real MyDoggy library): owner of dockables. */
package org.noos.xing.mydoggy;

public interface DockableManager {
}
