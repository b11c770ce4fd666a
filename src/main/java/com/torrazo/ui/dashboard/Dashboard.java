/*
 * Keeps a registry from string ids to widgets and reads and writes widget bean properties from
 * plain string values, using JavaBeans introspection and a shared Converter. The dashboard
 * registers itself under the id "self", so it can be the first parent named in addWidget. Changes
 * to the registry and the widgets run on the Swing event dispatch thread, either inline when
 * already there or queued from other threads. String-form property calls find out whether the
 * property holds a list, then delegate to the list-form calls, which do the reflective work in
 * accessProperty. Subclasses supply the conversions between strings, lists and Runnables.
 */
package com.torrazo.ui.dashboard;

import com.torrazo.sopcmodel.internal.conversions.Converter;
import com.torrazo.systemconsole.internal.core.SyncInfoRequest;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.ui.dashboard.widgets.Group;
import com.torrazo.ui.dashboard.widgets.TabbedGroup;
import com.torrazo.ui.dashboard.widgets.Widget;
import com.torrazo.ui.dashboard.widgets.WidgetFactory;
import com.torrazo.utilities.AltString;

import java.awt.Component;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * The root group of a dashboard. Widgets are registered by id and
 * their bean properties are accessed through string values.
 */
public class Dashboard extends Group {
  /**
   * Maps each registered id to its widget, including the dashboard itself under SELF; it is only
   * changed inside runnables that run on the event dispatch thread.
   */
  private Map<String, Widget> widgetsById = new HashMap<String, Widget>();
  /**
   * Shared by every dashboard and by the static getWidgetProperties, so all of them accept the
   * same set of property types.
   */
  private static Converter converter = Converter.getBasicConverter();
  private boolean developmentMode;
  /**
   * Volatile, so a value written on one thread is seen by readers on any other thread.
   */
  private volatile boolean visible;
  private volatile boolean layoutOnModify;
  private JScrollPane scroller;
  
  /**
   * Used both as the registry key and as the component name of the dashboard itself.
   */
  private static final String SELF = "self";
  
  public Dashboard() {
    reset();
  }
  
