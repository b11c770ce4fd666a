/*
 * Represents one USB cable listed by USBCableFactory and serves as the factory for its channels.
 * The static getCables methods each pick a UUID and a table of vendor id, product id and interface
 * number triples, list cables through the matching factory, and register each cable as its own
 * IUSBChannelFactory with a badge factory. After construction the factory calls initialise, which
 * reads descriptors and EEPROM to fill the fields that toString, the badges and createPhy read.
 */
package com.torrazo.systemconsole.usb;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.ChannelClosedException;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeBadge;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger;
import com.torrazo.systemconsole.usb.sign.USBSignatureChecker;
import com.torrazo.systemconsole.usbphy.UsbPhy;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

public class USBCable extends SystemNode implements IUSBChannelFactory {
    public static final String USB_BLASTER_UNCONFIG_UUID = "09FB6810-0000-1000-0000-00B0D03D3169";

    private static final int[] USB_BLASTER_UNCONFIG_VIDPID = { 0x09fb, 0x6810,
        0, 0x04b4, 0x8613, 0 };

    public static final String USB_BLASTER_UUID = "09FB6001-0000-1000-0000-00B0D03D3169";

    private static final int[] USB_BLASTER_VIDPID = { 0x09fb, 0x6010, 0 };

    public static final String USB_BLASTER_INTEG_UUID = "09FB6002-0000-1000-0000-00B0D03D3169";

    public static final String USB_BLASTER_PIPE_UUID = "09FB6010-0001-1000-0000-00B0D03D3169";

    private static final int[] USB_BLASTER_PIPE_VIDPID = { 0x09fb, 0x6010, 1 };

    public static Collection<USBCable> getUnconfiguredCables() {
        return getCables(USB_BLASTER_UNCONFIG_UUID,
                         USB_BLASTER_UNCONFIG_VIDPID);
    }

    public static Collection<USBCable> getCableJtagInterfacesForTest() {
        return getCables(USB_BLASTER_UUID, USB_BLASTER_VIDPID);
    }

    public static Collection<USBCable> getCables() {
        return getCables(USB_BLASTER_PIPE_UUID, USB_BLASTER_PIPE_VIDPID);
    }

    /**
     * Returns a copy because the factory hands back a live view of its cable map, which the next
     * listing edits; every listed cable, including ones kept from before, is registered again.
     */
    private static synchronized Collection<USBCable> getCables(String UUID,
                                                               int[] vidPids) {
        USBCableFactory lister = USBCableFactory.find(UUID, vidPids);
        Collection<USBCable> cables = lister.getCables();
        for (USBCable c : cables) {
            c.putInterface(IUSBChannelFactory.class, c);
            SystemNodeBadger.addBadgeFactory(c, c.new USBSignatureBadger());
        }
        return new ArrayList<USBCable>(cables);
    }

    private final String name;
    private final String location;
    private final int ifaceNum;
    private String fwVer;
    private String serial;
    private boolean directSupported;
    private USBSignatureChecker.SignState signState;

    private UsbPhy phy;

    USBCable(String name, String location, int ifaceNum) {
        // The node name swaps each '/' for '|', while the field keeps the unchanged name that
        // open0 receives.
        super(name.replace("/", "|"));
        this.name = name;
        this.location = location;
        this.ifaceNum = ifaceNum;
    }

    String getLocation() {
        return location;
    }

    /**
     * If the device descriptor is shorter than 18 bytes or the channel closes, the fields not yet
     * reached stay null or false.
     */
    void initialise() {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        USBChannel chan = null;
        try {
            chan = create(null);
            buffer.clear();
            // Standard GET_DESCRIPTOR (request 6, device-to-host) for the device descriptor, type
            // 1 in the high byte of wValue; a full one is 18 bytes.
            chan.controlTransfer(0x80, 6, (1 << 8), 0, buffer);
            buffer.flip();
            if (buffer.remaining() < 18) {
                return;
            }
            // Bytes 15 and 16 are the product and serial string indexes; bytes 13 and 12 give the
            // release, so 1 and 5 yield fwVer "1.05".
            int prodId = buffer.get(15);
            int serialId = buffer.get(16);
            fwVer = String.format("%d.%02d", buffer.get(13), buffer.get(12));

            // Example: product string "X" at location "1-2" gives the node name "X direct (1-2)";
            // without a location the raw name is used.
            StringBuffer friendlyName = getAndExtractString(chan, buffer, prodId);
            friendlyName.append(" direct (");
            friendlyName.append(location != null ? location : name);
            friendlyName.append(')');

            setName(friendlyName.toString());

            StringBuffer serialBuf = getAndExtractString(chan, buffer, serialId);
            serial = serialBuf.toString();
            // Direct USB counts as supported when bit 1 of EEPROM byte 0x23 is clear; the same 512
            // bytes feed the signature check.
            ByteBuffer rom = readEeprom(chan, 0, 0x200);
            directSupported = (rom.get(0x23) & 2) == 0;
            signState = USBSignatureChecker.checkSignature(rom, false);
        } catch (ChannelClosedException e) {
            return;
        } finally {
            if (chan != null) {
                chan.close();
            }
        }
    }

