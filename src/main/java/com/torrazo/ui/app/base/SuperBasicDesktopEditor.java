/*
 * Builds a Swing desktop frame around a MyDoggy tool window manager and places editor tools in it,
 * either as center tabs (Content) or as docked side windows (ToolWindow). The dockables map links
 * each opened tool to its Dockable, and openTool, the close and hide handlers, and the selection
 * callbacks all go through it. A subclass sets the title and icon, optionally supplies a window
 * manager, and then calls createFrame from createEditor. createFrame must run before any tool is
 * opened, because it creates the toolWindowManager that openTool uses. Tool opening and closing
 * must happen on the event dispatch thread.
 */
package com.torrazo.ui.app.base;

import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IDesktopEditorTool;
import com.torrazo.ui.app.base.BasicIconFactory.IconType;
import com.torrazo.ui.util.UiUtils;
import com.torrazo.utilities.StringResource;
import com.torrazo.utilities.log.LogUtils;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.noos.common.context.Context;
import org.noos.common.object.ObjectCreator;
import org.noos.xing.mydoggy.Content;
import org.noos.xing.mydoggy.ContentManager;
import org.noos.xing.mydoggy.ContentManagerListener;
import org.noos.xing.mydoggy.ContentManagerUIListener;
import org.noos.xing.mydoggy.Dockable;
import org.noos.xing.mydoggy.DockableManager;
import org.noos.xing.mydoggy.DockedTypeDescriptor;
import org.noos.xing.mydoggy.FloatingTypeDescriptor;
import org.noos.xing.mydoggy.TabbedContentManagerUI;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowActionHandler;
import org.noos.xing.mydoggy.ToolWindowAnchor;
import org.noos.xing.mydoggy.ToolWindowManager;
import org.noos.xing.mydoggy.ToolWindowType;
import org.noos.xing.mydoggy.event.ContentManagerEvent;
import org.noos.xing.mydoggy.event.ContentManagerUIEvent;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindowManager;
import org.noos.xing.mydoggy.plaf.ui.ResourceManager;
import org.noos.xing.mydoggy.plaf.ui.TitleBarButtons;
import org.noos.xing.mydoggy.plaf.ui.ToolWindowContainer;
import org.noos.xing.mydoggy.plaf.ui.ToolWindowDescriptor;
import org.noos.xing.mydoggy.plaf.ui.cmp.DefaultTitleBarButtons;
import org.noos.xing.mydoggy.plaf.ui.cmp.ExtendedTableLayout;
import org.noos.xing.mydoggy.plaf.ui.content.MyDoggyTabbedContentManagerUI;
import org.noos.xing.mydoggy.plaf.ui.look.MyDoggyResourceManager;

/**
 * A very bare desktop editor integrated with Mydoggy.
 **/
