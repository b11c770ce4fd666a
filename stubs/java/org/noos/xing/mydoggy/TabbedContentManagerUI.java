/* Stand-in for MyDoggy's TabbedContentManagerUI (not the real MyDoggy library): contents as tabs. */
package org.noos.xing.mydoggy;

public interface TabbedContentManagerUI extends ContentManagerUI {

    enum TabLayout {
        SCROLL, WRAP
    }

    void setTabLayout(TabLayout tabLayout);

    void setShowAlwaysTab(boolean showAlwaysTab);

    void setMinimizable(boolean minimizable);
}