    /**
     * Clears all children and registrations, then registers the dashboard again under SELF so that
     * later addWidget calls have a parent group to name. The order matters: setVisible(false) also
     * sets layoutOnModify to true, and the following call turns it back off. Off the event
     * dispatch thread the reset is only queued, so it may not have happened yet when this returns.
     */
    public void reset() {
        Runnable r = new Runnable() {
            public void run() {
                removeAll();
                setVisible(false);
                setLayoutOnModify(false);
                widgetsById.clear();
                updateDashboard(Dashboard.this);
                String d = SELF;
                // this is the actual dashboard.
                getComponent().setName(d);
                widgetsById.put(d, Dashboard.this);
                getComponent().invalidate();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
     }
     /**
      * Creates a widget of the given type, registers it under id and adds it to the group
      * registered under groupId. The id is returned at once, even when the work is queued or later
      * fails, and failures are only logged. An id that is already present is overwritten in the
      * registry.
      */
     public String addWidget(final String id, final String type, final String groupId) {
        Runnable r = new Runnable() {
            public void run() {
             try {
                 Widget w = WidgetFactory.getInstance().create(type);
                 w.getComponent().setName(id);

                 // Registered before the parent is checked, so the failure branch below must
                 // remove the entry again; otherwise the registry would keep a widget that is not
                 // attached to any group.
                 widgetsById.put(id, w);
                 // Nested groups are titled with their id and given this dashboard, as reset does
                 // for the root.
                 if (Group.class.isAssignableFrom(w.getClass())) {
                     Group g = Group.class.cast(w);
                     g.setTitle(id);
                     g.updateDashboard(Dashboard.this);
                 }
                 Widget groupWidget = widgetsById.get(groupId);
                 if (groupWidget instanceof Group) {
                     Group group = (Group)groupWidget;
                     group.add(w);
                 } else if (groupWidget instanceof TabbedGroup) {
                     TabbedGroup tabbedGroup = (TabbedGroup)groupWidget;
                     tabbedGroup.add(w);
                 } else {
                     SystemConsole.logSevere("Failed to add " + id + " to " + groupId + " because " +
                             groupId + " is not a group.", null);
                     widgetsById.remove(id);
                     return;
                 }
                 // Validates the dashboard first and then the new widget, so both layouts take in
                 // the added component.
                 layoutDashboard(getComponent());
                 layoutDashboard(w.getComponent());
             } catch (Throwable t) {
                 SystemConsole.logSevere(t.getMessage(), t);
             }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
        return id;
    }

    private void layoutDashboard(Component c) {
        c.validate();
    }

    /**
     * Looks up a widget on the event dispatch thread. From another thread, invokeAndWait blocks
     * until the lookup has run, and the AtomicReference carries the result back to the calling
     * thread.
     */
    private Widget widgetOnEdt(final String id) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            return widgetsById.get(id);
        }
        final AtomicReference<Widget> found = new AtomicReference<Widget>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                found.set(widgetsById.get(id));
            }
        });
        return found.get();
    }

    /**
     * Override this in subclasses to create a
     * Runnable from a String object.
     * @param name
     * @return the Runnable version of 'name' or null, if not possible
     */
    protected Runnable createRunnable(String name) {
        // With this default, a write to a Runnable-typed property passes null to its setter.
        return null;
    }
    /**
     * Override this in subclasses to create a
     * String object from Runnable.
     * @param r
     * @return the String version of 'r' or null, if not possible
     */
    protected String createString(Runnable r) {
        // With this default, reading a Runnable-typed property yields a single-element list
        // holding null.
        return null ;
    }
    /**
     * Remove a widget from the dashboard hierarchy.
     * @param id of the widget
     */
    public void removeWidget(final String id) {
        Runnable r = new Runnable() {
            public void run() {
             try {
                 // Removed from the registry first, so the loop below visits only the other
                 // registered widgets. Every Group or TabbedGroup among them is asked to drop the
                 // widget, since the registry does not record which parent holds it.
                 Widget w = widgetsById.remove(id);
                 for (String gId : widgetsById.keySet()) {
                     Widget groupWidget = widgetsById.get(gId);
                     if (groupWidget instanceof Group) {
                         Group group = (Group)groupWidget;
                         group.remove(w);
                     }
                     if (groupWidget instanceof TabbedGroup) {
                         TabbedGroup tabbedGroup = (TabbedGroup)groupWidget;
                         tabbedGroup.remove(w);
                     }
                 }
                 // Also removed from the dashboard itself, which is not in the loop because its
                 // entry is the one being checked against SELF only when the id is a direct child.
                 remove(w);
                 layoutDashboard(getComponent());
             } catch (Throwable t) {
                 SystemConsole.logSevere(t.getMessage(), t);
             }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Find the descriptor of a property on a widget.
     * @param widgetId
     * @param propertyName
     * @return the descriptor, or null if the widget or property is not found
     */
    private PropertyDescriptor getPropertyDescriptor(String widgetId, String propertyName) {
        // Returns null both for an unknown widget id and for an unknown property name, and also
        // after logging any introspection failure, so callers cannot tell these cases apart.
        Widget w = widgetsById.get(widgetId);
        if (w == null) {
            return null;
        }
        try {
            for (PropertyDescriptor pd :
                    Introspector.getBeanInfo(w.getClass()).getPropertyDescriptors()) {
                if (pd.getName().equals(propertyName)) {
                    return pd;
                }
            }
            return null;
        } catch (Throwable t) {
            SystemConsole.logSevere(t.getMessage(), t);
            return null;
        }
    }

    /**
     * Reports whether the property's setter parameter type (when setter is true) or getter return
     * type is List or a subtype of it. For example, a setter that takes an ArrayList gives true,
     * and one that takes an int gives false. Missing descriptors or accessors raise
     * IllegalStateException.
     */
    private boolean propertyExpectsList(String widgetId, String propertyName, boolean setter) {
        PropertyDescriptor pd = getPropertyDescriptor(widgetId, propertyName);
        if (pd == null) {
            throw new IllegalStateException("failed to find descriptor for " +
                    propertyName + " on " + widgetId);
        }
        Method method = null;
        Class<?> type = null;
        if (setter) {
            method = pd.getWriteMethod();
            if (method == null) {
                throw new IllegalStateException("can't get the method for " +
                        propertyName + " on " + widgetId);
            }
            Class<?>[] types = method.getParameterTypes();
            if (types.length != 1) {
                throw new IllegalStateException("found more than one type for " +
                        propertyName + " on " + widgetId);
            }
            type = types[0];
        } else {
            method = pd.getReadMethod();
            if (method == null) {
                throw new IllegalStateException("can't get the method for " +
                        propertyName + " on " + widgetId);
            }
            type = method.getReturnType();
            if (type.equals(Void.class)) {
                throw new IllegalStateException("unexpected return of void for " +
                        propertyName + " on " + widgetId);
            }
        }
        return List.class.isAssignableFrom(type);
    }

    /**
     * Writes (isWrite true) or reads one property by reflection and must be called on the event
     * dispatch thread. The name must appear in getWidgetProperties(w), so only properties with a
     * setter of an accepted type are reachable, even for reads. A write returns null; a read
     * returns the value as a list of strings.
     */
    private List<String> accessProperty(String id, String name, boolean isWrite,
                                        List<String> value) {
        Widget w = widgetsById.get(id);
        if (w == null) {
            throw new IllegalArgumentException("can't locate widget with id " +
                    id + ". Available widgets are: " + commaSeparatedList(widgetsById.keySet()));
        }
        List<String> existingPropertyNames = getWidgetProperties(w);
        if (existingPropertyNames.contains(name)) {
            // now access the property
            try {
                BeanInfo info = Introspector.getBeanInfo(w.getClass());
                for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                    Method writeMethod = pd.getWriteMethod();
                    Method readMethod = pd.getReadMethod();
                    Class<?> target = null;
                    if (writeMethod != null) {
                        // Takes only the first setter parameter, which is the one the bean setter
                        // takes.
                        target = writeMethod.getParameterTypes()[0];
                    }
                    if (pd.getName().equals(name)) {
                        if (isWrite) {
                            if (target == null || !(converter.canConvert(String.class, target)
                                    || target.equals(Runnable.class) || target.equals(List.class))) {
                                throw new IllegalArgumentException("can't convert to " +
                                        target.getCanonicalName());
                            }
                            Object convertedValue = null;
                            // Only non-List targets use the first value. An empty list gives null
                            // here, and null is passed to the converter.
                            String single = !target.equals(List.class) && value.size() > 0 ? value.get(0) : null;
                            if (target.equals(List.class)) {
                                convertedValue = value;
                            } else if (target == String.class) {
                                convertedValue = AltString.join(value, " ");
                            } else if (converter.canConvert(String.class, target)) {
                                // For example, with an int setter and the value ["42"], the
                                // converter turns "42" into 42 and any further values are ignored.
                                convertedValue = converter.convert(single, String.class, target);
                            } else if (target.equals(Runnable.class)) {
                                convertedValue = createRunnable(AltString.join(value, " "));
                            }
                            writeMethod.invoke(w, convertedValue);
                            return null;
                        } else {
                            if (readMethod == null) {
                                throw new IllegalStateException("property " +
                                        pd.getName() + " can only be set, but cannot be read");
                            }
                            Class<?> orig = readMethod.getReturnType();
                            if (List.class.equals(orig)) {
                                // A List-typed getter is returned as it is, without converting its
                                // elements.
                                return (List<String>)pd.getReadMethod().invoke(w);
                            } else if (converter.canConvert(orig, String.class)) {
                                String result = (String)converter.convert(pd.getReadMethod().invoke(w),
                                        orig, String.class);
                                // A null converted value becomes the empty string, so a read of a
                                // convertible property always gives exactly one element.
                                return Collections.singletonList((result != null) ? result : "");
                            } else if (Runnable.class.equals(orig)) {
                                return Collections.singletonList(createString((Runnable)
                                        Runnable.class.cast((pd.getReadMethod().invoke(w)))));
                            } else {
                                throw new IllegalArgumentException("can't convert from " +
                                        orig.getCanonicalName());
                            }
                        }
                    }
                }
            } catch (IntrospectionException e) {
                throw new RuntimeException("failed to introspect " +
                        w.getClass().getCanonicalName(), e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("property " + name + " doesn't understand " +
                        String.valueOf(value), e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                Throwable innerException = e.getTargetException();
                throw new RuntimeException("failed to access property " + name + " on " +
                        id + " in dashboard '" + getTitle() + "'. " + innerException.getMessage(),
                        innerException);
            }
        }
        // Reached when the name is not among the accepted properties. The message lists the
        // accepted names to help the caller.
        throw new IllegalArgumentException("widget " + id + " doesn't have property " +
        name + ". Available properties are: " + commaSeparatedList(existingPropertyNames));
    }

    private static String commaSeparatedList(Collection<String> collection) {
        return AltString.join(collection, ",");
    }

    /**
     * public API for assigning properties of a given widget.
     * The property is set later on the event dispatch thread.
     * @param id of the widget
     * @param name of the property
     * @param value to set the property with
     */
    public void setWidgetProperty(final String id, final String name, final List<String> value)
        throws Exception {
        // Always queued, even when called on the event dispatch thread, so the write has not
        // happened when this returns. Errors are logged rather than thrown to the caller.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    accessProperty(id, name, true, value);
                } catch (Throwable t) {
                    SystemConsole.logSevere(t.getMessage(), t);
                } finally {
                    // Runs after a failed write as well, so the widget is revalidated either way
                    // as long as the id is still registered.
                    Widget w = widgetsById.get(id);
                    if (w != null) {
                        layoutDashboard(w.getComponent());
                    }
                }
            }
        });
    }

    /**
     * Splits the string with listFromString when the setter takes a List, and otherwise wraps it
     * as a single-element list. Any exception from that check or from the split is logged, stored
     * and rethrown on the calling thread. The write itself goes through the list form, so it is
     * queued and may still fail later with only a log entry.
     */
    public void setWidgetProperty(final String id, final String name, final String value)
        throws Exception {
         AtomicReference<Exception> possibleException = new AtomicReference<Exception>(null);
         Runnable r = new Runnable() {
            public void run() {
                try {
                    if(propertyExpectsList(id, name, true)) {
                        List<String> values = listFromString(value);
                        // delegate
                        setWidgetProperty(id, name, values);
                    } else {
                        setWidgetProperty(id, name, Collections.singletonList(value));
                    }
                }catch (Exception e) {
                    SystemConsole.logSevere(e.getMessage(), e);
                    possibleException.set(e);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            // invokeAndWait blocks until the runnable has run, so possibleException is set before
            // it is checked below.
            SwingUtilities.invokeAndWait(r);
        }
        if (possibleException.get() != null) {
            throw possibleException.get();
        }
    }

    /**
     * Override this in subclasses to create a
     * List object from String.
     * @param s the String to parse
     * @return a List from a String
     */
   protected List<String> listFromString(String s) {
       // Throws unless overridden, so string writes to list-typed properties fail until a subclass
       // supplies the parsing.
       throw new NotImplementedException();
    }

    /**
     * Override this in subclasses to create a
     * String object from List.
     * @param l the List to format
     * @return a String from a List
     */
      protected String stringFromList(List<String> l) {
       // Throws unless overridden, which makes getWidgetProperty fail for list-typed properties.
       throw new NotImplementedException();
    }

    /**
     * public API for getting properties of a given widget.
     * @param id of the widget
     * @param name of the property
     * @return value of the property. Can throw if id/property is invalid.
     */
    public List<String> getWidgetPropertyList(final String id, final String name)
        throws Exception {
        // The runnable hands either the value or the error to this SyncInfoRequest, and getInfo
        // reads it back on the calling thread.
        final SyncInfoRequest<List<String>> result = new SyncInfoRequest<List<String>>();
        Runnable r = new Runnable() {
          public void run() {
              try {
                  result.processInfo(accessProperty(id, name, false, null), null);
              } catch (Throwable t) {
                  // Any failure from accessProperty is wrapped and delivered as the error instead
                  // of a value.
                  result.processInfo(null, new RuntimeException(t));
              }
          }
        };
        if (SwingUtilities.isEventDispatchThread()) {
          r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
        return result.getInfo();
    }
    /**
     * Gives a single string. A list-typed getter is flattened with stringFromList; any other
     * property gives the first element of the read list, or null when there is none. When already
     * on the event dispatch thread, the inner getWidgetPropertyList call runs its read inline.
     */
    public String getWidgetProperty(final String id, final String name)
        throws Exception {
        final SyncInfoRequest<String> result = new SyncInfoRequest<String>();
        Runnable r = new Runnable() {
          public void run() {
              try {
                  if (propertyExpectsList(id, name, false)) {
                      result.processInfo(stringFromList(getWidgetPropertyList(id, name)), null);
                  } else {
                      List<String> value = getWidgetPropertyList(id, name);
                      result.processInfo((value != null && value.size() >= 1) ?
                              value.get(0) : null, null);
                  }
              } catch (Exception e) {
                  result.processInfo(null, e);
              }
          }
        };
        if (SwingUtilities.isEventDispatchThread()) {
          r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
        return result.getInfo();
    }

    /**
     * Creates a throwaway widget of the type just to introspect its class.
     */
    public static List<String> getWidgetProperties(String type) {
        return getWidgetProperties(WidgetFactory.getInstance().create(type));
    }
    /**
     * Lists the property names a string-based caller can use. These are the properties with a
     * setter whose parameter type the converter can build from a String, or whose parameter type
     * is a Runnable type. Read-only properties are never listed, whatever their getter type.
     */
    public static List<String> getWidgetProperties(Widget w) {
        List<String> existingPropertyNames = new ArrayList<String>();
        try {
            BeanInfo info = Introspector.getBeanInfo(w.getClass());
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                Method writeMethod = pd.getWriteMethod();
                Class<?> target = null;
                if (writeMethod != null) {
                    target = writeMethod.getParameterTypes()[0];
                    if (converter.canConvert(String.class, target) ||
                            Runnable.class.isAssignableFrom(target)) {
                        existingPropertyNames.add(pd.getName());
                    }
                }
            }
            return existingPropertyNames;
        } catch (IntrospectionException e) {
            throw new RuntimeException("failed to introspect " +
                    w.getClass().getCanonicalName(), e);
        }
    }
  /**
   * Enable or disable development mode.
   * @param enabled
   */
  public void setDevelopmentMode(boolean enabled) {
      developmentMode = enabled;
  }
  
  /**
   * Is the dashboard in development mode?
   * @return true if it is
   */
  public boolean getDevelopmentMode() {
      return developmentMode;
  }

    /**
     * Stores the flag without calling the superclass. Every call, whether showing or hiding, also
     * switches layoutOnModify on.
     */
    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
        setLayoutOnModify(true);
    }
    
    @Override
    public boolean getVisible() {
        return visible;
    }

    public void setLayoutOnModify(boolean layoutOnModify) {
        this.layoutOnModify = layoutOnModify;
    }
    
    public boolean getLayoutOnModify() {
        return layoutOnModify;
    }

  /**
   * Builds the scroll pane on the first call only and returns the same one afterwards. It scrolls
   * 20 pixels per unit step in both directions and has no borders around the dashboard component.
   */
  public JComponent getView() {
    if (scroller == null) {
      scroller = new JScrollPane();
      scroller.getVerticalScrollBar().setUnitIncrement(20);
      scroller.getHorizontalScrollBar().setUnitIncrement(20);
      scroller.setWheelScrollingEnabled(true);
      scroller.setBorder(BorderFactory.createEmptyBorder());
      scroller.setViewportBorder(BorderFactory.createEmptyBorder());
      scroller.setViewportView(getComponent());
    }
    return scroller;
  }
  
/**
 * For a known id, returns the widget's current size as alternating name and value entries. For
 * example, a 200 by 100 widget gives ["width", "200", "height", "100"]. For an unknown id, the
 * size of every registered widget is logged instead and null is returned. Sizes are read on the
 * event dispatch thread.
 */
public List<String> getWidgetDimension(final String id) throws Exception {
    ArrayList<String> ret;
    final Widget widget = widgetOnEdt(id); 
    if (widget != null) { 
        final SyncInfoRequest<ArrayList<String>> result = new SyncInfoRequest<ArrayList<String>>();
        Runnable r = new Runnable() {
          public void run() {
                ArrayList<String> dimensionSpec = new ArrayList<String>(4);
                dimensionSpec.add("width");
                dimensionSpec.add(Integer.toString(widget.getComponent().getWidth()));
                dimensionSpec.add("height");
                dimensionSpec.add(Integer.toString(widget.getComponent().getHeight()));
                // Logs the size in the form of dashboard_set_property commands that set
                // preferredWidth and preferredHeight.
                SystemConsole.logFine("dashboard_set_property $dash_path " + id + " preferredWidth "+Integer.toString(widget.getComponent().getWidth()));
                SystemConsole.logFine("dashboard_set_property $dash_path " + id + " preferredHeight "+Integer.toString(widget.getComponent().getHeight()));
                result.processInfo(dimensionSpec, null);
          }
        };
        if (SwingUtilities.isEventDispatchThread()) {
          r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
        ret = result.getInfo();
    }
    else {
        final SyncInfoRequest<ArrayList<String>> result = new SyncInfoRequest<ArrayList<String>>();
        Runnable r = new Runnable() {
          public void run() {
                // Stays null, so an unknown id always gives null after the logging loop.
                ArrayList<String> dimensionSpec = null;
                for (String wid: widgetsById.keySet()) {
                    Widget widgetIter = widgetsById.get(wid);
                    SystemConsole.logFine("dashboard_set_property $dash_path " + wid + " preferredWidth "+Integer.toString(widgetIter.getComponent().getWidth()));
                    SystemConsole.logFine("dashboard_set_property $dash_path " + wid + " preferredHeight "+Integer.toString(widgetIter.getComponent().getHeight()));
                }    
                result.processInfo(dimensionSpec, null);
          }
        };
        if (SwingUtilities.isEventDispatchThread()) {
          r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
        ret = result.getInfo();
    }
    return ret;    
  }
}
