package com.torrazo.ui.introspection;

import org.jdesktop.beansbinding.Property;

/**
 * A bean property shown on a property panel.
 */
public interface IProperty {

    /**
     * The beans binding property editors bind to.
     */
    Property<?, ?> getBeansBindingProperty();

    String getLabel();

    String getName();

    Class<?> getPropertyType();
}
