/* Stand-in for MyDoggy's ContentManagerEvent (not the real MyDoggy library). */
package org.noos.xing.mydoggy.event;

import java.util.EventObject;

import org.noos.xing.mydoggy.Content;

public class ContentManagerEvent extends EventObject {

    private final Content content;

    public ContentManagerEvent(Object source, Content content) {
        super(source);
        this.content = content;
    }

    public Content getContent() {
        return content;
    }
}
