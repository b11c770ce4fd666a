/* Stand-in for MyDoggy's MyDoggyTabbedContentManagerUI (not the real MyDoggy library): contents as
 * tabs of a JTabbedPane, each tab with a close button that asks the listeners first. */
package org.noos.xing.mydoggy.plaf.ui.content;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.noos.xing.mydoggy.Content;
import org.noos.xing.mydoggy.ContentManagerUIListener;
import org.noos.xing.mydoggy.ContentUI;
import org.noos.xing.mydoggy.TabbedContentManagerUI;
import org.noos.xing.mydoggy.event.ContentManagerUIEvent;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindowManager;

public class MyDoggyTabbedContentManagerUI implements TabbedContentManagerUI {

    private final JTabbedPane tabs = new JTabbedPane();
    private final List<Content> shown = new ArrayList<>();
    private final List<ContentManagerUIListener> listeners = new ArrayList<>();
    private MyDoggyToolWindowManager.Contents owner;
    private boolean showAlwaysTab = true;
    private boolean minimizable = true;

    public MyDoggyTabbedContentManagerUI() {
        tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int i = tabs.getSelectedIndex();
                if (owner != null && i >= 0 && i < shown.size()) {
                    owner.fireSelected(shown.get(i));
                }
            }
        });
    }

    public void install(MyDoggyToolWindowManager.Contents owner) {
        this.owner = owner;
    }

    public JComponent getComponent() {
        return tabs;
    }

    public void addContentManagerUIListener(ContentManagerUIListener listener) {
        listeners.add(listener);
    }

    public void setTabLayout(TabLayout tabLayout) {
        tabs.setTabLayoutPolicy(tabLayout == TabLayout.WRAP ? JTabbedPane.WRAP_TAB_LAYOUT : JTabbedPane.SCROLL_TAB_LAYOUT);
    }

    public void setShowAlwaysTab(boolean showAlwaysTab) {
        // Only stores the flag, which nothing in this stub reads, so a single content keeps its
        // tab; in MyDoggy, setting it to false hides the tab while only one content is shown.
        this.showAlwaysTab = showAlwaysTab;
    }

    public void setMinimizable(boolean minimizable) {
        this.minimizable = minimizable;
    }

    public void addContent(final Content content, String title, Icon icon, Component component) {
        shown.add(content);
        tabs.addTab(title, icon, component);
        JPanel tab = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        tab.setOpaque(false);
        tab.add(new JLabel(title, icon, JLabel.LEFT));
        JButton close = new JButton("x");
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        close.setFocusable(false);
        close.setToolTipText("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                requestClose(content);
            }
        });
        tab.add(close);
        tabs.setTabComponentAt(tabs.getTabCount() - 1, tab);
    }

    /** Closes the content unless a listener refuses. */
    void requestClose(final Content content) {
        ContentManagerUIEvent event = new ContentManagerUIEvent(this, new ContentUI() {
            public Content getContent() {
                return content;
            }
        });
        for (ContentManagerUIListener l : new ArrayList<>(listeners)) {
            if (!l.contentUIRemoving(event)) {
                return;
            }
        }
        owner.removeContent(content);
    }

    public void removeContent(Content content) {
        int i = shown.indexOf(content);
        if (i >= 0) {
            shown.remove(i);
            tabs.removeTabAt(i);
        }
    }

    public void select(Content content) {
        int i = shown.indexOf(content);
        if (i >= 0) {
            tabs.setSelectedIndex(i);
        }
    }
}