    private StringBuffer getAndExtractString(USBChannel chan,
                                             ByteBuffer buffer,
                                             int prodString)
            throws ChannelClosedException {
        buffer.clear();
        // String descriptor request: type 3 in the high byte of wValue, index in the low byte,
        // wIndex 0 as language id.
        chan.controlTransfer(0x80, 6, (3 << 8) + prodString, 0, buffer);
        buffer.flip();

        // The two skipped bytes are the descriptor's length and type; the rest is read as
        // little-endian UTF-16 units, and this order stays set on the shared buffer.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        StringBuffer friendlyName = new StringBuffer(256);
        buffer.get();
        buffer.get();
        while (buffer.hasRemaining()) {
            friendlyName.append(buffer.getChar());
        }
        return friendlyName;
    }

    public Class<IUSBChannel> getFlavour() {
        return IUSBChannel.class;
    }

    /**
     * Ignores claims and opens a new native channel on every call; callers must close it, as this
     * class does in finally blocks.
     */
    public USBChannel create(List<USBClaim> claims) {
        return open0(ifaceNum, name);
    }

    private native USBChannel open0(int ifaceNum, String name);

    ByteBuffer readEeprom(int offset, int length)
            throws ChannelClosedException {
        USBChannel chan = null;
        try {
            chan = create(null);
            return readEeprom(chan, offset, length);
        } finally {
            if (chan != null) {
                chan.close();
            }
        }
    }

    ByteBuffer readEeprom(USBChannel chan, int offset, int length)
            throws ChannelClosedException {
        // Reads by vendor requests of at most 64 bytes, raising the limit each pass so one
        // transfer fills at most len bytes, with wValue as the EEPROM address; 0x200 bytes take
        // eight requests at offsets 0 to 448.
        ByteBuffer result = ByteBuffer.allocate(length);
        while (length > 0) {
            int len = Math.min(length, 64);
            result.limit(result.position() + len);
            chan.controlTransfer(0xc0, 0xa2, offset, 0, result);
            offset += len;
            length -= len;
        }
        result.flip();
        return result;
    }

    void writeEeprom(int offset, ByteBuffer data)
            throws ChannelClosedException {
        USBChannel chan = null;
        try {
            chan = create(null);
            // One vendor request per byte, address in wValue, byte in wIndex, no data stage; data
            // is consumed to its limit.
            while (data.hasRemaining()) {
                chan.controlTransfer(0x40, 0xa2, offset++, data.get(), null);
            }
        } finally {
            if (chan != null) {
                chan.close();
            }
        }
    }

    public String getSerial() {
        return serial;
    }

    public USBSignatureChecker.SignState getSignState() {
        return signState;
    }

    class USBSignatureBadger implements SystemNodeBadger.IBadgeFactory {

        public List<SystemNodeBadger.ISystemNodeBadge> getBadges(ISystemNode node) {
            List<SystemNodeBadger.ISystemNodeBadge> badges = new ArrayList<SystemNodeBadger.ISystemNodeBadge>(2);
            if (!directSupported) {
                badges.add(new SystemNodeBadge(Level.INFO,
                                               "Cable does not support Direct USB"));
            }
            if (signState != null) {
                badges.add(getBadge());
            }
            return badges;
        }

        private SystemNodeBadger.ISystemNodeBadge getBadge() {
            switch (signState) {
            case GOOD:
                return new SystemNodeBadge(Level.INFO,
                                           "Cable validated successfully");
            case BOGUS:
                return new SystemNodeBadge(
                                           Level.WARNING,
                                           "Cable failed to validate, data integrity may be affected");
            // Any state other than GOOD or BOGUS gets the warning that also points at firmware.
            default:
                return new SystemNodeBadge(
                                           Level.WARNING,
                                           "Cable failed to validate, data integrity may be affected, please check firmware");
            }
        }
    }

    @Override
    public String toString() {
        // Uses the raw device name, not the friendly node name, and omits firmware version or
        // serial when unknown.
        StringBuffer sb = new StringBuffer();
        sb.append(name);
        if (fwVer != null) {
            sb.append(' ').append(fwVer);
        }
        if (serial != null) {
            sb.append(' ').append(serial);
        }
        return sb.toString();
    }

    /**
     * Without Direct USB support phy stays null, which makes rescanRequest do nothing.
     */
    void createPhy() {
        // Check for Direct USB capability
        if (directSupported) {
            phy = UsbPhy.create(this);
        }
    }

    void rescanRequest() {
        if (phy != null) {
            phy.rescanRequest();
        }
    }
}
