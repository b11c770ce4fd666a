/* Stand-in for MyDoggy's FloatingTypeDescriptor (not the real MyDoggy library). */
package org.noos.xing.mydoggy;

public class FloatingTypeDescriptor extends ToolWindowTypeDescriptor {

    private boolean idVisibleOnTitleBar = true;

    public void setIdVisibleOnTitleBar(boolean idVisibleOnTitleBar) {
        this.idVisibleOnTitleBar = idVisibleOnTitleBar;
    }

    public boolean isIdVisibleOnTitleBar() {
        return idVisibleOnTitleBar;
    }
}