public abstract class SuperBasicDesktopEditor<T> extends BasicEditor<T>
        implements IDesktopEditor<T> {
    /**
     * Maps each opened tool to the Dockable that shows it. Lookups back from a Dockable compare by
     * identity. Nothing in this class removes entries, so a tool whose tab or window was closed
     * stays in the map.
     */
    private Map<IDesktopEditorTool<T>, Dockable<? extends DockableManager>> dockables = new HashMap<>();

    /**
     * Either injected through setWindowManager before createFrame or created by createFrame. It
     * must be a MyDoggyToolWindowManager, because createFrame casts it.
     */
    private ToolWindowManager toolWindowManager;

    /**
     * Taken from the same manager as toolWindowManager; initToolWindowManager needs it to be set
     * first.
     */
    private ResourceManager resourceManager;

    private JFrame frame;

    /**
     * Pixel height of the last layout row in createFrame, which holds the status bar.
     */
    private final int STATUS_BAR_HEIGHT = 20;

    private Image icon;

    /**
     * Stays null until createFrame runs, so the status setters do nothing before then.
     */
    private JLabel statusMessage;

    private JProgressBar progressBar;

    private String rootTitle;

    public SuperBasicDesktopEditor(T model) {
        super(model);

    }

    protected JFrame getFrame() {
        return frame;
    }

    protected String getRootTitle() {
        return rootTitle;
    }

    /**
     * Hands the tool to the base editor only if it has not already been opened here. A tool that
     * is already in the map is ignored.
     */
    @Override
    public void addTool(IDesktopEditorTool<T> dockable) {
        if (!dockables.containsKey(dockable)) {
            super.addTool(dockable);
        }
    }

    /**
     * Called from the hide-button handler and from the contentRemoved listener. A subclass can
     * hook closing here; it leaves the map untouched.
     */
    @Override
    public void removeTool(IDesktopEditorTool<T> toolWindow) {
        // Nothing to do here.
    }

    /**
     * On first open, CENTER tools become tabs and report a selection change at once. Every other
     * area becomes a docked tool window. A tool with a null component gets no view and no map
     * entry. On a later open, a content tab is re-added or reused, and a tool window is
     * unregistered and registered again under the same name. toolAdded is called in every case.
     */
    @Override
    public void openTool(IDesktopEditorTool<T> tool) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException(BasicEditorStrings.CALL_FROM_EVENT_QUEUE.toString());
        }

        // An unknown tool first receives this editor as its owner, before its component is read.
        if (!dockables.containsKey(tool)) {
            tool.setDesktopEditor(this);

            Dockable<? extends DockableManager> dockable = null;

            JComponent component = tool.getComponent();
            if (component != null) {
                if (DockArea.CENTER == tool.getPreferredDockArea()) {
                    dockable = addContent(tool);
                    dockables.put(tool, dockable);
                    dockableChanged(dockable);                    
                } else {
                    dockable = addToolWindow(tool);
                    dockables.put(tool, dockable);
                }
            }
        } else {
            Dockable<? extends DockableManager> dockable = dockables.get(tool);
            // The tool is still mapped after its tab was removed, so addContent either finds the
            // existing tab or creates a fresh one.
            if (dockable instanceof Content) {
                dockables.put(tool, addContent(tool));
            } else if (dockable instanceof ToolWindow) {
                // Unregistering before re-registering avoids registering the same id twice; the
                // tool's name serves as both id and title.
                ToolWindow w = (ToolWindow) dockable;
                toolWindowManager.unregisterToolWindow(w.getId());

                dockables.put(tool, addToolWindow(tool));
            }
        }

        tool.toolAdded();
    }

    /**
     * Does a synchronous close tool
     */
    @Override
    public void closeTool(IDesktopEditorTool<T> tool) {
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new RuntimeException(BasicEditorStrings.CALL_FROM_EVENT_QUEUE.toString());
        }

        if (tool != null) {
            tool.toolClosed();
        }
    }

    /**
     * Registers the tool's component with no icon, anchored at the side translated from its
     * preferred area. Sliding mode is switched off, and the docked title bar hides its id and
     * popup menu. Hiding is routed through the tool's veto.
     */
    private Dockable<? extends DockableManager> addToolWindow(IDesktopEditorTool<T> tool) {
        ToolWindow w = toolWindowManager.registerToolWindow(tool.getName(), tool.getName(),
                null, tool.getComponent(), translateSuggestedArea(tool.getPreferredDockArea()));
        w.setAvailable(true);

        w.getTypeDescriptor(ToolWindowType.SLIDING).setEnabled(false);
        DockedTypeDescriptor dockedTypeDesc = w.getTypeDescriptor(DockedTypeDescriptor.class);
        dockedTypeDesc.setIdVisibleOnTitleBar(false);
        dockedTypeDesc.setPopupMenuEnabled(false);

        // Let the tool vet the hide button before the window is hidden
        dockedTypeDesc.setToolWindowActionHandler(new ToolWindowActionHandler() {
            @Override
            public void onHideButtonClick(final ToolWindow toolWindow) {
                // The window is hidden only if the tool (or an unknown window) allows it. The
                // tool's entry stays in the map, so reopening takes the re-register path.
                if (shouldCloseTool(toolWindow)) {
                    removeTool(findToolUsingDockable(toolWindow));

                    toolWindow.setVisible(false);
                }
            }
        });
        // Floating windows, unlike docked ones, show their id on the title bar.
        FloatingTypeDescriptor floatingTypeDesc = w.getTypeDescriptor(FloatingTypeDescriptor.class);
        if (floatingTypeDesc != null) {
            floatingTypeDesc.setIdVisibleOnTitleBar(true);
        }

        w.aggregate();
        w.setRepresentativeAnchorButtonVisible(false);

        Dockable<? extends DockableManager> item = w;
        return item;
    }

    /**
     * Reuses a tab only if one already wraps this component and has the tool's name as its id.
     * Otherwise it adds a new tab keyed by that name. An IllegalArgumentException from the lookup
     * is treated as "no tab", and a new one is created.
     */
    private Dockable<? extends DockableManager> addContent(IDesktopEditorTool<T> tool) {
        ContentManager contentManager = toolWindowManager.getContentManager();

        Content c = null;
        try {
            c = contentManager.getContentByComponent(tool.getComponent());
        } catch (IllegalArgumentException ex) {
        }

        if (c != null && c.getId().equals(tool.getName())) {
            Logger.getAnonymousLogger().log(Level.FINE, "Re-adding an existing tool. Using existing."); //$NON-NLS-1$
            return c;
        } else {
            c = contentManager.addContent(tool.getName(), tool.getName(), null, tool.getComponent());
            return c;
        }
    }

    /**
     * Maps compass areas to MyDoggy anchors, for example WEST gives LEFT. CENTER has no anchor and
     * yields null. A null area cannot reach the switch without a NullPointerException.
     */
    private ToolWindowAnchor translateSuggestedArea(DockArea preferredDockArea) {
        switch (preferredDockArea) {
        case NORTH:
            return ToolWindowAnchor.TOP;
        case EAST:
            return ToolWindowAnchor.RIGHT;
        case SOUTH:
            return ToolWindowAnchor.BOTTOM;
        case WEST:
            return ToolWindowAnchor.LEFT;
        case CENTER:
        default:
            return null;
        }
    }

    @Override
    public void requestActive(IDesktopEditorTool<T> toolWindow) {
        // The tool must have been opened; the lookup uses the map filled by openTool.
        Dockable<? extends DockableManager> item = dockables.get(toolWindow);
        item.setSelected(true);
    }

    public abstract JFrame createEditor();

    /**
     * The title and icon are read here, so setRootTitle and setIcon must be called first. The
     * frame's root pane becomes this editor's root pane and component.
     */
    protected final JFrame createFrame() {
        frame = new JFrame(rootTitle);
        frame.setIconImage(icon);

        setRootPane(frame.getRootPane());
        setComponent(frame.getRootPane());

        MyDoggyToolWindowManager myDoggyToolWindowManager = new MyDoggyToolWindowManager();
        MyDoggyResourceManager myDoggyResourceManager = (MyDoggyResourceManager) myDoggyToolWindowManager.getResourceManager();

        // Customized title bar buttons: only dock and maximize actions.
        myDoggyResourceManager.putInstanceCreator(TitleBarButtons.class, new ObjectCreator<TitleBarButtons>() {
            @SuppressWarnings("serial")
            public TitleBarButtons create(Context context) {
                return new DefaultTitleBarButtons(context.get(ToolWindowDescriptor.class),
                        context.get(ToolWindowContainer.class)) {
                    @Override
                    protected void initComponents() {
                        setLayout(containerLayout = new ExtendedTableLayout(new double[][] { { 0, 0 },
                                { 1, 14, 1 } }, false));

                        setOpaque(false);

                        addTitleBarAction(new DefaultTitleBarButtons.DockAction());
                        focusable = addTitleBarAction(new DefaultTitleBarButtons.MaximizeAction());
                    }
                };
            }
        });
        // Sets the split divider between docked windows to 6 pixels on all four sides.
        final int dividerSize = 6;
        myDoggyToolWindowManager.getBar(ToolWindowAnchor.BOTTOM).setDividerSize(dividerSize);
        myDoggyToolWindowManager.getBar(ToolWindowAnchor.LEFT).setDividerSize(dividerSize);
        myDoggyToolWindowManager.getBar(ToolWindowAnchor.TOP).setDividerSize(dividerSize);
        myDoggyToolWindowManager.getBar(ToolWindowAnchor.RIGHT).setDividerSize(dividerSize);

        // If setWindowManager supplied a manager earlier, the one built above is discarded. Its
        // title-bar buttons and divider sizes then do not apply, and only the resource manager is
        // read from the supplied one.
        if (toolWindowManager == null) {
            toolWindowManager = myDoggyToolWindowManager;
            resourceManager = myDoggyResourceManager;
        } else {
            resourceManager = ((MyDoggyToolWindowManager) toolWindowManager).getResourceManager();
        }

        // Get the screen size
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Set the dialog's position and size
        frame.setSize(Math.min(screenSize.width, 1280), Math.min(screenSize.height, 840));
        // The size is capped at 1280 by 840. On a 1366 by 768 screen this gives 1280 by 768, which
        // is then centered on the screen rectangle.
        UiUtils.centerDialog(new Rectangle(screenSize), frame);

        // Exit the application when the user closes the frame.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JMenuBar menuBar = new JMenuBar();
        frame.getRootPane().setJMenuBar(menuBar);
        createDefaultMenus(menuBar);

        // Three columns and four rows with zero-width edges. The manager fills cell 1,1, row 2 is
        // a 4-pixel gap, and row 3 holds the 20-pixel status bar.
        frame.getContentPane().setLayout(
                new TableLayout(new double[][] { { 0, TableLayout.FILL, 0 },
                { 0, TableLayout.FILL, 4, STATUS_BAR_HEIGHT } }));
        frame.getContentPane().add((MyDoggyToolWindowManager) toolWindowManager, "1,1,"); //$NON-NLS-1$

        JPanel statusBar = new JPanel();
        statusBar.setLayout(new BorderLayout());

        statusMessage = new JLabel();
        progressBar = new JProgressBar();

        statusBar.add(statusMessage, BorderLayout.WEST);
        statusBar.add(progressBar, BorderLayout.EAST);

        frame.getContentPane().add(statusBar, "1,3,"); //$NON-NLS-1$

        // The theme colors and icons go into the resource manager before the content manager UI is
        // installed.
        initToolWindowManager();

        setupContentManagerUI();

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        return frame;
    }

    /**
     * A dockable that maps to no tool may always close. Otherwise the tool's toolClosing result
     * decides.
     */
    private boolean shouldCloseTool(Dockable<? extends DockableManager> dockable) {
        IDesktopEditorTool<T> tool = findToolUsingDockable(dockable);
        if (tool == null) {
            return true;
        }

        return tool.toolClosing();
    }

    /**
     * Takes effect only if called before createFrame.
     */
    protected void setWindowManager(ToolWindowManager wm) {
        toolWindowManager = wm;
    }

    /**
     * Gives the tool window title bars flat system colors in both active and inactive states, and
     * replaces the button icons with those from BasicIconFactory. Subclasses can override this to
     * change the look.
     */
    protected void initToolWindowManager() {
        resourceManager.putColor("TWTB_BACKGROUND_INACTIVE_START", SystemColor.controlHighlight); //$NON-NLS-1$
        resourceManager.putColor("TWTB_BACKGROUND_INACTIVE_END", SystemColor.controlHighlight); //$NON-NLS-1$
        resourceManager.putColor("TWTB_BACKGROUND_ACTIVE_START", SystemColor.controlHighlight); //$NON-NLS-1$
        resourceManager.putColor("TWTB_BACKGROUND_ACTIVE_END", SystemColor.controlHighlight); //$NON-NLS-1$

        resourceManager.putColor("TWTB_ID_BACKGROUND_ACTIVE", SystemColor.window); //$NON-NLS-1$
        resourceManager.putColor("TWTB_ID_BACKGROUND_INACTIVE", SystemColor.window); //$NON-NLS-1$
        resourceManager.putColor("TWTB_ID_BACKGROUND_ANIMATING", SystemColor.window); //$NON-NLS-1$

        resourceManager.putColor("TWTB_ID_FOREGROUND_ACTIVE", SystemColor.textText); //$NON-NLS-1$
        resourceManager.putColor("TWTB_ID_FOREGROUND_INACTIVE", SystemColor.textText); //$NON-NLS-1$

        resourceManager.putColor("TWTB_TAB_FOREGROUND_SELECTED", SystemColor.textText); //$NON-NLS-1$
        resourceManager.putColor("TWTB_TAB_FOREGROUND_UNSELECTED", SystemColor.textText); //$NON-NLS-1$

        BasicIconFactory icons = new BasicIconFactory();

        resourceManager.putIcon("HIDE_TOOL_WINDOW", icons.getIcon(IconType.HIDE_TOOL_WINDOW)); //$NON-NLS-1$
        resourceManager.putIcon("HIDE_TOOL_WINDOW_INACTIVE", icons.getIcon(IconType.HIDE_TOOL_WINDOW_INACTIVE)); //$NON-NLS-1$

        resourceManager.putIcon("FLOATING", icons.getIcon(IconType.FLOATING)); //$NON-NLS-1$
        resourceManager.putIcon("FLOATING_INACTIVE", icons.getIcon(IconType.FLOATING_INACTIVE)); //$NON-NLS-1$

        resourceManager.putIcon("FIX", icons.getIcon(IconType.FIX)); //$NON-NLS-1$
        resourceManager.putIcon("FIX_INACTIVE", icons.getIcon(IconType.FIX_INACTIVE)); //$NON-NLS-1$
        resourceManager.putIcon("DOCKED", icons.getIcon(IconType.DOCKED)); //$NON-NLS-1$
        resourceManager.putIcon("DOCKED_INACTIVE", icons.getIcon(IconType.DOCKED_INACTIVE)); //$NON-NLS-1$

        resourceManager.putIcon("MAXIMIZE", icons.getIcon(IconType.MAXIMIZE)); //$NON-NLS-1$
        resourceManager.putIcon("MAXIMIZE_INACTIVE", icons.getIcon(IconType.MAXIMIZE_INACTIVE)); //$NON-NLS-1$

        resourceManager.putIcon("MINIMIZE", icons.getIcon(IconType.MINIMIZE)); //$NON-NLS-1$
        resourceManager.putIcon("MINIMIZE_INACTIVE", icons.getIcon(IconType.MINIMIZE_INACTIVE)); //$NON-NLS-1$

        resourceManager.putIcon("AUTO_HIDE_ON", icons.getIcon(IconType.AUTOHIDE_ON)); //$NON-NLS-1$
        resourceManager.putIcon("AUTO_HIDE_ON_INACTIVE", icons.getIcon(IconType.AUTOHIDE_ON_INACTIVE)); //$NON-NLS-1$
        resourceManager.putIcon("AUTO_HIDE_OFF", icons.getIcon(IconType.AUTOHIDE_OFF)); //$NON-NLS-1$
        resourceManager.putIcon("AUTO_HIDE_OFF_INACTIVE", icons.getIcon(IconType.AUTOHIDE_OFF_INACTIVE)); //$NON-NLS-1$
    }

    /**
     * Scans the map linearly and returns the first tool whose Dockable is the same object. It
     * returns null when nothing matches.
     */
    private IDesktopEditorTool<T> findToolUsingDockable(Dockable<? extends DockableManager> view) {
        for (IDesktopEditorTool<T> tool : dockables.keySet()) {
            Dockable<? extends DockableManager> dock = dockables.get(tool);
            if (dock == view) {
                return tool;
            }
        }

        return null;
    }

    /**
     * Keeps the selected tool in sync with tab events. Adding or selecting a tab reports that
     * tab's tool, and removing one reports no tool. Tab closing goes through shouldCloseTool, so a
     * tool can veto it. Tabs wrap onto several rows, are always shown even when there is only one,
     * and cannot be minimized.
     */
    protected void setupContentManagerUI() {
        ContentManager contentManager = toolWindowManager.getContentManager();

        contentManager.addContentManagerListener(new ContentManagerListener() {
            public void contentAdded(ContentManagerEvent contentManagerEvent) {
                dockableChanged(contentManagerEvent.getContent());
            }

            public void contentRemoved(ContentManagerEvent contentManagerEvent) {
                removeTool(findToolUsingDockable(contentManagerEvent.getContent()));
                dockableChanged(null);
            }

            public void contentSelected(ContentManagerEvent contentManagerEvent) {
                dockableChanged(contentManagerEvent.getContent());
            }
        });

        MyDoggyTabbedContentManagerUI contentManagerUI = new MyDoggyTabbedContentManagerUI();
        contentManagerUI.setTabLayout(TabbedContentManagerUI.TabLayout.WRAP);
        contentManager.setContentManagerUI(contentManagerUI);
        contentManager.getContentManagerUI().addContentManagerUIListener(new ContentManagerUIListener() {
            public boolean contentUIRemoving(ContentManagerUIEvent contentManagerUIEvent) {
                return shouldCloseTool(contentManagerUIEvent.getContentUI().getContent());
            }

            public void contentUIDetached(ContentManagerUIEvent contentManagerUIEvent) {
            }
        });
        contentManagerUI.setShowAlwaysTab(true);
        contentManagerUI.setMinimizable(false);

    }

    /**
     * Resolves the Dockable to its tool, or to null when it is null or unknown, and passes the
     * result to selectedToolChanged.
     */
    protected void dockableChanged(Dockable<? extends DockableManager> newDockable) {
        IDesktopEditorTool<T> activeWindow = findToolUsingDockable(newDockable);
        selectedToolChanged(activeWindow);
    }

    /**
     * Only logs the active tool's name, or an empty name for none. Subclasses override this to
     * react to selection.
     */
    protected void selectedToolChanged(IDesktopEditorTool<T> activeWindow) {
        String msg = StringResource.format(BasicEditorStrings.ACTIVE_TOOL_FORMAT, activeWindow == null ? "" : activeWindow.getName());
        LogUtils.getDebugLogger().finest(msg);
    }

    /**
     * Returns a new list, so changing it does not affect the map. It also includes tools whose
     * tabs or windows have since been closed or hidden.
     */
    public List<IDesktopEditorTool<T>> getToolsWithAView() {
        List<IDesktopEditorTool<T>> list = new ArrayList<>();
        list.addAll( dockables.keySet() );
        return list;
    }

    protected void setIcon(Image icon) {
        this.icon = icon;
    }

    @Override
    public void setStatusMessage(String msg) {
        if (statusMessage != null) {
            statusMessage.setText(msg);
        }
    }

    @Override
    public void setBusy(boolean busy) {
        // An indeterminate progress bar shows busy; this is ignored before createFrame builds the
        // bar.
        if (progressBar != null) {
            progressBar.setIndeterminate(busy);
        }
    }

    public void setRootTitle(String title) {
        this.rootTitle = title;
    }

}
