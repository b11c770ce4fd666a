/*
 * Creates a combo box whose selected item is bound both ways to a bean property. The choices come
 * from a public bean method named get plus the capitalized property name plus Filter, when it
 * returns a ComboBoxModel. Otherwise they are the property's enum constants. Other property types
 * throw IllegalArgumentException unless a subclass overrides propertyValues. As in the other
 * editors, the maximum height is capped at the preferred height.
 */
package com.torrazo.ui.introspection.internal;

import com.torrazo.ui.introspection.IProperty;
import com.torrazo.ui.introspection.IPropertyEditorFactory;

import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.Property;

public class ComboBoxBinding implements IPropertyEditorFactory {

    @SuppressWarnings("unchecked")
    @Override
    public JComponent create(IProperty pd, Object bean) {
        Property p = pd.getBeansBindingProperty();
        JComboBox graphic = new JComboBox(createModel(pd, bean)) {
            public Dimension getMaximumSize() {
                Dimension max = super.getMaximumSize();
                Dimension pref = super.getPreferredSize();
                max.height = pref.height;
                return max;
            }
        };
        Property graphicp = BeanProperty.create("selectedItem");
        Binding b = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, bean, p, graphic, graphicp);
        b.bind();
        return graphic;
    }

    @SuppressWarnings("unchecked")
    private ComboBoxModel createModel(IProperty pd, Object bean) {
        try {
            // For example, the property "mode" looks up getModeFilter(). An empty property name
            // throws StringIndexOutOfBoundsException here.
            String firstLetter = pd.getName().substring(0, 1);
            String rest = pd.getName().substring(1);
            Method filter = bean.getClass().getMethod(
                    "get" + firstLetter.toUpperCase() + rest + "Filter");
            Object r = filter.invoke(bean);
            // A method result that is null or not a ComboBoxModel falls through to the enum
            // values.
            if (r instanceof ComboBoxModel) {
                return (ComboBoxModel) r;
            }
        } catch (SecurityException e) {
            // Every reflection failure except a missing method is rethrown unchecked.
            // InvocationTargetException wraps an exception thrown by the filter method itself.
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            // no filter method on the bean; fall back to the property values
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
        return new DefaultComboBoxModel(propertyValues(pd, bean));
    }

    protected Object[] propertyValues(IProperty pd, Object bean) {
        // Only enum types are handled; primitives and other classes reach the exception below.
        Class<?> c = pd.getPropertyType();
        if (Enum.class.isAssignableFrom(c)) {
            ArrayList<Object> results = new ArrayList<Object>();
            // The constants come in declaration order, which becomes the order of the combo box
            // entries.
            for (Object o : c.getEnumConstants()) {
                results.add(o);
            }
            return (Object[]) results.toArray(new Object[0]);
        } else {
            throw new IllegalArgumentException(
                    "Must subclass to support anthing other than an enum");
        }
    }

}
