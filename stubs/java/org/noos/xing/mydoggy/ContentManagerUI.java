/* Stand-in for MyDoggy's ContentManagerUI (not the real MyDoggy library): how contents are shown. */
package org.noos.xing.mydoggy;

public interface ContentManagerUI {

    void addContentManagerUIListener(ContentManagerUIListener listener);
}
