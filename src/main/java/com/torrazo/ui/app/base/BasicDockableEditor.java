package com.torrazo.ui.app.base;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.event.CFocusListener;
import bibliothek.gui.dock.common.intern.CDockable;
import bibliothek.gui.dock.common.intern.DefaultCDockable;
import bibliothek.gui.dock.common.perspective.CControlPerspective;
import bibliothek.gui.dock.common.perspective.CGridPerspective;
import bibliothek.gui.dock.common.perspective.CPerspective;
import bibliothek.gui.dock.common.perspective.CStackPerspective;
import bibliothek.gui.dock.perspective.PerspectiveDockable;
import bibliothek.gui.dock.util.PropertyKey;
import bibliothek.util.xml.XElement;
import bibliothek.util.xml.XIO;

import com.torrazo.ui.docking.factories.IEditorToolDockableFactory;
import com.torrazo.ui.docking.visibility.IVisibilityAware;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**
 * This class implements an editor's UI as a dockable collection. It adds two methods to facilitate the creation and
 * layout of the dockable collection.
 *
 * @param <T> the application model type for this dockable editor.
 */
public class BasicDockableEditor<T> extends BasicEditor<T> {

    /** The custom icons to register with the dock control */
    private final Map<String, Icon> customIcons = new HashMap<String, Icon>();

    /** The action accelerators to register with the dock control */
    private final Map<PropertyKey<KeyStroke>, KeyStroke> customAccelerators =
            new HashMap<PropertyKey<KeyStroke>, KeyStroke>();

    /** Main control object */
    private CControl mainControl;

    /** Registers the visible dockables. */
    private final Set<String> visibleDockables = new HashSet<String>();

    public BasicDockableEditor(T model) {
        super(model);
    }

    /**
     * Adds a custom icon that is used in the user interface (often signaling its status) as opposed to graphics that
     * act as images.
     * @param key the key
     * @param icon the icon
     */
    public void addCustomIcon(String key, Icon icon) {
        customIcons.put(key, icon);
    }

    /**
     * Adds a custom accelerator to be referenced.
     * @param propertyKey the key
     * @param keyStroke the key stroke
     */
    public void addCustomAccelerator(PropertyKey<KeyStroke> propertyKey, KeyStroke keyStroke) {
        customAccelerators.put(propertyKey, keyStroke);
    }

    /**
     * Establishes the main dockable user-interface.
     * @param editorFrame the frame to load the dockable into
     * @param editorToolDockableFactory the dockable factory
     * @param perspectiveName the perspective name
     * @return the main content panel which contains all dockables
     */
    public JComponent createDockingUI(JFrame editorFrame, IEditorToolDockableFactory<T> editorToolDockableFactory,
            String perspectiveName) {
        // The control is created here. Methods that use mainControl before createDockingUI throw
        // NullPointerException.
        this.mainControl = new CControl(editorFrame);
        // Focus changes are the only trigger for detecting dockables that were newly shown or
        // hidden.
        mainControl.addFocusListener(new CFocusListener() {

            public void focusLost(CDockable dockable) {
                notifyAllNewlyHiddenOrShownDockables();
            }

            public void focusGained(CDockable dockable) {
                notifyAllNewlyHiddenOrShownDockables();
            }

        });
        // The factory is passed as both arguments. It decides which ids it handles and also
        // creates those dockables.
        mainControl.addSingleDockableFactory(editorToolDockableFactory, editorToolDockableFactory);

        // A 1x1 grid makes the content area fill the whole frame.
        editorFrame.setLayout(new GridLayout(1, 1));
        editorFrame.add(mainControl.getContentArea());

        CControlPerspective controlPerspectives = mainControl.getPerspectives();
        // Builds a default perspective from the factory's stacks. Each stack is placed in the
        // center grid at its default rectangle.
        CPerspective perspective = controlPerspectives.createEmptyPerspective();
        CGridPerspective center = perspective.getContentArea().getCenter();
        for (Map.Entry<String, CStackPerspective> entry : editorToolDockableFactory.getStacks().entrySet()) {
            CStackPerspective stack = entry.getValue();
            Rectangle rect = editorToolDockableFactory.getDefaultStackRectangle(entry.getKey());
            center.grid().addDockable(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight(),
                    new PerspectiveDockable[] { stack });
        }

        // The perspective is registered under the name and then loaded, so this layout applies
        // first. A later loadLayout can replace it.
        controlPerspectives.setPerspective(perspectiveName, perspective);

        mainControl.load(perspectiveName);
        mainControl.setTheme("eclipse");

        // Icons and accelerators are applied only here. Any added after createDockingUI are stored
        // but never reach the control.
        addCustomIcons();
        addCustomAccelerators();

        return mainControl.getContentArea();
    }

