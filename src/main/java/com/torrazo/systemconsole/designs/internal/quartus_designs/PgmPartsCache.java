package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.utilities.AltString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Access device name information from Quartus's pgm_parts.txt.
 */
public class PgmPartsCache
{
    /**
     * Built once on first use and kept for the life of the process; it is cleared only by
     * deleteCacheForTest.
     */
    private static PgmPartsCache cache;

    /**
     * Get device IDs corresponding to the named device.
     *
     * @param name Name of device (null if null).
     * @return Set of integer device IDs corresponding to name.
     */
    public static Set<Integer> lookupDeviceName(String name)
    {
        PgmPartsCache ppc = getPgmPartsCache();
        return ppc.lookup(name);
    }

    /**
     * Get device name corresponding to the given device ID.
     *
     * @param id ID of device.
     * @return Device name. If multiple devices have the same ID (eg, 10M16DCU324C6G,
     *         10M16DCU324I6G), then names sharing a common prefix are merged into
     *         that prefix (eg, 10M16DCU324), and the remaining names are joined
     *         with '/'. The value is null if the device is not present.
     */
    public static String lookupDeviceId(int id)
    {
        PgmPartsCache ppc = getPgmPartsCache();
        return ppc.lookupId(id);
    }

    /**
     * The lock makes sure load runs only once and finishes before any caller gets the instance.
     */
    private static synchronized PgmPartsCache getPgmPartsCache()
    {
        if (cache == null)
        {
            cache = new PgmPartsCache();
            cache.load();
        }
        return cache;
    }

    // For testing
    synchronized static void deleteCacheForTest()
    {
        cache = null;
    }

    private final Map<String,Set<Integer>> parts;
    private final Map<Integer, String> idToName;
    private String version;

    private PgmPartsCache()
    {
        parts = new HashMap<String, Set<Integer>>();
        idToName = new HashMap<Integer, String>();
    }

    /**
     * When no parts file is found, both maps stay empty and every lookup returns null.
     */
    private void load()
    {
        final int NAME = 0;
        InputStream in = openPartsFile();
        if (in == null)
            return;

        Map<Integer,List<String>> idMap = new HashMap<Integer, List<String>>();
        String ver = null;
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Blank and '#' lines are skipped. A header matching "# Version: <digits and dots>
                // <rest>" records the version.
                if (line.isEmpty() || line.charAt(0) == '#')
                {
                    Matcher m = Pattern.compile("# Version: ([\\d\\.]+) .*").matcher(line);
                    if (m.matches())
                        ver = m.group(1);
                    continue;
                }
                try
                {
                    // Fields are single-space separated. A short line or a bad number throws, and
                    // the catch below skips that line.
                    String[] split = line.split(" ");
                    String name = split[NAME].toUpperCase();

                    Set<Integer> ids = makeIds(split);
                    if (ids == null)
                        continue;
                    // Skips storing when the name, or a prefix that lookup falls back to, already
                    // yields the same id set.
                    Set<Integer> exist = lookup(name);
                    if (!ids.equals(exist))
                        parts.put(name, ids);

                    // These fields are read after the parts entry is stored. A bad pins or hidden
                    // field therefore still leaves the name in parts, but keeps it out of
                    // idToName.
                    int pins = AltString.stringToInt(split[5]);
                    boolean hidden = AltString.stringToBoolean(split[8]);

                    // Collect names of visible devices without pins for ID lookup.
                    // Names sharing a common prefix are merged together later.
                    if (pins == 0 && !hidden)
                    {
                        for (Integer id : ids)
                        {
                            List<String> names = idMap.get(id);
                            if (names == null)
                                idMap.put(id, names = new ArrayList<String>());
                            names.add(name);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Skip parse error

                }
            }
        }
        catch (IOException e)
        {
            // Just use fewer entries, if any.
        }
        finally
        {
            try 
            {
                in.close();
            }
            catch (IOException ignore) {}
        }
        for (Map.Entry<Integer, List<String>> entry : idMap.entrySet())
        {
            idToName.put(entry.getKey(), mergeNames(entry.getValue()));
        }
        version = ver;
    }

