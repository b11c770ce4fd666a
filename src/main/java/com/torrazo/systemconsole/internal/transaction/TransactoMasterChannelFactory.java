package com.torrazo.systemconsole.internal.transaction;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugChannel;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.core.services.MasterChannelHelper;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;

import java.math.BigInteger;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Create channels for Transacto Master. 
 */
public class TransactoMasterChannelFactory implements IMasterChannelFactory {

    /** Default claim to apply to the driven interface. */
    private static final MasterClaim claimAll;

    static {
        // Default claim covering the whole 32-bit space: base 0, length 0x100000000 bytes (4 GiB).
        // It is used when create() gets no claims.
        claimAll = new MasterClaim(new Address32(0), BigInteger.valueOf(0x100000000L), MasterClaim.Mode.NORMAL);
    }
    
    /** The node from which to lookup the HAL service connecting to the host. */
    private final ISystemNode node;

    /** My channel number on the host side debugging service. */
    private final int channelNumber;

    /** Debug factory from which we can create debug channels. */
    private IDebugChannelFactory debugChannelFactory = null;
    
    /** Whether Transacto should be asked to restart itself on the target,
     * as given by the system console arguments. */
    private boolean autoRestart;

    
    /** Create a factory for the given channel number. The debug channel
     * factory is resolved from the passed node on the first call to create().
     * @param node the node from which to access host services
     * @param channelNumber the channel number on the host side debugging service
     */
    public TransactoMasterChannelFactory(ISystemNode node, int channelNumber ) {
        // Only stored here. A null node is reported by the first create() call, not by this
        // constructor.
        this.node = node;
        this.channelNumber = channelNumber;
    }


    @Override
    public IMasterChannel create(List<MasterClaim> claims) throws Exception {

        // A null or empty list means the caller claims everything.
        if (claims == null || claims.size() == 0) {
            // Use default global claim
            claims = Collections.singletonList(claimAll);
        }
        // The array copy goes to the channel. The list itself is passed on to the packet claim.
        final MasterClaim[] claimArray = claims.toArray(new MasterClaim[claims.size()]);
        // Rejects claims that fall outside the 32-bit space before any host service is touched.
        MasterChannelHelper.checkClaims(claimArray, BigInteger.valueOf(0x100000000L));

        // First time only, try to resolve the debug factory
        if(debugChannelFactory == null){
            // The node is checked here because this is the first place it is dereferenced.
            if(node == null){
                throw new NullPointerException("No ISystemNode was passed into the constructor.");
            }
            // Looked up with Route.THIS only. The arguments below are looked up along the full
            // route.
            debugChannelFactory = node.getInterface(IDebugChannelFactory.class, IInterfaceContext.Route.THIS);
            if(debugChannelFactory == null){
                // The factory field stays null, so the next create() retries the lookup.
                throw new IllegalStateException("Cannot resolve for an IDebugChannelFactory from node " + node.getPath());
            }
    
            // The restart flag is read only once, on the same first call that resolves the
            // factory. Later changes to the arguments are not seen. If no arguments are found,
            // autoRestart stays false.
            String[] rawArgs = node.getInterface(String[].class, IInterfaceContext.Route.FULL);
            if(rawArgs!=null){
                SystemConsoleArguments args = new SystemConsoleArguments(rawArgs);
                if(args!=null){
                    autoRestart = args.isRestartTransacto();
                }
            }
        }
        
        // Each channel opens its own debug channel on the same channel number.
        final IDebugChannel debugChannel = openDebugChannel(claims);
        final TransactoMasterChannel transactoMasterChannel =
            new TransactoMasterChannel (this, claimArray, debugChannel, channelNumber, autoRestart);
        return transactoMasterChannel;
    }

    /**
     * Open a debug channel.
     * @param claims
     * @return the debug channel to use
     * @throws Exception
     */
    IDebugChannel openDebugChannel(List<MasterClaim> claims) throws Exception {
        // A single packet claim binds this channel number to the caller's memory claims.
        final IDebugChannel debugChannel =
            debugChannelFactory.create(Collections
                    .singletonList(new IPacketChannelFactory.PacketClaim(channelNumber, claims)));
        return debugChannel;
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
        // Byte, half-word and word transfers are offered. Compare the Lite factory, which offers
        // words only.
        return EnumSet.of(IMemoryService.TransferSize.TRANSFER_8, IMemoryService.TransferSize.TRANSFER_16,
                IMemoryService.TransferSize.TRANSFER_32);
    }

    @Override
    public Class<IMasterChannel> getFlavour() {
        return IMasterChannel.class;
    }

}
