/*
 * Creates a read-only label showing a bean property's value as toString text. The binding copies
 * values only from the bean to the label, and the label's maximum height is capped at its
 * preferred height.
 */
package com.torrazo.ui.introspection.internal;

import com.torrazo.ui.introspection.IProperty;
import com.torrazo.ui.introspection.IPropertyEditorFactory;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Converter;
import org.jdesktop.beansbinding.Property;

public class LabelBinding implements IPropertyEditorFactory {

    /**
     * A converter that attempts to convert things into strings
     */
    static class UnknownConverter extends Converter<Object, String> {

        @Override
        public String convertForward(Object value) {
            // A null property value throws NullPointerException here.
            return value.toString();
        }

        @Override
        public Object convertReverse(String value) {
            // Not reached under the READ strategy used below, which never copies from the label
            // back to the bean.
            throw new IllegalArgumentException("Only read-only properties supported");
        }
    }

    /**
     * Binds the label to an object's property.  The property value 
     * will be converted to a string using toString
     */
    @Override
    @SuppressWarnings("unchecked")
    public JComponent create(IProperty pd, Object bean) {
        Property p = pd.getBeansBindingProperty();
        JLabel graphic = new JLabel() {
            public Dimension getMaximumSize() {
                Dimension max = super.getMaximumSize();
                Dimension pref = super.getPreferredSize();
                max.height = pref.height;
                return max;
            }
        };
        Property graphicp = BeanProperty.create("text");
        // READ keeps the label in step with the bean only when the property reports its changes,
        // for example through a PolledProperty.
        Binding b = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ, bean, p, graphic, graphicp);
        b.setConverter(new UnknownConverter());
        b.bind();
        return graphic;
    }
}
