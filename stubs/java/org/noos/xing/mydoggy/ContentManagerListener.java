/* Stand-in for MyDoggy's ContentManagerListener (not the real MyDoggy library). */
package org.noos.xing.mydoggy;

import java.util.EventListener;

import org.noos.xing.mydoggy.event.ContentManagerEvent;

public interface ContentManagerListener extends EventListener {

    void contentAdded(ContentManagerEvent event);

    void contentRemoved(ContentManagerEvent event);

    void contentSelected(ContentManagerEvent event);
}
