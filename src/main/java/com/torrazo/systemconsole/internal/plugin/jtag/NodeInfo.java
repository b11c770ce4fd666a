/*
 * Represents one node found behind a device's hub, holding its 32-bit SLD ID with the instance in
 * bits 0-7, manufacturer in 8-18, node in 19-26 and version from bit 27 up. The getters unpack
 * these fields on demand. create ties a node to a device's tap position; addDefaultInterfaces
 * attaches an SLD service and, for three manufacturer and node ID pairs, extra services. With no
 * name set, the node is named by its decoded fields.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IByteStreamService;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.ISLDService;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.plugin.jtag.oci.Nios2Processor;
import com.torrazo.systemconsole.internal.plugin.jtag.phy.JTAGDebugService;
import com.torrazo.systemconsole.internal.plugin.jtag.phy.JTAGPhy;
import com.torrazo.systemconsole.internal.plugin.jtag.sld.SLDService;
import com.torrazo.systemconsole.internal.transaction.TransactoMemoryService;
import com.torrazo.systemconsole.internal.utilities.LegacyByteStreamService;
import com.torrazo.systemconsole.jtag.INodeInfo;

import java.util.logging.Logger;

/**
 * A node found on a scan chain.   
 * These are found via the SLD nodes.
 *
 */
public class NodeInfo extends SystemNode implements INodeInfo {

	/**
	 * These pairs are the IDs that addDefaultInterfaces checks.
	 */
	static final int OCI_MFG = 0x46;
	static final int OCI_ID = 0x22;
	static final int UART_MFG = 0x6e;
	static final int UART_ID = 0x80;

	private int sld_id;
	private int tap_index;

	void setTap_index(int tap_index) {
		this.tap_index = tap_index;
	}

	NodeInfo() {
		super(null);
	}

	/**
	 * @param sld_id the encoded SLD node ID
	 */
	NodeInfo(int sld_id) {
		this();
		this.sld_id = sld_id;
	}

	NodeInfo(int instIdParam, int mfgIdParam, int nodeIdParam, int versionParam) {
		  super(null);
	      // Instance 1, manufacturer 0x6E, node 0x80 and version 1 give 0x0C006E01; a value wider
	      // than its field spills into the next one.
	      this.sld_id = instIdParam | (mfgIdParam << 8)
	          | (nodeIdParam << 19) | (versionParam << 27);
	}
	
	/**
	 * A node of the device's hub with the given encoded SLD ID, marked with its debug type.
	 */
	public static NodeInfo create(int sld_id, JtagDevice device) {
		NodeInfo node = new NodeInfo(sld_id);
		node.setTap_index(device.getTapPosition());
		node.putInterface(INodeInfo.class, node);
		node.putInterface(IDebugMarker.class, DebugMarker.createForSld(sld_id));
		return node;
	}

	@Override
	public String getName() {
		String nm = super.getName();
		if (nm == null) {
			nm = getDefaultName();
		}
		return nm;
	}
	
	void addDefaultInterfaces() {
		SLDService sld = new SLDService(this);
		putInterface(ISLDService.class, sld);
		putInterface(INodeInfo.class, this);
		// The last pair shares its manufacturer ID with the UART pair, so only the node ID tells
		// them apart. A node matching no pair keeps just the SLD service and INodeInfo.
		if (getNodeID() == OCI_ID && getManufacturerID() == OCI_MFG) {
			new Nios2Processor(this);
		} else if (getNodeID() == UART_ID && getManufacturerID() == UART_MFG) {
			putInterface(IByteStreamService.class, new LegacyByteStreamService(this));
			putInterface(IByteStreamChannelFactory.class, new JtagUartService(this, this));
		} else if (getNodeID() == 0x84 && getManufacturerID() == 0x6e) {
			addJtagPhyInterface(sld);
		}
	}

	void addJtagPhyInterface(ISLDService sld) {
		JTAGPhy phy = new JTAGPhy(this, this);
		JTAGDebugService jtagDebug =  new JTAGDebugService(this);
		putInterface(IByteStreamChannelFactory.class, phy);
		putInterface(IByteStreamService.class, new LegacyByteStreamService(this));
		putInterface(IJTAGDebug.class, jtagDebug);
		putInterface(JTAGPhy.class, phy);
		
		try {
			// probe the phy; a reply of 1 means it also offers memory access
			sld.open();
			byte[] data= new byte[1];
			try {
				sld.accessIR(3, 0);
				data= sld.accessDR(1, data, 0);
			} finally {
				sld.close();
			}

			if (data.length == 1 && data[0] == 1) {
				TransactoMemoryService transacto = new TransactoMemoryService(this);
				putInterface(IMemoryService.class, transacto);
			}
		} catch(Exception e) {
			Logger l = getInterface(Logger.class);
			l.severe(e.getMessage());
		}
	}
	 
	@Override
	public int getDeviceID() {
		// 1-based: tap 0 gives 1, the same numbering as the @ index in SofProgrammer's command.
		return tap_index + 1;
	}

	/**
	 * @return the manufacturer ID
	 */
	@Override
	public int getManufacturerID() {
		// Eleven bits from bit 8: 0x6E for 0x0C006E01.
		return (sld_id >> 8) & 0x7FF;
	}

	
	/**
	 * @return the nodeID
	 */
	@Override
	public int getNodeID() {
		// Eight bits from bit 19: 0x80 for 0x0C006E01.
		return (sld_id >> 19) & 0xFF;
	}


	/**
	 * @return the instance ID
	 */
	@Override
	public int getInstanceID() {
		return (sld_id) & 0xFF;
	}

	/**
	 * @return the version
	 */
	@Override
	public int getVersion() {
		// Everything from bit 27 up: 1 for 0x0C006E01.
		return (sld_id) >> 27;
	}

	/**
	 * @return the encoded version of this ID 
	 */
	@Override
	public long getEncodedForm() {
		long id= sld_id;
		// The mask drops sign extension, so an ID with bit 31 set comes back as a positive value
		// below 2^32.
		id&= 0xFFFFFFFFl;
		return id;
	}

	
	/**
	 * 0x0C006E01 gives "[MFG:110 ID:128 INST:1 VER:1]".
	 */
	String getDefaultName() {
		StringBuffer buff= new StringBuffer();
		buff.append("[");
		buff.append("MFG:" );
		buff.append(getManufacturerID());
		buff.append(" ID:" );
		buff.append(getNodeID());
		buff.append(" INST:" );
		buff.append(getInstanceID());
		buff.append(" VER:" );
		buff.append(getVersion());
		buff.append("]");

		
		return buff.toString();
	}
	
	
	@Override
	public String toString() {
		return getName();
	}
}
