package com.torrazo.systemconsole.internal.translite;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugChannel;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.services.MasterChannelHelper;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;

import java.math.BigInteger;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Creates Transacto Lite master channels for a node.
 */
public class TransLiteMasterChannelFactory implements IMasterChannelFactory {

    /** The type name of a packet channel generating Transacto debugging characteristics. */
    public static final String TRANSACTO_LITE_DEBUGTYPE = "altera_trace_transacto_lite.h2t";

    /**
     * The type name of a master BFM node providing a master interface that debugs using
     * Transacto.
     */
    public static final String TRANSACTO_LITE_MASTERTYPE = "altera_trace_transacto_lite.master";

    /** Width of the 32-bit word address of the Transacto Lite master. */
    static final int ADDRESS_WIDTH_V0 = 12;

    /** Add a "master" child node with a master channel factory and debug marker. */
    public static void bind(ISystemNode romNode) {
        // The child gets a factory on channel offset 0 with the version-0 address width, plus a
        // marker of the master type.
        final ISystemNode masterNode = new SystemNode("master");
        masterNode.putInterface(IMasterChannelFactory.class, 
                        new TransLiteMasterChannelFactory(romNode, 0, ADDRESS_WIDTH_V0));
        final IDebugMarker marker = DebugMarker.create(
                        TRANSACTO_LITE_MASTERTYPE, null, null);
        masterNode.putInterface(IDebugMarker.class, marker);
        // The child is attached before the service links are made. A link failure is only printed,
        // and the child stays attached.
        romNode.addChild(masterNode);
        try {
            ServiceManager.addServiceInstanceLink(masterNode, IMasterChannelFactory.class);
            ServiceManager.addServiceInstanceLink(masterNode, IDebugMarker.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The node from which to lookup the HAL service connecting to the host. */
    private final ISystemNode node;

    /** My channel number on the host side debugging service. */
    private final int channelOffset;

    /**
     * Exclusive byte limit derived from the word address width.
     */
    private final BigInteger addressLimit;

    private final MasterClaim claimAll;

    /** Debug factory from which we can create debug channels. */
    private IDebugChannelFactory debugChannelFactory = null;

    /**
     * Create a factory for the given channel. The debug channel factory is resolved
     * from the passed node on the first call to create().
     * 
     * @param node the node from which to access host services
     * @param channelOffset the channel number on the host side debugging service
     */
    public TransLiteMasterChannelFactory(ISystemNode node, int channelOffset) {
        this(node, channelOffset, ADDRESS_WIDTH_V0);
    }

    private TransLiteMasterChannelFactory(ISystemNode node, int channelOffset, int addressWidth) {
        if (node == null) {
            throw new NullPointerException("No ISystemNode was passed into the constructor.");
        }
        this.node = node;
        this.channelOffset = channelOffset;
        // The shift count is 2 + addressWidth. With width 12 this gives 1 << 14 = 0x4000 bytes,
        // which is 4096 words of 4 bytes.
        this.addressLimit = BigInteger.valueOf(1L << +2L + addressWidth);
        // The default claim spans the whole addressable range of this master.
        claimAll = new MasterClaim(new Address32(0), addressLimit, MasterClaim.Mode.NORMAL);
        debugChannelFactory = null;
    }

    @Override
    public IMasterChannel create(List<MasterClaim> claims) throws Exception {

        // A null or empty list means the caller claims everything this master can reach.
        if (claims == null || claims.size() == 0) {
            // Use default global claim
            claims = Collections.singletonList(claimAll);
        }
        final MasterClaim[] claimArray = claims.toArray(new MasterClaim[claims.size()]);
        // Claims are checked against this master's own limit, not against the full 32-bit space.
        MasterChannelHelper.checkClaims(claimArray, addressLimit);

        if (debugChannelFactory == null) {
            // Resolved on the first create() only. A failure leaves the field null, so the next
            // call retries.
            debugChannelFactory = node.getInterface(IDebugChannelFactory.class);
            if (debugChannelFactory == null) {
                throw new IllegalStateException(
                                "Cannot resolve an IDebugChannelFactory from node " + node.getPath());
            }
        }

        final IDebugChannel debugChannel =
                debugChannelFactory.create(Collections.singletonList(new IPacketChannelFactory.PacketClaim(
                                this.channelOffset, claims)));
        final TransLiteMasterChannel transactoMasterChannel =
                new TransLiteMasterChannel(this, claimArray, debugChannel, channelOffset);
        return transactoMasterChannel;
    }

    @Override
    public IAddress createAddress(long addr) {
        return new Address32(addr);
    }

    @Override
    public EndianFlavour getEndianFlavour() {
        return EndianFlavour.LITTLE_ENDIAN;
    }

    @Override
    public Set<IMemoryService.TransferSize> getSupportedTransferSizes() {
        // Only word transfers are offered. The channel rejects any other size.
        return EnumSet.of(IMemoryService.TransferSize.TRANSFER_32);
    }

    @Override
    public Class<IMasterChannel> getFlavour() {
        return IMasterChannel.class;
    }

}
