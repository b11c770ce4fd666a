package org.noos.xing.mydoggy;

/**
 * Stand-in for MyDoggy's ContentUI (not the real MyDoggy library): the shown form of a content.
 */
public interface ContentUI {

    Content getContent();
}
