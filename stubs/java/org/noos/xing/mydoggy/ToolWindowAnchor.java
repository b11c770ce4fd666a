/* Stand-in for MyDoggy's ToolWindowAnchor (not the real MyDoggy library): the side a tool window docks on. */
package org.noos.xing.mydoggy;

public enum ToolWindowAnchor {
    LEFT, RIGHT, TOP, BOTTOM
}
