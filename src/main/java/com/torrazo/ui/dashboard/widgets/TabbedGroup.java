package com.torrazo.ui.dashboard.widgets;

import com.torrazo.systemconsole.internal.core.SystemConsole;

import javax.swing.JTabbedPane;

/**
 * A class implementing a <code>JTabbedPane</code> component
 * @see Widget
 */
public class TabbedGroup extends Widget {
    
    /** The type name for instantiating a TabbedGroup widget in the tcl layer. */
    public static final String TYPENAME = "tabbedGroup";
    private JTabbedPane tabbedPanel;
    
    TabbedGroup() {
        tabbedPanel = new JTabbedPane();
        setComponent(tabbedPanel);
    }
    
    /**
     * Adds a group as a new tab on this TabbedGroup
     * @param w the <code>Group</code> to be added
     */
    public void add(Widget w) {
        // isAssignableFrom asks whether a Group fits w's class, so subclasses of Group fail this
        // test.
        if (w.getClass().isAssignableFrom(Group.class)) {
           final Group g = (Group) w;
           
           // the tab content is an outer group wrapping the added group
           final Group outer = new Group();
           outer.add(w);
           // The index is fixed at insertion; the title listener always updates this index.
           final int position = tabbedPanel.getTabCount();
           // The tab takes the group's current title and tooltip.
           tabbedPanel.insertTab(g.getTitle(), null, outer.getComponent(), g.getToolTip(), position);
           // Cleared so the title shows on the tab rather than also as a border; no listener is
           // registered yet, so none runs.
           g.setTitle("");
           // later titles on the group become the tab title instead of a border
           g.addTitleListener(new Runnable() {
               public void run() {
                  // The inner setTitle("") runs this listener again; the empty check ends that
                  // second call.
                  if (!g.getTitle().equals("")) {
                     tabbedPanel.setTitleAt(position, g.getTitle());
                     g.setTitle("");
                  }
               }
           });
        } else {
            // Logged rather than thrown; nothing is added.
            SystemConsole.logSevere("can only add groups to a tabbedGroup", null);
        }
    }
    
    public void remove(Widget w) {
        tabbedPanel.remove(w.getComponent().getParent());
     }
    
}
