/* Stand-in for MyDoggy's ToolWindowDescriptor (not the real MyDoggy library): what the title bar
 * buttons act on. */
package org.noos.xing.mydoggy.plaf.ui;

import org.noos.xing.mydoggy.ToolWindow;

public abstract class ToolWindowDescriptor {

    public abstract ToolWindow getToolWindow();

    public abstract ResourceManager getResourceManager();

    /** A maximized window fills the whole manager area. */
    public abstract void setMaximized(boolean maximized);

    public abstract boolean isMaximized();
}