    /**
     * Assign custom accelerators.
     */
    private void addCustomAccelerators() {
        for (Map.Entry<PropertyKey<KeyStroke>, KeyStroke> entry : customAccelerators.entrySet()) {
            mainControl.putProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Assign custom icons.
     */
    private void addCustomIcons() {
        for (Map.Entry<String, Icon> entry : customIcons.entrySet()) {
            mainControl.getIcons().setIconClient(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Loads the UI layout.
     * @param file the layout file
     */
    public void loadLayout(File file) {
        // A null file, or a path that is not a regular file, is ignored silently, as is a missing
        // file.
        if (file == null || !file.isFile()) {
            return;
        }

        try {
            // read the layout
            final BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            // The stream is handed over to loadLayout(InputStream), which closes it after reading.
            loadLayout(in);
        } catch (FileNotFoundException ignored) {
        }
    }

    /**
     * Loads the UI layout.
     * 
     * @param in the input stream of the layout
     */
    public void loadLayout(final InputStream in) {
        // Reading is deferred to the event dispatch thread, so this method returns before the
        // layout is applied. Read errors are ignored and the current layout stays. The stream is
        // always closed in the finally block.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                try {
                    // The layout is decoded as UTF-8 XML.
                    XElement element = XIO.readUTF(in);
                    mainControl.readXML(element);

                } catch (IOException ignored) {
                    // layout could not be read
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }

        });
    }

    /**
     * Saves the UI layout to the given file.
     */
    public void saveUILayout(File file) {
        try {
            // Write failures are swallowed, and the caller gets no indication.
            mainControl.writeXML(file);

        } catch (IOException e) {
            // failed to save the layout
        }
    }

    /**
     * Shows the DefaultDockable with the named key in the main control and brings it to the front.
     *
     * @param name the name of the DefaultDockable that should be shown
     */
    public void showDockable(final String name) {
        // The named dockable must be registered and must be a DefaultCDockable, or this throws.
        final DefaultCDockable dockable = (DefaultCDockable) mainControl.getSingleDockable(name);
        if (!dockable.isVisible()) {
            dockable.setVisible(true);
        }
        // toFront runs even when the dockable was already visible, so it is raised within its
        // stack.
        dockable.toFront();
    }

    /**
     * Notifies all IVisibilityAware dockables the first time they become hidden or shown after being in the opposite
     * state.
     */
    private void notifyAllNewlyHiddenOrShownDockables() {
        // Every focus event scans all dockables. Only DefaultCDockables that implement
        // IVisibilityAware are tracked.
        for (int i = 0; i < mainControl.getCDockableCount(); i++) {
            CDockable dockable = mainControl.getCDockable(i);

            if (dockable instanceof DefaultCDockable) {
                updateVisibilityStatus((DefaultCDockable) dockable);
            }
        }
    }

    /**
     * Updates this dockable's visibility status.
     *
     * @param defaultDockable the DefaultCDockable to update the visibility status for
     */
    private void updateVisibilityStatus(DefaultCDockable defaultDockable) {
        if (defaultDockable instanceof IVisibilityAware) {
            boolean isShowing = defaultDockable.isShowing();
            // Visibility is keyed by title text. Two dockables with the same title share one
            // entry, so only the first transition sends a notification.
            String titleText = defaultDockable.getTitleText();

            if (isShowing) {
                updateShownDockable((IVisibilityAware) defaultDockable, titleText);
            } else {
                updateHiddenDockable((IVisibilityAware) defaultDockable, titleText);
            }
        }
    }

    /**
     * Updates the dockable if it is now hidden, but was previously shown.
     *
     * @param dockable the IVisibilityAware dockable to update
     * @param titleText the title text associated with this dockable
     */
    private void updateHiddenDockable(IVisibilityAware dockable, String titleText) {
        // hidden() fires only on a shown-to-hidden transition. A dockable that was never recorded
        // as shown gets no hidden() call.
        if (visibleDockables.contains(titleText)) {
            visibleDockables.remove(titleText);
            dockable.hidden();
        }
    }

    /**
     * Updates the dockable if it is now shown, but was previously hidden.
     *
     * @param dockable the IVisibilityAware dockable to update
     * @param titleText the title text associated with this dockable
     */
    private void updateShownDockable(IVisibilityAware dockable, String titleText) {
        // shown() fires once per hidden-to-shown transition. Repeated focus events while the
        // dockable is showing do nothing.
        if (!visibleDockables.contains(titleText)) {
            visibleDockables.add(titleText);
            dockable.shown();
        }
    }

}
