/*
 * Creates Nios II processor channels that each claim the whole 32-bit address range from the
 * master channel factory and share this factory's OCI client and processor properties. The
 * properties are set after construction through setProperties and are read on demand by the
 * channels and by getByteOrder, so they must be set before either is used.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IClaim;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IProcessorChannel;
import com.torrazo.systemconsole.core.services.IProcessorChannelFactory;

import java.math.BigInteger;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

public class Nios2ProcessorChannelFactory implements IProcessorChannelFactory {

	private final IMasterChannelFactory mcf;
	private final OciClient oci;
	private Nios2Processor.ProcessorProperties props;

	/**
	 * Default claim used when create is given a null or empty claim list.
	 */
	private static final ProcessorClaim claimAll = new ProcessorClaim(ProcessorClaim.Mode.EXCLUSIVE);

	Nios2ProcessorChannelFactory(ISystemNode sldNode, IMasterChannelFactory mcf, OciClient oci){
		this.mcf = mcf;
		this.oci = oci;
	}

	void setProperties(Nios2Processor.ProcessorProperties props) { 
		this.props=props; 
	}

	Nios2Processor.ProcessorProperties getProperties() { 
		return this.props; 
	}

	@Override 
	public Class<IProcessorChannel> getFlavour() { 
		return IProcessorChannel.class; 
	}

	@Override 
	public String getArchitectureName() { 
		return "Nios2"; 
	}

	@Override
	public IProcessorChannel create(List<ProcessorClaim> claims) throws Exception {
		if ( (claims == null) || (claims.size() == 0) ) {
			claims = Collections.singletonList(claimAll);
		}

		// Only the first claim is used; any others in the list are ignored.
		IClaim procClaim = claims.get(0);
		// The length is 0xFFFFFFFF + 1 = 0x100000000, so the claim runs from address 0 across the
		// full 4 GiB of a 32-bit space; the long literal keeps the sum from overflowing an int.
		IMasterChannelFactory.MasterClaim masterClaim = new IMasterChannelFactory.MasterClaim( mcf.createAddress(0x00000000L), BigInteger.valueOf(0xFFFFFFFFL + 0x1), IMasterChannelFactory.MasterClaim.Mode.NORMAL, procClaim);
		List<IMasterChannelFactory.MasterClaim> masterClaims = Collections.singletonList(masterClaim);
		IMasterChannel mc = mcf.create(masterClaims);
		return new Nios2ProcessorChannel(this,this.oci,mc);
	}

	@Override
	public IMasterChannelFactory getMasterChannelForLoading() { 
		return mcf; 
	}

	@Override
	public ByteOrder getByteOrder() { 
		return props.endian.order(); 
	}

}
