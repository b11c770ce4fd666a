/* Stand-in for MyDoggy's ToolWindow (not the real MyDoggy library): a view docked on a side of the
 * main area. */
package org.noos.xing.mydoggy;

public interface ToolWindow extends Dockable<ToolWindowManager> {

    void setAvailable(boolean available);

    void setVisible(boolean visible);

    /** Shows the window next to the other visible windows on its side. */
    void aggregate();

    void setRepresentativeAnchorButtonVisible(boolean visible);

    ToolWindowTypeDescriptor getTypeDescriptor(ToolWindowType type);

    <T extends ToolWindowTypeDescriptor> T getTypeDescriptor(Class<T> type);
}
