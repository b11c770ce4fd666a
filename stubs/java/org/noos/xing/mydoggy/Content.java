/* Stand-in for MyDoggy's Content (not the real MyDoggy library): a view in the main content area. */
package org.noos.xing.mydoggy;

public interface Content extends Dockable<ContentManager> {
}
