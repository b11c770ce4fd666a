/*
 * Represents a JTAG cable reported by the native JTAG client and exposes the native server and
 * cable calls as static methods, each wrapped in a lock on the JTAG class. getCables turns the
 * native array into a cable list, dropping duplicates and temporary cables and noting timeouts.
 * queryDevices lists the cable's devices under the per-server JTAG lock and derives the board ID
 * from the MAX ROM, which JtagCableBadger shows as a badge. startIdentify drives the cable's
 * Identify parameter from a background thread.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.core.ICableIdentify;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeBadge;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagConnectionProvider;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagDevice;
import com.torrazo.utilities.AltLibraryLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

public class AJICable extends JtagCable implements ICableIdentify
{
	/**
	 * These libraries are loaded by loadLibraries from the static initializer, which other classes
	 * reach through loadNativeLibraries.
	 */
	static final String[] NATIVE_LIBRARIES = {"jtag_client", "jtag_atlantic", "pgm_gdb", "sld_jtagjni"};
	/**
	 * Holds the thread currently running an Identify sequence, so a newer request can interrupt
	 * it.
	 */
	private static AtomicReference<Thread> identifyThread = new AtomicReference<Thread>();
	private static boolean allowDuplicateCables = false;

	private static void loadLibraries()
	{
		AltLibraryLoader ll = new AltLibraryLoader()
		{
			@Override
			protected void load(String absolutePath)
			{
				System.load(absolutePath);
			}
		};
		ll.loadLibraries(NATIVE_LIBRARIES);
	}

	/**
	 * Runs once at class initialization. The libraries must be loaded before the native initIds0
	 * can be called.
	 */
	static
	{
		loadLibraries();
		initIds0();
	}

	private static native void initIds0();

	/**
	 * Has no body. The first call triggers the static initializer, which loads the libraries.
	 */
	public static void loadNativeLibraries()
	{
		//Libraries already loaded in static section;
	}

	/**
	 * Feature bit checked in the constructor to decide whether the cable registers ICableIdentify.
	 */
	final static int IDENTIFY = 0x08000;

	/**
	* Sets whether getCables should report duplicate cables.
	*
	* Only meant to be used by tests.
	*
	* @param allowDuplicates Whether duplicate cables should be reported by getCables
	*/
	public static void setAllowDuplicateCablesForTest(boolean allowDuplicates)
	{
		allowDuplicateCables = allowDuplicates;
	}

	static boolean allowDuplicateCablesForTest()
	{
		return allowDuplicateCables;
	}

	/** Select a test JTAG server.
	 *
	 * @param basePort The port to look for simulated JTAG server connections
	 * @param doppelganger Whether the JTAG server should simulate a cable
	 * @param simulatedPorts Port numbers for JTAG servers that should be simulated
	 */
	static void selectTestJtagServer(int basePort, boolean doppelganger, int[] simulatedPorts)
	{
		synchronized (JTAG.class)
		{
			selectTestJtagServer1(basePort, doppelganger, simulatedPorts);
		}
	}

	private static native void selectTestJtagServer1(int listeningPort, boolean doppelganger, int[] jtagServersToSimulate);

	public static boolean checkPasswordMD5(byte[] abChallenge, byte[] abResponse)
	{
		// Both arrays must be exactly 16 bytes. Any other shape, or a JtagException from the
		// native check, yields false instead of an error.
		if (abChallenge == null || abResponse == null || abChallenge.length != 16 || abResponse.length != 16)
			return false;

		try
		{
			synchronized (JTAG.class)
			{
				return checkPassword0(240, abChallenge, abResponse);
			}
		}
		catch (JtagException _e)
		{
		}

		return false;
	}

	private static native boolean checkPassword0(int iAuthMode, byte[] abChallenge, byte[] abResponse) throws JtagException;

	static void addServer(String sServerName, String sPassword, boolean bTemporary) throws JtagException
	{
		if (sServerName == null || sPassword == null)
			throw new NullPointerException();

		synchronized (JTAG.class)
		{
			addServer0(sServerName, sPassword, bTemporary);
		}
	}

	private static native void addServer0(String sServerName, String sPassword, boolean bTemporary) throws JtagException;

	static void removeServer(String sServerName) throws JtagException
	{
		if (sServerName == null)
			throw new NullPointerException();

		synchronized (JTAG.class)
		{
			removeServer0(sServerName);
		}
	}

	private static native void removeServer0(String sServerName) throws JtagException;

	/**
	 * @return the non-temporary servers
	 */
	public static String[] getServers()
	{
		return getServers(false);
	}

	public static String[] getServers(boolean getTempServers)
	{
		synchronized (JTAG.class)
		{
			return getServers1(getTempServers);
		}
	}

	private static native String[] getServers1(boolean bTempServers);

    public static JtagConnectionProvider.JtagCableList getCables(int timeoutMillis) throws Exception {
        return getCables(timeoutMillis, false);
    }
	public static JtagConnectionProvider.JtagCableList getCables(int timeoutMillis, boolean getTempCables) throws Exception
	{
		AJICable[] cables;
		synchronized (JTAG.class)
		{
			cables = getCables1(timeoutMillis);
		}
		// A null array from native code counts as no cables, giving an empty list with no timeout.
		if (cables == null)
			cables = new AJICable[0];
		boolean timeout = false;
		List<JtagCable> result = new ArrayList<JtagCable>(cables.length);
		// Example: native entries {A, null, B with bit 0x4000, temporary C} give [A] with timeout
		// true, unless duplicates are allowed for tests or temporary cables were requested.
		for (AJICable cable : cables)
		{
			// A null entry marks a cable whose query timed out
			if (cable == null)
				timeout = true;
			else if ( (cable.features & 0x4000) != 0 && allowDuplicateCables == false)
				; // Don't add this cable, it's a duplicate
			else if (cable.temp && !getTempCables)
				; // Filter it out, it's a temp cable
			else
				result.add(cable);
		}
		return new JtagConnectionProvider.JtagCableList(result, timeout);
	}

    private static native AJICable[] getCables1(int timeoutMillis) throws JtagException;

	public static AJICable getCable(String sCableName) throws Exception
	{
		synchronized (JTAG.class)
		{
			return getCable0(sCableName);
		}
	}

	private static native AJICable getCable0(String sCableName) throws JtagException;

	public static void setCableParameter(String sCableName, String sParameterName, int iValue) throws Exception
	{
		synchronized (JTAG.class)
		{
			setCableParam0(sCableName, sParameterName, iValue);
		}
	}
	private static native void setCableParam0(String sCableName, String sParameterName, int iValue) throws JtagException;

	@Deprecated
	AJICable(String sName, boolean bTemporary)
	{
		this(sName, bTemporary, 0);
	}

    private final int features;
	private final boolean temp;
	private final String serverName;
	private String serial;
	private byte[] maxRom;
	private int boardId;

	AJICable(String sName, boolean bTemporary, int features)
	{
		super(sName != null ? sName : "");
		this.temp = bTemporary;
		this.features = features;
		// A null name is stored as the empty string, which decodeServerName maps to localhost.
		this.serverName = decodeServerName(sName != null ? sName : "");
		if ((features & IDENTIFY) != 0)
            putInterface(ICableIdentify.class, this);
        
		SystemNodeBadger.addBadgeFactory(this, new JtagCableBadger());
	}

    /**
     * Takes the text between the first " on " and " [", trimmed. If " on " is missing or at index
     * 0, it returns localhost. If " [" is missing or comes before " on ", the cut runs to the end.
     * Example: "Cable on host1 [1-2]" gives "host1".
     */
    private static String decodeServerName(final String sName)
	{
		int onIndex = sName.indexOf(" on ");
		if (onIndex <= 0)
			return "localhost";
		int openIndex = sName.indexOf(" [");
		if (openIndex < onIndex)
			openIndex = sName.length();
		
		final String serverName = sName.substring(onIndex + " on ".length(), openIndex).trim();
		
		return serverName;
	}

	@Override
	protected List<JtagDevice> queryDevices() throws Exception
	{
		// The device query holds the per-server lock, waiting up to 5000 ms for it, so it does not
		// overlap other holders of that server's lock.
		JtagDevice[] devices = AJIChannel.callWithLockHeld(this.serverName, 5000, new Callable<JtagDevice[]>()
		{
			@Override
			public JtagDevice[] call() throws Exception
			{
				try
				{
					return getDevices0(getCableName());
				}
				catch (JtagException e)
				{
					// A bad JTAG chain is reported as an empty device list
					if (e.getCode() == JtagException.AjiError.BAD_JTAG_CHAIN)
					{
						return new JtagDevice[0];
					}
					throw e;
				}
			}
		});
		// The board ID is a little-endian int at offset 0x28 of the MAX ROM
		if (this.maxRom != null && this.maxRom.length >= 0x40)
		{
			ByteBuffer rom = ByteBuffer.wrap(this.maxRom);
			rom.order(ByteOrder.LITTLE_ENDIAN);
			this.boardId = rom.getInt(0x28);
		}
		else
		{
			this.boardId = 0;
		}
		// A null array from native code is passed on as null, not as an empty list.
		return ( devices == null ? null : Arrays.asList(devices) );
	}

	native JtagDevice[] getDevices0(String cableName) throws JtagException;

	public boolean isTemporary()
	{
		return this.temp;
	}

	public String getServerName()
	{
		return this.serverName;
	}

	public String getSerial()
	{
		return this.serial;
	}

	@Override
	public int getBoardId()
	{
		return this.boardId;
	}

	@Override
	public void startIdentify()
	{
		Thread t = new Thread("Identify " + getCableName())
		{
			public void run()
			{
				// Registering first interrupts any older identify thread. That thread's sleep ends
				// early, and its finally turns Identify off.
				Thread prev = identifyThread.getAndSet(this);
				if (prev != null)
					prev.interrupt();
				try
				{
					try
					{
						setCableParameter(getCableName(), "Identify", 1);
						// Identify stays on for 5000 ms. The reset to 0 is attempted even when
						// setting 1 failed or the sleep was interrupted.
						Thread.sleep(5000);
					}
					finally
					{
						setCableParameter(getCableName(), "Identify", 0);
					}
				}
				catch (Exception e)
				{
					System.err.println(e.getMessage());
				}
				finally
				{
					// Clears the slot only if no newer identify thread has replaced this one.
					identifyThread.compareAndSet(this, null);
				}
			}
		};
		t.start();
	}

	/**
	 * Equality compares only the name, server name and temporary flag, so features, serial and
	 * board ID do not affect it.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AJICable other = (AJICable) obj;
		if (getName() == null)
		{
			if (other.getName() != null)
				return false;
		}
		else if (!getName().equals(other.getName()))
			return false;
		if (serverName == null)
		{
			if (other.serverName != null)
				return false;
		}
		else if (!serverName.equals(other.serverName))
			return false;
		if (temp != other.temp)
			return false;
		return true;
	}

    /**
     * Yields at most one INFO badge, and only while the board ID set by queryDevices is non-zero.
     */
    class JtagCableBadger implements SystemNodeBadger.IBadgeFactory
    {
        @Override
        public List<SystemNodeBadger.ISystemNodeBadge> getBadges(ISystemNode _node)
        {
            List<SystemNodeBadger.ISystemNodeBadge> badges = new ArrayList<SystemNodeBadger.ISystemNodeBadge>(1);
            if (boardId != 0)
            {
                badges.add(new SystemNodeBadge(Level.INFO, String.format("Board ID 110:%d", boardId)));
            }

            return badges;
        }
    }
}
