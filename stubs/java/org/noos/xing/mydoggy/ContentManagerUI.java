package org.noos.xing.mydoggy;

/**
 * Stand-in for MyDoggy's ContentManagerUI (not the real MyDoggy library): how contents are shown.
 */
public interface ContentManagerUI {

    void addContentManagerUIListener(ContentManagerUIListener listener);
}
