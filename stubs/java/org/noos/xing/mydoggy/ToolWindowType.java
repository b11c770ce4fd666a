/* Stand-in for MyDoggy's ToolWindowType (not the real MyDoggy library). */
package org.noos.xing.mydoggy;

public enum ToolWindowType {
    DOCKED, SLIDING, FLOATING
}
