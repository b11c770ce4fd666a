/* Stand-in for MyDoggy's ContentManager (not the real MyDoggy library): the main content area. */
package org.noos.xing.mydoggy;

import java.awt.Component;

import javax.swing.Icon;

public interface ContentManager extends DockableManager {

    /** Returns null when no content shows the component. */
    Content getContentByComponent(Component component);

    Content addContent(String id, String title, Icon icon, Component component);

    void addContentManagerListener(ContentManagerListener listener);

    void setContentManagerUI(ContentManagerUI contentManagerUI);

    ContentManagerUI getContentManagerUI();
}
