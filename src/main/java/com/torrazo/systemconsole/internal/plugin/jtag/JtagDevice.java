package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ident.IIdentChannelFactory;
import com.torrazo.systemconsole.core.ident.IdentMatcher;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.ILoopbackChannelFactory;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.utilities.BaseDeviceConnection;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device on a cable's chain; its children are the nodes behind its SLD hub. It is the device's
 * JTAG connection, takes part in connection identification and can be programmed.
 */
public abstract class JtagDevice extends SystemNode implements IJtagDevice, JtagIdentChannelFactory.IJtagIdentProvider
{
	private final List<FreezeListener> freezeListeners = new CopyOnWriteArrayList<FreezeListener>();
	private volatile boolean frozen;
	private final BaseDeviceConnection connection;
	private final IIdentChannelFactory identFactory = new JtagIdentChannelFactory(this);
	private int usercode = -1;

	protected JtagDevice()
	{
		this(null, null, null);
	}

	/**
	 * @param name node name
	 * @param uniqueName name of the device that also tells it apart from those on other cables
	 */
	protected JtagDevice(JtagCable cable, String name, String uniqueName)
	{
		super(name);
		connection = new BaseDeviceConnection(this, uniqueName, IDeviceConnection.Type.JTAG);
		putInterface(JtagDevice.class, this);
		putInterface(IJtagDevice.class, this);
		putInterface(IDeviceConnection.class, connection);
		putInterface(IIdentChannelFactory.class, identFactory);
		putInterface(ILoopbackChannelFactory.class, new JtagLoopbackChannelFactory(this));
		new SofProgrammer(this);
	}

	/** The nodes behind the device's hub. */
	protected abstract List<NodeInfo> queryNodes() throws Exception;

	/** Takes over the IDs of the same device found by a later scan. */
	protected void mergeFrom(JtagDevice replacement)
	{
	}

	protected void updateIds(int deviceId, int usercode, BigInteger identRom)
	{
		this.usercode = usercode;
		connection.setDeviceID(deviceId);
		connection.setJtagUsercode(usercode);
		connection.setIdentRom(identRom);
	}

	protected void setTapIndex(NodeInfo info, int tapIndex)
	{
		info.setTap_index(tapIndex);
	}

	/** Runs in the system event thread once the device is in the tree. */
	void attached()
	{
		linkServices(this, IJtagChannelFactory.class, ILoopbackChannelFactory.class, IDebugMarker.class);
		connection.enable(true);
		refresh();
	}

	/** Rereads the nodes (replacing them if they changed) and identifies the connection again. */
	void refresh()
	{
		List<NodeInfo> nodes;
		try
		{
			nodes = queryNodes();
		}
		catch (Exception e)
		{
			nodes = new ArrayList<NodeInfo>();
			for (ISystemNode child : getChildren())
				if (child instanceof NodeInfo)
					nodes.add((NodeInfo) child);
		}
		List<ISystemNode> old = new ArrayList<ISystemNode>();
		List<Long> oldIds = new ArrayList<Long>(), newIds = new ArrayList<Long>();
		for (ISystemNode child : getChildren())
		{
			if (child instanceof NodeInfo)
			{
				old.add(child);
				oldIds.add(((NodeInfo) child).getEncodedForm());
			}
		}
		for (NodeInfo node : nodes)
			newIds.add(node.getEncodedForm());
		if (!oldIds.equals(newIds))
		{
			if (!old.isEmpty())
				removeChildren(old);
			for (NodeInfo node : nodes)
			{
				addChild(node);
				linkServices(node, IJtagChannelFactory.class, IDebugMarker.class);
			}
		}
		ISystemConsole sys = getInterface(ISystemConsole.class);
		if (sys != null)
			IdentMatcher.getIdentMatcher(sys).identifyConnection(identFactory);
	}

	/** Links those of the services that the node itself offers. */
	private static void linkServices(ISystemNode node, Class<?>... services)
	{
		ISystemFilesystem fs = node.getInterface(ISystemFilesystem.class);
		for (Class<?> service : services)
			if (node.getInterface(service, IInterfaceContext.Route.THIS) != null)
				ServiceManager.addServiceInstanceLink(fs, node, service);
	}

	@Override
	public ISystemNode getNode()
	{
		return this;
	}

	@Override
	public String getCableName()
	{
		JtagCable cable = getInterface(JtagCable.class);
		return cable != null ? cable.getCableName() : null;
	}

	@Override
	public int getTapPosition()
	{
		ISystemNode parent = getParent();
		return parent != null ? parent.getChildren().indexOf(this) : 0;
	}

	@Override
	public String getDeviceName()
	{
		return getName();
	}

	/** The IR length of the devices driven here, unless the device reports its own. */
	@Override
	public int getIrLength()
	{
		return 10;
	}

	@Override
	public boolean isHubPossible()
	{
		return true;
	}

	@Override
	public boolean isOkToPublish()
	{
		return false;
	}

	public int getUsercode()
	{
		return usercode;
	}

	@Override
	public boolean isFrozen()
	{
		return frozen;
	}

	@Override
	public void addFreezeListener(FreezeListener l)
	{
		freezeListeners.add(l);
	}

	@Override
	public void removeFreezeListener(FreezeListener l)
	{
		freezeListeners.remove(l);
	}

	/** Stops all use of the device, for example while it is programmed. */
	public void freeze()
	{
		frozen = true;
		doFreeze();
		for (FreezeListener l : freezeListeners)
			l.setFrozen(true);
	}

	public void thaw()
	{
		frozen = false;
		for (FreezeListener l : freezeListeners)
			l.setFrozen(false);
	}

	/** Closes what uses the device when it is frozen. */
	protected void doFreeze()
	{
	}

	@Override
	public IJtagChannel openIdentChannel() throws ChannelException, InterruptedException
	{
		throw new ChannelException("Ident not available on " + getName());
	}

	@Override
	public void setDeviceIdent(int ident)
	{
		connection.setDeviceInstance(ident);
	}

	@Override
	public BigInteger getDesignHash()
	{
		return connection.getDesignHash();
	}
}
