/*
 * Creates a check box whose selected state is bound both ways to a bean property. Its maximum
 * height is capped at its preferred height so stretching layouts do not make it taller. The
 * binding is bound at once and is not returned.
 */
package com.torrazo.ui.introspection.internal;

import com.torrazo.ui.introspection.IProperty;
import com.torrazo.ui.introspection.IPropertyEditorFactory;

import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Property;

public class CheckboxBinding implements IPropertyEditorFactory {

    @Override
    @SuppressWarnings("unchecked")
    public JComponent create(IProperty pd, Object bean) {
        Property p = pd.getBeansBindingProperty();
        JCheckBox graphic = new JCheckBox() {
            public Dimension getMaximumSize() {
                Dimension max = super.getMaximumSize();
                Dimension pref = super.getPreferredSize();
                max.height = pref.height;
                return max;
            }
        };
        Property graphicp = BeanProperty.create("selected");
        Binding b = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, bean, p, graphic, graphicp);
        b.bind();
        return graphic;

    }
}
