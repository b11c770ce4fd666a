/*
 * Adapts a JavaBeans PropertyDescriptor on one bean to IProperty, reading Polled and
 * PropertyAttributes annotations from the property's getter. getBeansBindingProperty builds its
 * beansbinding property once and caches it. When the getter is Polled, that property is wrapped in
 * a PolledProperty whose trigger is read from the same bean. The label and visibility come from
 * PropertyAttributes when it is present, and otherwise from the descriptor's short description and
 * the local visible flag.
 */
package com.torrazo.ui.introspection.internal;

import com.torrazo.ui.introspection.IProperty;
import com.torrazo.ui.introspection.Polled;
import com.torrazo.ui.introspection.PropertyAttributes;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Property;

/**
 * Implements a {@link IProperty} based on a {@link PropertyDescriptor}.
 */
public class PropertyDescriptorProperty implements  IProperty {

    /**
     * Get a polled annotation
     * 
     * @return the polled annotation or null if there isn't one
     */
    public Polled getPolledAnnotation() {
        Polled p = null;
        // A write-only property has no read method, so it never has annotations.
        Method m = pd.getReadMethod();
        if (m != null) {
            p = m.getAnnotation(Polled.class);
        }
        return p;
    }

    /**
     * Get a property attributes annotation
     * 
     * @return the property attributes annotation or null if there isn't one
     */
    public PropertyAttributes getPropertyAttributes() {
        PropertyAttributes a = null;
        Method m = pd.getReadMethod();
        if (m != null) {
            a = m.getAnnotation(PropertyAttributes.class);
        }
        return a;
    }

    private PropertyDescriptor pd;
    /**
     * Created on the first getBeansBindingProperty call and reused after that.
     */
    private Property<? extends Object, ? extends Object> prop;
    private Object source;

    /**
     * Construct a property based on a property descriptor on
     * the passed bean
     * 
     * @param source the bean that is the source of the property
     * @param pd the property descriptor describing the property.
     */
    public PropertyDescriptorProperty(Object source, PropertyDescriptor pd) {
        this.pd = pd;
        this.source = source;
    }

    @Override
    public Property<?, ?> getBeansBindingProperty() {
         if (prop == null) {
            prop = BeanProperty.create(pd.getName());
            Polled p = this.getPolledAnnotation();
            if (p != null) {
                // The trigger expression is read from the same bean. Polling does not start here;
                // PolledProperty starts or stops its timer only when the trigger reports a value
                // change.
                Property<Object, Boolean> triggerProp = BeanProperty.create(p.triggerProperty());
                prop = new PolledProperty(source, prop, source, triggerProp, p.interval());
            }
         }
        return prop;
    }

    @Override
    public String getLabel() {
        String lbl = null;
        PropertyAttributes a = getPropertyAttributes();
        // An empty label counts as no label.
        if (a != null && a.label().length() > 0) {
            lbl = a.label();
        }
        // The short description falls back to the display name, and that falls back to the
        // property name.
        lbl = lbl == null ? pd.getShortDescription() : lbl;
        return lbl;
    }
    
    @Override
    public String getName() {
        return pd.getName();
    }

    @Override
    public Class<?> getPropertyType() {
        return pd.getPropertyType();
    }

    private boolean visible = true;
    
    /**
     * When the getter has PropertyAttributes, the flag set by setVisible is ignored, so
     * suppression through setVisible only affects unannotated properties.
     */
    public boolean isVisible() {
        PropertyAttributes a = getPropertyAttributes();
        if (a == null) {
            return visible;
        }
        String enabledMethod = a.enabledMethod();
        boolean enabled = true;
        // An empty method name means always enabled. Otherwise the bean needs a public no-argument
        // method returning a boolean. A null result throws on unboxing, and a missing method is
        // rethrown unchecked.
        if (!enabledMethod.equals("")) {
            try {
                Method m = source.getClass().getMethod(enabledMethod);
                if (m != null) {
                    enabled = (Boolean) m.invoke(source);
                }
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (SecurityException e) {
                throw new RuntimeException(e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }
        
        // For example, a false enabled method hides the property even if the annotation says
        // visible, while a true one defers to the annotation's visible value.
        return enabled ? a.visible() : false;
    }

    public void setVisible(boolean v) {
        this.visible = v;
    }
}
