/* Stand-in for MyDoggy's ToolWindowContainer (not the real MyDoggy library): a title bar above the
 * tool window's component. */
package org.noos.xing.mydoggy.plaf.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.noos.common.context.Context;
import org.noos.xing.mydoggy.DockedTypeDescriptor;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.plaf.ui.cmp.DefaultTitleBarButtons;

public class ToolWindowContainer extends JPanel {

    public ToolWindowContainer(final ToolWindowDescriptor descriptor, String id, String title, Component component) {
        super(new BorderLayout());
        ResourceManager resources = descriptor.getResourceManager();
        ToolWindow window = descriptor.getToolWindow();
        boolean showId = window.getTypeDescriptor(DockedTypeDescriptor.class).isIdVisibleOnTitleBar();

        JPanel titleBar = new JPanel(new BorderLayout());
        titleBar.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 2));
        Color background = resources.getColor("TWTB_BACKGROUND_ACTIVE_START");
        if (background != null) {
            titleBar.setBackground(background);
        }
        JLabel label = new JLabel(showId && !id.equals(title) ? id + " : " + title : title);
        Color foreground = resources.getColor("TWTB_ID_FOREGROUND_ACTIVE");
        if (foreground != null) {
            label.setForeground(foreground);
        }
        titleBar.add(label, BorderLayout.WEST);

        final Map<Class<?>, Object> values = new HashMap<>();
        values.put(ToolWindowDescriptor.class, descriptor);
        values.put(ToolWindowContainer.class, this);
        Context context = new Context() {
            public <T> T get(Class<T> key) {
                return key.cast(values.get(key));
            }
        };
        TitleBarButtons buttons = resources.createInstance(TitleBarButtons.class, context);
        if (buttons == null) {
            buttons = new DefaultTitleBarButtons(descriptor, this);
        }
        titleBar.add((Component) buttons, BorderLayout.EAST);

        add(titleBar, BorderLayout.NORTH);
        add(component, BorderLayout.CENTER);
    }
}
