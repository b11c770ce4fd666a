/* Stand-in for MyDoggy's DockedTypeDescriptor (not the real MyDoggy library): title bar settings
 * of a docked tool window. */
package org.noos.xing.mydoggy;

/**
 * Each setter only stores its value in a plain field; both flags start true and the handler starts
 * null.
 */
public class DockedTypeDescriptor extends ToolWindowTypeDescriptor {

    private boolean idVisibleOnTitleBar = true;
    private boolean popupMenuEnabled = true;
    private ToolWindowActionHandler toolWindowActionHandler;

    public void setIdVisibleOnTitleBar(boolean idVisibleOnTitleBar) {
        this.idVisibleOnTitleBar = idVisibleOnTitleBar;
    }

    public boolean isIdVisibleOnTitleBar() {
        return idVisibleOnTitleBar;
    }

    public void setPopupMenuEnabled(boolean popupMenuEnabled) {
        this.popupMenuEnabled = popupMenuEnabled;
    }

    public void setToolWindowActionHandler(ToolWindowActionHandler toolWindowActionHandler) {
        this.toolWindowActionHandler = toolWindowActionHandler;
    }

    public ToolWindowActionHandler getToolWindowActionHandler() {
        return toolWindowActionHandler;
    }
}
