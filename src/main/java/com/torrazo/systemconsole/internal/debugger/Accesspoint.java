package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.debugger.IAccesspoint;
import com.torrazo.systemconsole.debugger.IThread;
import com.torrazo.systemconsole.internal.core.SystemObject;

import java.util.List;

/**
 * Abstract implementation of IAccessPoint, the base class for Breakpoint and
 * other access points
 * 
 */
abstract class Accesspoint extends SystemObject implements IAccesspoint
{
    /**
     * Address of this access point
     */
    private IAddress address = null;

    /**
     * Hardware access point
     */
    private boolean hardware = false;

    /**
     * Temporary access point
     */
    private boolean temporary = false;

    /**
     * Set of threads to which this access point applies
     */
    private List<IThread> threads = null;

    /**
     * Enabled state
     */
    protected boolean enabled = false;

    /**
     * Current address to which this access point is bound
     */
    protected IAddress binding = null;

    /**
     * Construct a new AccessPoint
     * 
     * @param node
     *            System node representing data model tracked by this access
     *            point
     */
    protected Accesspoint(ISystemNode node)
    {
        super(node);
    }

    /**
     * Unbind the access point
     */
    protected abstract void unbind();

    public IAddress getAddress()
    {
        return address;
    }

    public List<IThread> getThreads()
    {
        return threads;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isHardware()
    {
        return hardware;
    }

    public boolean isTemporary()
    {
        return temporary;
    }

    public void setAddress(IAddress addr)
    {
        if(binding != null)
        {
            unbind();
        }
        address = addr;
    }

    public void setHardware(boolean b)
    {
        // While bound, the access point is live at binding; dropping it first keeps it from
        // staying installed under the old hardware setting.
        if(binding != null)
        {
            unbind();
        }
        hardware = b;
    }

    public void setTemporary(boolean t)
    {
        // Same rule as setHardware: a bound access point is released before the temporary flag
        // changes.
        if(binding != null)
        {
            unbind();
        }
        temporary = t;
    }

    public void setThreads(List<IThread> threads)
    {
        // The list is stored as given, not copied, and null is kept as null.
        this.threads = threads;
    }
}
