/* Stand-in for MyDoggy's MyDoggyToolWindowManager (not the real MyDoggy library): a panel with the
 * contents in the middle and the visible tool windows of each side in split panes around them. */
package org.noos.xing.mydoggy.plaf;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.noos.xing.mydoggy.Content;
import org.noos.xing.mydoggy.ContentManager;
import org.noos.xing.mydoggy.ContentManagerListener;
import org.noos.xing.mydoggy.ContentManagerUI;
import org.noos.xing.mydoggy.DockedTypeDescriptor;
import org.noos.xing.mydoggy.FloatingTypeDescriptor;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;
import org.noos.xing.mydoggy.ToolWindowManager;
import org.noos.xing.mydoggy.ToolWindowType;
import org.noos.xing.mydoggy.ToolWindowTypeDescriptor;
import org.noos.xing.mydoggy.event.ContentManagerEvent;
import org.noos.xing.mydoggy.plaf.ui.ResourceManager;
import org.noos.xing.mydoggy.plaf.ui.ToolWindowContainer;
import org.noos.xing.mydoggy.plaf.ui.ToolWindowDescriptor;
import org.noos.xing.mydoggy.plaf.ui.content.MyDoggyTabbedContentManagerUI;
import org.noos.xing.mydoggy.plaf.ui.look.MyDoggyResourceManager;

public class MyDoggyToolWindowManager extends JPanel implements ToolWindowManager {

    private final ResourceManager resourceManager = new MyDoggyResourceManager();
    private final Map<ToolWindowAnchor, Bar> bars = new EnumMap<>(ToolWindowAnchor.class);
    private final Map<String, Window> windows = new LinkedHashMap<>();
    private final Contents contents = new Contents();
    private Window maximized;

