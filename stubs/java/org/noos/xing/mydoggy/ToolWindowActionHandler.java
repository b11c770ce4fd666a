/* Stand-in for MyDoggy's ToolWindowActionHandler (not the real MyDoggy library): told when the hide
 * button of a tool window is pressed, instead of hiding it. */
package org.noos.xing.mydoggy;

public interface ToolWindowActionHandler {

    void onHideButtonClick(ToolWindow toolWindow);
}
