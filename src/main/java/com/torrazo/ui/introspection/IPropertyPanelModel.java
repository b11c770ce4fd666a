package com.torrazo.ui.introspection;

import java.util.List;

import javax.swing.Action;

/**
 * What a property panel shows: properties in display order and the actions of the bean.
 */
public interface IPropertyPanelModel {

    List<Action> getActions();

    List<IProperty> getDisplayProperties();

    Object getPropertySource();
}
