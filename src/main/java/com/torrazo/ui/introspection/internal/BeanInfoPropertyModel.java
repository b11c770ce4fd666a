/*
 * Builds a property-panel model for a bean from JavaBeans introspection and an optional
 * PropertyForm annotation on the bean's class. The constructor's order matters: the form is read
 * first because the action, order and suppression steps all depend on it. Next every introspected
 * property is wrapped, then the display order is computed, and last the suppressed names are
 * hidden. getDisplayProperties walks the display order and keeps only names that have a property
 * which reports itself visible.
 */
package com.torrazo.ui.introspection.internal;

import com.torrazo.ui.introspection.IProperty;
import com.torrazo.ui.introspection.IPropertyPanelModel;
import com.torrazo.ui.introspection.PropertyForm;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;

import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;

public class BeanInfoPropertyModel implements IPropertyPanelModel {

    private List<Action> actions;
    private Map<String,PropertyDescriptorProperty> allProperties;
    private List<String> propertyDisplayOrder;
    private PropertyForm form;
    private Object bean;


    public BeanInfoPropertyModel(Object bean) throws Exception {
        super();
        this.bean = bean;
        // May be null, and every later step treats null as having no form.
        this.form = bean.getClass().getAnnotation(PropertyForm.class);
        this.actions = actionsForBean();
        this.allProperties = rawPropertyList();
        this.propertyDisplayOrder = computePropertyDisplayOrder();
        if (form != null) {
            // Suppressed names with no matching property are ignored.
            for (String nm : form.suppressProperties()) {
                PropertyDescriptorProperty p = getProperty(nm);
                if (p != null) {
                    p.setVisible(false);
                }
            }
        }
    }

    @Override
    public List<Action> getActions() {
        return actions;
    }

    @Override
    public List<IProperty> getDisplayProperties() {
        // Names in the display order that match no introspected property, such as a misspelt form
        // entry, are skipped silently.
        List<IProperty> props = new ArrayList<IProperty>(this.propertyDisplayOrder.size());
        for (String nm : this.propertyDisplayOrder) {
            PropertyDescriptorProperty pdp = allProperties.get(nm);
            if (pdp != null && pdp.isVisible()) {
                props.add(pdp);
            }
        }
        return props;
    }

    @Override
    public Object getPropertySource() {
        return this.bean;
    }
    
    protected List<String> computePropertyDisplayOrder() throws Exception {
        List<String> names = new ArrayList<String>();
        // A form listing exactly "*" means all introspected properties. Any other list is used as
        // given, so an empty propertyNames array shows nothing.
        if (form != null && !(form.propertyNames().length == 1 && form.propertyNames()[0].equals("*"))) {
            for (String nm : form.propertyNames()) {
                names.add(nm);
            }
        } else {
            // Introspector also reports the read-only class property inherited from Object, so it
            // is listed here unless the form suppresses it.
            BeanInfo b = Introspector.getBeanInfo(bean.getClass());
            for (PropertyDescriptor pd : b.getPropertyDescriptors()) {
                names.add(pd.getName());
            }
        }
        return names;
    }

    Map<String,PropertyDescriptorProperty> rawPropertyList() throws Exception{
        BeanInfo b = Introspector.getBeanInfo(bean.getClass());
        Map<String,PropertyDescriptorProperty> descriptors = new HashMap<String,PropertyDescriptorProperty>();
        for (PropertyDescriptor pd : b.getPropertyDescriptors()) {
            descriptors.put(pd.getName(), new PropertyDescriptorProperty(bean, pd));
        }
        return descriptors;
    }
    
    /**
     * List of actions based on the annotation on the bean
     * 
     * @return list of actions the dialog should make available.
     */
    @SuppressWarnings("unchecked")
    protected List<Action> actionsForBean() {
        // Requires a running Swing Application Framework application; the action map comes from
        // its context for this bean.
        ApplicationContext ac = Application.getInstance().getContext();
        ActionMap actionMap = ac.getActionMap(bean);
        // With a form, only the named actions are used, in the form's order. Without one, every
        // key in the bean's action map is used. A null key array yields no actions.
        Object[] akeys = form != null ? form.actionNames() : actionMap.keys();
        List<Action> l = new ArrayList<Action>();
        if (akeys != null) {
            for (Object key : akeys) {
                Action a = actionMap.get(key);
                // Names with no action in the map are skipped.
                if (a != null) {
                    l.add(a);
                }
            }
        }
        return l;
    }

    public PropertyDescriptorProperty getProperty(String name) {
        return allProperties.get(name);
    }


}
