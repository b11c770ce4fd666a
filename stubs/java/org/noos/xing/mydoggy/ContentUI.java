/* Stand-in for MyDoggy's ContentUI (not the real MyDoggy library): the shown form of a content. */
package org.noos.xing.mydoggy;

public interface ContentUI {

    Content getContent();
}
