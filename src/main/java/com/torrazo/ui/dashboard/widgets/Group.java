package com.torrazo.ui.dashboard.widgets;

import com.torrazo.ui.dashboard.Dashboard;
import com.torrazo.utilities.AltString;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Represents a <code>JPanel</code> with a <code>MigLayout</code>.
 */
public class Group extends Widget {
    private JPanel panel;
    private Layout layout = new Layout();
    private String title;
    private int itemsPerRow;
    private ArrayList<Runnable> titleListeners = new ArrayList<Runnable>(); 
    private Dashboard dashboard;

    // Delegates to a MigLayout, but skips laying out while the dashboard
    // has layout on modify turned off.
    private class Layout implements LayoutManager2 {
        /**
         * "fill" lets the grid take all space in the panel; "hidemode 3" makes invisible
         * components take no space.
         */
        private MigLayout mig = new MigLayout("fill, hidemode 3");
        MigLayout getMigLayout() {
            return mig;
        }
        public void addLayoutComponent(Component comp, Object constraints) {
            mig.addLayoutComponent(comp, constraints);
        }
        public float getLayoutAlignmentX(Container target) {
            return mig.getLayoutAlignmentX(target);
        }
        public float getLayoutAlignmentY(Container target) {
            return mig.getLayoutAlignmentY(target);
        }
        public void invalidateLayout(Container target) {
            mig.invalidateLayout(target);
        }
        public Dimension maximumLayoutSize(Container target) {
            return mig.maximumLayoutSize(target);
        }
        public void addLayoutComponent(String name, Component comp) {
            mig.addLayoutComponent(name, comp);
        }
        public void layoutContainer(Container parent) {
            // With no dashboard set, layout always runs; once one is set, layout is skipped while
            // its layout-on-modify flag is off.
            if (dashboard == null || dashboard.getLayoutOnModify()) {
               mig.layoutContainer(parent);
            }
        }
        public Dimension minimumLayoutSize(Container parent) {
            return mig.minimumLayoutSize(parent);
        }
        public Dimension preferredLayoutSize(Container parent) {
            if (dashboard == null || dashboard.getLayoutOnModify()) {
               return mig.preferredLayoutSize(parent);
            } else {
               // report an empty preferred size while layout is deferred
               return new Dimension(0,0);
            }
        }
        public void removeLayoutComponent(Component comp) {
            mig.removeLayoutComponent(comp);
        }
    }
    
    /**
     * Constructs a Group.
     */
    protected Group() {
        panel = new JPanel();
        // The wrapper, not the MigLayout itself, is installed so the dashboard flag can gate
        // layout; getMigLayout reaches the inner one for constraint changes.
        panel.setLayout(layout);
        this.setComponent(panel);
    }
    
    /**
     * Gets the underlying MigLayout contained within this Group
     * @return a MigLayout object
     */
    MigLayout getMigLayout() {
        return layout.getMigLayout();
    }

    /**
     * Determines if the supplied Widget is directly contained in this Group
     * @param w the Widget to test for containment
     * @return true if w is contained by this Group
     */
    boolean groupContains(Widget w) {
        // Checks direct children only, by equals; widgets inside nested groups are not found.
        boolean found = false;
        for (Component c : panel.getComponents()) {
            if (w.getComponent().equals(c)) {
               found = true;
            }
        }
        return found;
    }

    /**
     * Adds a Widget to this Group
     * @param w the Widget to add
     */
    public void add(Widget w) {
       // Registers an empty constraint string, which updateDimension and updateComponentConstraint
       // later extend with comma-terminated entries.
       panel.add(w.getComponent(), "");
       w.setGroup(this);
    }
    
    public void remove(Widget w) {
       panel.remove(w.getComponent());
    }
    
    /** Removes all controls */
    protected void removeAll() {
        // getComponents returns a copy of the array, so removing during the loop skips nothing.
        for(Component c: panel.getComponents())
            panel.remove(c);
    }

    /**
     * Sets the number of items this Group will wrap at
     * @param i the number of Widgets to place on each row of this Group
     */
    public void setItemsPerRow(int i) {
        itemsPerRow = i;
        // Appends to the current layout constraints, e.g. "fill, hidemode 3" with 4 becomes "fill,
        // hidemode 3, wrap 4"; each call appends another wrap entry.
        getMigLayout().setLayoutConstraints(getMigLayout().getLayoutConstraints() + ", wrap " + itemsPerRow);
    }
    
    /**
     * Gets the current number of Widgets on each row for this Group
     * @return the return value
     */
    public int getItemsPerRow() {
        return itemsPerRow;
    }

