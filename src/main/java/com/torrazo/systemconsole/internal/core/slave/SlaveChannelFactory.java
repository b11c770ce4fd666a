/*
 * Presents a slave address window as a channel factory built on one or more master factories, each
 * stored with a base offset and a span. create uses only the first master: it shifts the slave
 * claims by that master's base, checks them against its span, and wraps the resulting master
 * channel in a SlaveChannel. The supported transfer sizes are recomputed and cached on every add
 * or remove as the sizes common to all masters, while getSize reports the smallest span.
 */
package com.torrazo.systemconsole.internal.core.slave;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IMasterChannel;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory.EndianFlavour;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory.MasterClaim;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory.MasterClaim.Mode;
import com.torrazo.systemconsole.core.services.IMemoryService.TransferSize;
import com.torrazo.systemconsole.core.services.ISlaveChannel;
import com.torrazo.systemconsole.core.services.ISlaveChannelFactory;
import com.torrazo.systemconsole.internal.core.Address32;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class SlaveChannelFactory implements ISlaveChannelFactory, IMasterChannelFactory {
    /**
     * List order matters, because create always uses the entry at index 0.
     */
    private final List<MasterInfo> masters = new ArrayList<MasterInfo>();
    private Set<TransferSize> supportedTransferSizes;

    public SlaveChannelFactory(IMasterChannelFactory master, BigInteger base, BigInteger span) {
        masters.add(new MasterInfo(master, base, span));
        supportedTransferSizes = calcSupportedTransferSizes();
    }

    public void addMaster(IMasterChannelFactory master, BigInteger base, BigInteger span) {
        masters.add(new MasterInfo(master, base, span));
        supportedTransferSizes = calcSupportedTransferSizes();
    }

    public void removeMaster(IMasterChannelFactory master) {
        // Entries are matched by identity, and only the first match is removed; the break ends the
        // loop right after the removal.
        for(MasterInfo mi : masters) {
            if(mi.master == master) {
                masters.remove(mi);
                break;
            }
        }
        supportedTransferSizes = calcSupportedTransferSizes();
    }

    public Class<ISlaveChannel> getFlavour(){
        return ISlaveChannel.class;
    }

    public ISlaveChannel create(List<MasterClaim> slaveClaims)  throws Exception {
        // TODO handle slave claims overlapping multiple masters
        MasterInfo mi = masters.get(0);
        return mi.create(this, slaveClaims);
    }

    public IAddress createAddress(long addr) {
        return new Address32(addr);
    }

    public EndianFlavour getEndianFlavour() {
        // The byte order is fixed as little-endian, whatever the masters report.
        return EndianFlavour.LITTLE_ENDIAN;
    }

    private Set<TransferSize> calcSupportedTransferSizes() {
        if(masters.isEmpty())
            return Collections.emptySet();
        EnumSet<TransferSize> notSizes = EnumSet.noneOf(TransferSize.class);
        // Every size that any master lacks is collected, and the complement of that set is then
        // exactly the sizes every master supports.
        for(MasterInfo mi : masters) {
            EnumSet<TransferSize> ss = EnumSet.copyOf(mi.master.getSupportedTransferSizes());
            notSizes.addAll(EnumSet.complementOf(ss));
        }
        Set<TransferSize> sizes = EnumSet.complementOf(notSizes);
        return Collections.unmodifiableSet(sizes);
    }

    public Set<TransferSize> getSupportedTransferSizes() {
        return supportedTransferSizes;
    }

    public BigInteger getSize() {
        // TODO handle multiple masters
        if(masters.isEmpty())
            return BigInteger.ZERO;
        // Takes the smallest span, so masters with spans 0x1000 and 0x800 give 0x800.
        BigInteger size = null;
        for(MasterInfo mi : masters) {
            BigInteger masterSize = mi.span;
            if(size == null || masterSize.compareTo(size) < 0) {
                size = masterSize;
            }
        }
        return size;
    }

    /**
     * Holds one master with its fixed base and span; the fields are final.
     */
    static class MasterInfo {
        final IMasterChannelFactory master;
        final BigInteger base;
        final BigInteger span;

        MasterInfo(IMasterChannelFactory master, BigInteger base, BigInteger span) {
            this.master = master;
            this.base = base;
            this.span = span;
        }

        public ISlaveChannel create(SlaveChannelFactory factory, List<MasterClaim> slaveClaims) throws Exception {
            List<MasterClaim> masterClaims = offsetClaims(slaveClaims);

            IMasterChannel masterChan = master.create(masterClaims);
            // The master channel and the base are passed to SlaveChannel together with the
            // factory.
            return new SlaveChannel(factory, masterChan, base);
        }

        private List<MasterClaim> offsetClaims(List<MasterClaim> slaveClaims) throws ChannelException {
            // A null or empty claim list becomes one normal-mode claim covering the whole span
            // from slave address 0.
            if(slaveClaims == null || slaveClaims.isEmpty())
                slaveClaims = Collections.singletonList(new MasterClaim(new Address32(0L), span, Mode.NORMAL));

            List<MasterClaim> masterClaims = new ArrayList<MasterClaim>(slaveClaims.size());
            for(MasterClaim slaveClaim : slaveClaims) {
                BigInteger claimBase = slaveClaim.getStartAddress().getValue();
                BigInteger claimSpan = slaveClaim.getSpan();
                // A claim must lie within 0 to span; with span 0x1000, a claim at 0xE00 of 0x200
                // ends exactly at 0x1000 and passes, while one at 0xF00 of 0x200 is rejected.
                if(claimBase.compareTo(BigInteger.ZERO) < 0 || claimBase.add(claimSpan).compareTo(span) > 0)
                    throw new ChannelException("Tried to claim beyond end of slave");
                // The slave offset is shifted by the master base, so base 0x2000 with claim start
                // 0x100 gives master address 0x2100.
                Address32 masterAddr = new Address32(claimBase.add(base).longValue());
                masterClaims.add(new MasterClaim(masterAddr, claimSpan, slaveClaim.getMode()));
            }
            return masterClaims;
        }
    }
}
