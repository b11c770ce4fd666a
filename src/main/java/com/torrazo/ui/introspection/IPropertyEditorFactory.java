package com.torrazo.ui.introspection;

import javax.swing.JComponent;

/**
 * Makes the editor component of a property, bound to the bean.
 */
public interface IPropertyEditorFactory {

    JComponent create(IProperty property, Object bean);
}
