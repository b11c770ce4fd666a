package com.torrazo.ui.introspection.internal;

import java.util.Timer;
import java.util.TimerTask;

import org.jdesktop.beansbinding.Property;
import org.jdesktop.beansbinding.PropertyHelper;
import org.jdesktop.beansbinding.PropertyStateEvent;
import org.jdesktop.beansbinding.PropertyStateListener;

/**
 * Wraps another property aspect and polls the property on regular intervals
 * causing registered listeners to trigger change events.
 * <p>
 * @see {@link PropertyDescriptorProperty}
 * <p> 
 * Implements a property polling strategy that supports enabling the periodic
 * update of a property value.  The value may be polled alternativly because it
 * is costly to read or it may change outside of the automatic change events 
 * generated when a programmer invokes the property setter.
 * <p>
 * It is assumed the property will be expressed in terms of a property expression of a java bean
 * or annotated pojo.
 * <p>
 * A polled property should have the {@link com.torrazo.ui.introspection.Polled} annotation.
 * <p>
 * The design intentionally does not change the polling state when the proerty is 
 * being listened to or not.
 * <p>
 * This class has limitations.  This class doesn't remove the 
 * trigger listener when the property is garbage collected.
 */
public class PolledProperty extends PropertyHelper<Object,Object> {

    /**
     * Listens to the trigger for changes and attempts to start/ stop the timer
     * based on the new values.
     */
    class TriggerListener implements PropertyStateListener {
        /**
         * Re-reads the trigger on each value change: true starts the timer, false stops it. A null
         * trigger value fails on unboxing.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void propertyStateChanged(PropertyStateEvent pse) {
            if (pse.getValueChanged()) {
                boolean poll = triggerProperty.getValue(triggerBean);
                if (poll) {
                    startPolling();
                } else {
                    stopPolling();
                }
            }

        }
    }
    /**
     * Null whenever polling is stopped.
     */
    private Timer timer;
    private long interval;
    @SuppressWarnings("unchecked")
    private Object source;
    private Property p;
    /**
     * Last value seen through getValue, setValue or a poll. Change detection compares against it.
     */
    private Object value;
    @SuppressWarnings("unchecked")
    private Object triggerBean;
    private Property<Object, Boolean> triggerProperty;

    /**
     * Create a property that calls getValue on the passed property based on an interval set by
     * a periodic timer. A second property on the same bean controls wether or not the timmer is active.
     * 
     * @param sourceBean what to call getValue on
     * @param p the property expression that will act on the passed bean
     * @param trigger bean that controls when the timer is active or not
     * @param triggerProp a property expression applied to the <code>trigger</code> bean
     * @param interval the polling interval
     */
    @SuppressWarnings("unchecked")
    PolledProperty(Object sourceBean, Property p,
            Object trigger, Property<Object, Boolean> triggerProp,
            long interval) {
        this.p = p;
        this.interval = interval;
        this.source = sourceBean;

        this.triggerBean = trigger;
        this.triggerProperty = triggerProp;
        // Without both a trigger bean and a trigger property, polling starts only through explicit
        // startPolling calls.
        if (triggerBean != null && triggerProperty != null) {
            triggerProperty.addPropertyStateListener(triggerBean, new TriggerListener());
        }
    }

    /**
     * Start polling the property
     */
    public void startPolling() {
        stopPolling();
        timer = new Timer();
        // First poll runs immediately, then every interval milliseconds. interval must be positive
        // for Timer. Polls run on the Timer thread, not the Swing event thread.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                pollValue();

            }
        }, 0, interval);

    }

    /**
     * Stop polling the property.  This implementation intentionally does not
     * cause any property changes to be fired.
     */
    public void stopPolling() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * Get the value and if it is has changd fire the appropiate events.
     */
    @SuppressWarnings("unchecked")
    void pollValue() {
        Object o;
        Object prev;
        synchronized (this) {
            o = p.getValue(source);
            // equals decides when the new value is non-null. A null new value counts as changed only
            // if the previous value was non-null. Example: "a" then an equal "a" fires nothing; "a"
            // then null fires.
            boolean changed = o != value;
            changed = o != null ? !o.equals(value) : changed;
            if (!changed) {
                return;
            }
            prev = value;
            value = o;
        }
        // Reports a value change with readability unchanged, and writability taken from the
        // wrapped property.
        PropertyStateEvent pse = new PropertyStateEvent(this, source, true, prev, o,false, isWriteable(source));
        firePropertyStateChange(pse);
    }

    /**
     * Get value is called on the property this object is wrapping.
     */
    @Override
    public synchronized Object getValue(Object s) {
        // Refreshing the cache here means a value the caller has already read is not reported
        // again by the next poll.
        value = p.getValue(s);
        return value;
    }
    
    
    /**
     * The write type is also from the wrapped property
     */
    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends Object> getWriteType(Object arg0) {
       return p.getWriteType(arg0);
    }

    /**
     * Whether or not the property can be read is decided by the wrapped expression
     */
    @Override
    public boolean isReadable(Object s) {
        return p.isReadable(s);
    }

    /**
     * Weather or not the property can be written is decided by the wrapped expression
     */
    @Override
    public boolean isWriteable(Object s) {
        return p.isWriteable(s);
    }

    /**
     * Set the value of the property on the wrapped expression
     */
    @SuppressWarnings("unchecked")
    @Override
    public synchronized void setValue(Object source, Object value) {
        // The cache is updated so the next poll does not report this write as a change.
        this.value = value;
        p.setValue(source, value);
    }
    
    /**
     * Ouput the property expression as a string
     */
    @Override
    public String toString() {
        return p.toString();
    }
}
