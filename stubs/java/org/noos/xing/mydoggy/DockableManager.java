package org.noos.xing.mydoggy;

/**
 * Stand-in for MyDoggy's DockableManager (not the real MyDoggy library): owner of dockables.
 */
public interface DockableManager {
}
