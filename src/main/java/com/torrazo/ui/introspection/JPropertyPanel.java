package com.torrazo.ui.introspection;

import com.torrazo.ui.introspection.internal.BeanInfoPropertyModel;
import com.torrazo.ui.introspection.internal.CheckboxBinding;
import com.torrazo.ui.introspection.internal.ComboBoxBinding;
import com.torrazo.ui.introspection.internal.LabelBinding;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel showing a bean's properties, one labelled editor a row, with its actions as buttons below.
 * Booleans get a check box, enums a combo box, other types a label.
 */
public class JPropertyPanel extends JPanel {

    public JPropertyPanel(Object bean) throws Exception {
        super(new MigLayout("wrap 2", "[right][grow,fill]"));
        IPropertyPanelModel model = new BeanInfoPropertyModel(bean);
        for (IProperty property : model.getDisplayProperties()) {
            add(new JLabel(property.getLabel()));
            add(editorFactory(property.getPropertyType()).create(property, model.getPropertySource()));
        }
        JPanel buttons = new JPanel();
        for (Action action : model.getActions()) {
            buttons.add(new JButton(action));
        }
        add(buttons, "span 2, center");
    }

    private static IPropertyEditorFactory editorFactory(Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            return new CheckboxBinding();
        }
        if (type != null && type.isEnum()) {
            return new ComboBoxBinding();
        }
        return new LabelBinding();
    }
}
