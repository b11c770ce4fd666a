/* Stand-in for MyDoggy's ToolWindowManager (not the real MyDoggy library): holds the tool windows
 * and the content area. */
package org.noos.xing.mydoggy;

import java.awt.Component;

import javax.swing.Icon;

public interface ToolWindowManager extends DockableManager {

    ToolWindow registerToolWindow(String id, String title, Icon icon, Component component, ToolWindowAnchor anchor);

    void unregisterToolWindow(String id);

    ContentManager getContentManager();
}
