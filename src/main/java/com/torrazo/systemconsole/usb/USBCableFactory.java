/*
 * Keeps one factory per device UUID, each holding the cables last seen for it keyed by device
 * name. getCables marks every known name as gone, runs the native updateCables0, then drops names
 * still marked; addCable unmarks a name and keeps its cable if the location is unchanged, or
 * builds and initialises a new one. The static block loads the native library, and if that fails
 * no native update runs.
 */
package com.torrazo.systemconsole.usb;

import com.torrazo.utilities.AltLibraryLoader;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class USBCableFactory {

    static final String[] NATIVE_LIBRARIES = { "sld_usbjni" };

    private static final boolean loaded;

    static {
        boolean l = false;
        try {
            AltLibraryLoader ll = new AltLibraryLoader() {

                @Override
                protected void load(String filename) {
                    System.load(filename);
                    // No errors? Loaded!
                }

            };
            ll.loadLibraries(NATIVE_LIBRARIES);

            // Reference the future class before the native ids are initialised
            Class<?> clazz = USBChannel.UsbFuture.class;

            initIds0();

            l = true;
        } catch (Exception x) {
            // Native library unavailable; no cables will be listed
        } catch (LinkageError x) {
            // Native library unavailable; no cables will be listed
        }
        // loaded stays false after any Exception or LinkageError, and then getCables returns an
        // empty collection, since every known name stays marked.
        loaded = l;
    }

    private static native void initIds0();

    static boolean isNativeLibraryLoaded() {
        return loaded;
    }

    private static final Map<UUID, USBCableFactory> factories = new HashMap<UUID, USBCableFactory>();

    /**
     * The vidPids of the first call for a UUID are kept; later calls with that UUID get the cached
     * factory and their table is ignored.
     */
    public static synchronized USBCableFactory find(String uuidName,
                                                    int[] vidPids) {
        UUID uuid = UUID.fromString(uuidName);
        USBCableFactory factory = factories.get(uuid);
        if (factory == null) {
            factory = new USBCableFactory(uuid, vidPids);
            factories.put(uuid, factory);
        }
        return factory;
    }

    private final UUID uuid;

    private final Map<String, USBCable> cables;

    private final List<String> goners;

    private final int[] vidPids;

    private USBCableFactory(UUID uuid, int[] vidPids) {
        if (uuid == null || vidPids == null) {
            throw new NullPointerException();
        }
        this.cables = new LinkedHashMap<String, USBCable>();
        this.goners = new LinkedList<String>();
        this.uuid = uuid;
        this.vidPids = vidPids;
    }

    /**
     * Returns a live view of the map values, which the next call changes.
     */
    synchronized Collection<USBCable> getCables() {
        goners.addAll(cables.keySet());
        if (loaded) {
            updateCables0(uuid.getMostSignificantBits(),
                    uuid.getLeastSignificantBits(), vidPids);
        }
        for (String name : goners) {
            cables.remove(name);
        }
        goners.clear();
        return cables.values();
    }

    private native void updateCables0(long mostSigBits,
                                      long leastSigBits,
                                      int[] vidPids);

    private void addCable(String name, String location, int vid, int pid) {
        if (location == null) {
            location = windowsLocation(name);
        }
        USBCable existing = cables.get(name);
        if (existing != null) {
            goners.remove(name);
            String existLoc = existing.getLocation();
            // A changed location, including a switch between null and non-null, discards the old
            // cable so a new one replaces it under the same name.
            if ((location == null && existLoc != null)
                    || (location != null && !location.equals(existLoc))) {
                existing = null;
            }
        }
        if (existing == null) {
            // Defaults to the first triple's interface number, replaced by the last triple whose
            // vendor and product match; vid 0 skips the search. With the table {0x09fb, 0x6010, 1}
            // every device gets 1.
            int ifaceNum = vidPids[2];
            if (vid != 0) {
                for (int i = 0; i < vidPids.length; i += 3) {
                    if (vid == vidPids[i] && pid == vidPids[i + 1]) {
                        ifaceNum = vidPids[i + 2];
                    }
                }
            }
            USBCable cable = new USBCable(name, location, ifaceNum);
            cable.initialise();
            cables.put(name, cable);
        }
    }

    private String windowsLocation(String name) {
        // Try to get a meaningful location string for this device
        String[] parts = name.split("#");
        if ((parts != null) && (parts.length == 4)) {
            if (!parts[0].equals("\\\\?\\usb")) {
                return null;
            }
            return parts[2];
        }
        return null;
    }
}
