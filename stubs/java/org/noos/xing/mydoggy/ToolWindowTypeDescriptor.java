/* Stand-in for MyDoggy's ToolWindowTypeDescriptor (not the real MyDoggy library): settings of one
 * tool window type. */
package org.noos.xing.mydoggy;

public class ToolWindowTypeDescriptor {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
