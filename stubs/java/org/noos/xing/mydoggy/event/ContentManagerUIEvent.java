/* Stand-in for MyDoggy's ContentManagerUIEvent (not the real MyDoggy library). */
package org.noos.xing.mydoggy.event;

import java.util.EventObject;

import org.noos.xing.mydoggy.ContentUI;

public class ContentManagerUIEvent extends EventObject {

    private final ContentUI contentUI;

    public ContentManagerUIEvent(Object source, ContentUI contentUI) {
        super(source);
        this.contentUI = contentUI;
    }

    public ContentUI getContentUI() {
        return contentUI;
    }
}
