/* Stand-in for MyDoggy's ContentManagerUIListener (not the real MyDoggy library). */
package org.noos.xing.mydoggy;

import java.util.EventListener;

import org.noos.xing.mydoggy.event.ContentManagerUIEvent;

public interface ContentManagerUIListener extends EventListener {

    /** Returning false keeps the content open. */
    boolean contentUIRemoving(ContentManagerUIEvent event);

    void contentUIDetached(ContentManagerUIEvent event);
}
