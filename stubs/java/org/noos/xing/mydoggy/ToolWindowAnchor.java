package org.noos.xing.mydoggy;

/**
 * Stand-in for MyDoggy's ToolWindowAnchor (not the real MyDoggy library): the side a tool window docks on.
 */
public enum ToolWindowAnchor {
    LEFT, RIGHT, TOP, BOTTOM
}