    public MyDoggyToolWindowManager() {
        super(new BorderLayout());
        for (ToolWindowAnchor anchor : ToolWindowAnchor.values()) {
            bars.put(anchor, new Bar());
        }
        contents.setContentManagerUI(new MyDoggyTabbedContentManagerUI());
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public Bar getBar(ToolWindowAnchor anchor) {
        return bars.get(anchor);
    }

    public ContentManager getContentManager() {
        return contents;
    }

    public ToolWindow registerToolWindow(String id, String title, Icon icon, Component component, ToolWindowAnchor anchor) {
        if (windows.containsKey(id)) {
            throw new IllegalArgumentException("A tool window with id " + id + " is already registered");
        }
        Window window = new Window(id, title, component, anchor == null ? ToolWindowAnchor.LEFT : anchor);
        windows.put(id, window);
        return window;
    }

    public void unregisterToolWindow(String id) {
        Window window = windows.remove(id);
        if (window == maximized) {
            maximized = null;
        }
        relayout();
    }

    /** Rebuilds the panel: sides around the contents, or the maximized window alone. */
    void relayout() {
        removeAll();
        Component center;
        if (maximized != null && maximized.visible) {
            center = maximized.container();
        } else {
            center = ((MyDoggyTabbedContentManagerUI) contents.getContentManagerUI()).getComponent();
            center = side(center, ToolWindowAnchor.LEFT, JSplitPane.HORIZONTAL_SPLIT, false);
            center = side(center, ToolWindowAnchor.RIGHT, JSplitPane.HORIZONTAL_SPLIT, true);
            center = side(center, ToolWindowAnchor.TOP, JSplitPane.VERTICAL_SPLIT, false);
            center = side(center, ToolWindowAnchor.BOTTOM, JSplitPane.VERTICAL_SPLIT, true);
        }
        add(center, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    private Component side(Component inner, ToolWindowAnchor anchor, int orientation, boolean after) {
        Component group = null;
        int along = orientation == JSplitPane.VERTICAL_SPLIT ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT;
        for (Window w : windows.values()) {
            if (w.anchor == anchor && w.visible && w.available) {
                group = group == null ? w.container() : split(along, group, w.container(), 0.5, anchor);
            }
        }
        if (group == null) {
            return inner;
        }
        return after ? split(orientation, inner, group, 1.0, anchor) : split(orientation, group, inner, 0.0, anchor);
    }

    private JSplitPane split(int orientation, Component first, Component second, double weight, ToolWindowAnchor anchor) {
        JSplitPane pane = new JSplitPane(orientation, true, first, second);
        pane.setResizeWeight(weight);
        pane.setDividerSize(bars.get(anchor).dividerSize);
        pane.setBorder(null);
        return pane;
    }

    /** The bar of one side; holds the size of the dividers next to its tool windows. */
    public static class Bar {
        private int dividerSize = 5;

        public void setDividerSize(int dividerSize) {
            this.dividerSize = dividerSize;
        }
    }

    private class Window extends ToolWindowDescriptor implements ToolWindow {
        private final String id;
        private final String title;
        private final Component component;
        private final ToolWindowAnchor anchor;
        private final DockedTypeDescriptor docked = new DockedTypeDescriptor();
        private final FloatingTypeDescriptor floating = new FloatingTypeDescriptor();
        private final ToolWindowTypeDescriptor sliding = new ToolWindowTypeDescriptor();
        private ToolWindowContainer container;
        private boolean available;
        private boolean visible;

        Window(String id, String title, Component component, ToolWindowAnchor anchor) {
            this.id = id;
            this.title = title;
            this.component = component;
            this.anchor = anchor;
        }

        ToolWindowContainer container() {
            if (container == null) {
                container = new ToolWindowContainer(this, id, title, component);
            }
            return container;
        }

        public String getId() {
            return id;
        }

        public void setSelected(boolean selected) {
            if (selected) {
                available = true;
                if (!visible) {
                    aggregate();
                }
                component.requestFocusInWindow();
            }
        }

        public void setAvailable(boolean available) {
            this.available = available;
            relayout();
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
            if (!visible && maximized == this) {
                maximized = null;
            }
            relayout();
        }

        public void aggregate() {
            setVisible(true);
        }

        public void setRepresentativeAnchorButtonVisible(boolean visible) {
            // The stand-in draws no anchor buttons, so a hidden button changes nothing.
        }

        public ToolWindowTypeDescriptor getTypeDescriptor(ToolWindowType type) {
            switch (type) {
            case DOCKED:
                return docked;
            case FLOATING:
                return floating;
            // SLIDING gets a plain ToolWindowTypeDescriptor in this stub, unlike MyDoggy, which
            // returns a SlidingTypeDescriptor.
            default:
                return sliding;
            }
        }

        public <T extends ToolWindowTypeDescriptor> T getTypeDescriptor(Class<T> type) {
            for (ToolWindowTypeDescriptor d : new ToolWindowTypeDescriptor[] { docked, floating, sliding }) {
                if (type.isInstance(d)) {
                    return type.cast(d);
                }
            }
            return null;
        }

        public ToolWindow getToolWindow() {
            return this;
        }

        public ResourceManager getResourceManager() {
            return resourceManager;
        }

        public void setMaximized(boolean maximize) {
            maximized = maximize ? this : (maximized == this ? null : maximized);
            relayout();
        }

        public boolean isMaximized() {
            return maximized == this;
        }
    }

    /** The content area: contents shown through the tabbed UI, listeners told of changes. */
    public class Contents implements ContentManager {
        private final List<ContentImpl> list = new ArrayList<>();
        private final List<ContentManagerListener> listeners = new ArrayList<>();
        private ContentManagerUI ui;

        public Content getContentByComponent(Component component) {
            for (ContentImpl c : list) {
                if (c.component == component) {
                    return c;
                }
            }
            return null;
        }

        public Content addContent(String id, String title, Icon icon, Component component) {
            ContentImpl c = new ContentImpl(id, component);
            list.add(c);
            ((MyDoggyTabbedContentManagerUI) ui).addContent(c, title, icon, component);
            for (ContentManagerListener l : new ArrayList<>(listeners)) {
                l.contentAdded(new ContentManagerEvent(this, c));
            }
            c.setSelected(true);
            return c;
        }

        public void removeContent(Content content) {
            if (list.remove(content)) {
                ((MyDoggyTabbedContentManagerUI) ui).removeContent(content);
                for (ContentManagerListener l : new ArrayList<>(listeners)) {
                    l.contentRemoved(new ContentManagerEvent(this, content));
                }
            }
        }

        public void fireSelected(Content content) {
            for (ContentManagerListener l : new ArrayList<>(listeners)) {
                l.contentSelected(new ContentManagerEvent(this, content));
            }
        }

        public void addContentManagerListener(ContentManagerListener listener) {
            listeners.add(listener);
        }

        public void setContentManagerUI(ContentManagerUI contentManagerUI) {
            ui = contentManagerUI;
            ((MyDoggyTabbedContentManagerUI) ui).install(this);
            for (ContentImpl c : list) {
                ((MyDoggyTabbedContentManagerUI) ui).addContent(c, c.id, null, c.component);
            }
            relayout();
        }

        public ContentManagerUI getContentManagerUI() {
            return ui;
        }
    }

    private class ContentImpl implements Content {
        private final String id;
        private final Component component;

        ContentImpl(String id, Component component) {
            this.id = id;
            this.component = component;
        }

        public String getId() {
            return id;
        }

        public void setSelected(boolean selected) {
            if (selected) {
                if (maximized != null) {
                    maximized = null;
                    relayout();
                }
                ((MyDoggyTabbedContentManagerUI) contents.getContentManagerUI()).select(this);
            }
        }
    }
}
