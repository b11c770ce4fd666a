package org.noos.xing.mydoggy;

/**
 * Stand-in for MyDoggy's ToolWindowType (not the real MyDoggy library).
 */
public enum ToolWindowType {
    DOCKED, SLIDING, FLOATING
}