    private Set<Integer> makeIds(String[] split)
    {
        // Field 11 holds the subdevice count n, followed by n (id, mask) pairs and then the
        // feature flags. For example, with n=2, ids are at 12 and 14, masks at 13 and 15, and
        // features at 16.
        final int SUBDEVICES = 11, NUM_NESTED_DEVICES = 12;

        int n = Integer.parseInt(split[SUBDEVICES]);
        int feature = Integer.parseInt(split[NUM_NESTED_DEVICES + 2*n]);
        if ((feature & 0x4) == 0) // Feature bit 0x4 not set; ignore the device.
            return null;

        // A mask of -1 means every bit of the id is compared.
        if (n == 1 && AltString.stringToInt(split[SUBDEVICES + 2]) == -1) // The single device covers all mask bits, so short circuit the set.
            return Collections.singleton(AltString.stringToInt(split[SUBDEVICES + 1]));

        Set<Integer> ids = new HashSet<Integer>(8);

        for (int i = 0; i < n; i++)
        {
            int id = AltString.stringToInt(split[SUBDEVICES + 1 + 2*i]);
            int mask = AltString.stringToInt(split[SUBDEVICES + 2 + 2*i]);
            // A single masked subdevice drops the whole line.
            if (mask != -1) // Masked device; we can't handle those.
                return null;

            ids.add(id);
        }
        return ids;
    }

    /**
     * Each name joins the first existing prefix it shares more than 5 characters with; otherwise
     * it starts a new group. For example, 10M16DCU324C6G and 10M16DCU324I6G become 10M16DCU324.
     * Several groups are sorted and joined with '/'.
     */
    private static String mergeNames(List<String> names)
    {
        List<String> prefixes = new ArrayList<String>();
        for (String name : names)
        {
            boolean match = false;
            for (int i = 0; i < prefixes.size(); i++)
            {
                String exist = prefixes.get(i);
                String prefix = commonPrefix(exist, name);
                if (prefix != null)
                {
                    prefixes.set(i, prefix);
                    match = true;
                    break;
                }
            }
            if (!match)
                prefixes.add(name);
        }
        if (prefixes.size() == 1)
            return prefixes.get(0);
        String[] sorted = prefixes.toArray(new String[prefixes.size()]);
        Arrays.sort(sorted);
        return AltString.join(sorted, "/");
    }

    /**
     * Returns the longest common prefix, or null when it is 5 characters or fewer. For example,
     * "10M16DCU324C6G" and "10M16DCU324I6G" give "10M16DCU324" (11 characters).
     */
    private static String commonPrefix(String exist, String name)
    {
        int i = Math.min(name.length(), exist.length());
        String prefix;
        do
            prefix = name.substring(0, i--);
        while (!prefix.equals(exist.substring(0, i+1)));
        i++; // Correct for loop exit

        if (i <= 5)
            return null;

        return prefix;
    }

    /**
     * Searched in this order; the first file that opens is used.
     */
    private static String[] partsDirs = { "bin", "linux", "bin64", "linux64" };
    
    private InputStream openPartsFile()
    {
        // Without QUARTUS_ROOTDIR, no parts file is read.
        String qRootdir = System.getenv("QUARTUS_ROOTDIR");
        if (qRootdir == null)
            return null;
        for (String dir : partsDirs)
        {
            File partsFile = new File(String.format("%s/%s/pgm_parts.txt", qRootdir, dir));
            try
            {
                return new FileInputStream(partsFile);
            }
            catch (FileNotFoundException e)
            {
                // Try next path
            }
        }
        return null;
    }

    /**
     * Tries the exact name, ignoring case, and then ever shorter prefixes down to 4 characters.
     * The first prefix found in parts wins.
     */
    private Set<Integer> lookup(String name)
    {
        if (name == null)
            return null;
        String upperName = name.toUpperCase();
        Set<Integer> value = parts.get(upperName);
        if (value == null)
        {
            for (int l = name.length()-1; l > 3; l--)
            {
                String subName = upperName.substring(0, l);
                value = parts.get(subName);
                if (value != null)
                    break;
            }
        }
        return value;
    }

    /**
     * Null when no visible pinless device has this id.
     */
    private String lookupId(int id)
    {
        return idToName.get(id);
    }

    // For testing
    static Map<Integer, String> getPartsByIdForTest()
    {
        PgmPartsCache ppc = getPgmPartsCache();
        return ppc.idToName;
    }

    // For testing
    static String getPartsVersionForTest()
    {
        PgmPartsCache ppc = getPgmPartsCache();
        return ppc.version;
    }
}