    /**
     * Specifies whether a Widget will expand to fill available 
     * space in it's Group
     * @param w the Widget to set the expand property on
     * @param shouldExpand true if w will expand to fill the Group's space
     */
    public void updateExpand(Widget w, boolean shouldExpand) {
        updateExpandX(w, shouldExpand);
        updateExpandY(w, shouldExpand);
    }
    
    /**
     * Specifies whether a Widget will expand in width to fill available 
     * space in it's Group
     * @param w the Widget to set the expand property on
     * @param shouldExpand true if w will expand to fill the Group's space in width
     */
    public void updateExpandX(Widget w, boolean shouldExpand) {
        // The trailing comma keeps appended entries separated, and removal matches this same text.
        updateComponentConstraint(w, "growx,", shouldExpand);
    }
    
    /**
     * Specifies whether a Widget will expand in height to fill available 
     * space in it's Group
     * @param w the Widget to set the expand property on
     * @param shouldExpand true if w will expand to fill the Group's space in height
     */
    public void updateExpandY(Widget w, boolean shouldExpand) {
        updateComponentConstraint(w, "growy,", shouldExpand);
    }

    /**
     * Selects which slot of a "which min:pref:max," entry is replaced.
     */
    static enum DimensionType {MIN, PRE, MAX};
    
    /**
     * Updates the maximum, minimum, or preferred size of a Widget contained 
     * in this Group.
     * @param w the Widget with a new size
     * @param which either `minheight`, `prefheight`, `maxheight`, `minwidth`, `prefwidth`, or `maxwidth`
     * @param size a <code>String</code> with a new minimum, maximum, or preferred size for w. A valid value includes
     * a numeric value followed by a unit (eg. `10`, `50px`, `100%`).
     * @param type one of MIN, PRE, or MAX
     */
    protected void updateDimension(Widget w, String which, String size, DimensionType type) {
        String constraintsString = (String)getMigLayout().getComponentConstraints(w.getComponent());
        // Each slot is digits followed by any run of p, x, | or % characters, and may be empty.
        String unitRE = "(\\d*[px|%]*)";
        String regexp = which + " " + unitRE + ":" + unitRE + ":" + unitRE + ",";
        Pattern p = Pattern.compile(regexp);
        Matcher matcher = p.matcher(constraintsString);
        // With which "w", size "80px" and PRE, an existing "w 10::100%," becomes "w
        // 10:80px:100%,".
        if (matcher.find()) {
            String min = type == DimensionType.MIN ? size : matcher.group(1);
            String pref = type == DimensionType.PRE ? size : matcher.group(2);
            String max = type == DimensionType.MAX ? size : matcher.group(3);
            // replaceAll rewrites every matching entry, not just the first.
            constraintsString = constraintsString.replaceAll(regexp, which + " " + min + ":" + pref + ":" + max +
                            ",");
        } else {
            String min = type == DimensionType.MIN ? size : "";
            String pref = type == DimensionType.PRE ? size : "";
            String max = type == DimensionType.MAX ? size : "";
            // Without an existing entry the other slots stay empty, e.g. MAX with "200" appends "w
            // ::200,".
            constraintsString += which + " " + min + ":" + pref + ":" + max + ",";
        }

        getMigLayout().setComponentConstraints(w.getComponent(), constraintsString);

        // Revalidate so the new constraints are laid out.
        panel.revalidate();
    }

    private void updateComponentConstraint(Widget w, String constraint, boolean enabled) {
        String constraintsString = (String) getMigLayout().getComponentConstraints(w.getComponent());
        if (enabled) {
            // Null when the component has no constraints registered yet.
            if (constraintsString == null) {
                constraintsString = constraint;
            } else {
                constraintsString += constraint;
            }
        } else {
            // Removes every occurrence of the entry.
            constraintsString = constraintsString.replaceAll(constraint,"");
        }
        getMigLayout().setComponentConstraints(w.getComponent(), constraintsString);
        panel.revalidate();
    }

    /**
     * Sets the title of a Group
     * @param title the title to set for this Group
     */
    public void setTitle(String title) {
        this.title = title;
        // A blank title shows no border instead of an empty titled one.
        if (AltString.isBlank(title))
            panel.setBorder(BorderFactory.createEmptyBorder());
        else
            panel.setBorder(BorderFactory.createTitledBorder(title));
        // Listeners run on every call, blank titles included; TabbedGroup uses this to move titles
        // onto its tabs.
        for (Runnable r : titleListeners)
            r.run();
    }
    
    void addTitleListener(Runnable listener) {
        titleListeners.add(listener);
    }
    
    /**
     * Gets the title for this Group
     * @return the title
     */
    public String getTitle() {
        return title;
    }
    
    public static final String TYPENAME = "group";
    
    /**
     * Null restores unconditional layout.
     */
    public void updateDashboard(Dashboard dashboard) {
        this.dashboard = dashboard;
    }
}
