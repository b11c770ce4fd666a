/*
 * Models JTAG server records, each a type, a fixed-length array of numbers, a name and a flag bit
 * mask. Records from create are LocalRecords, published or withdrawn on the local server by a
 * native call run under AJIChannel's lock, with visible holding the last known state.
 * RemoteRecords come from server queries through createRemoteRecord and refuse to be published.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.lightclient.IJtagRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public abstract class AJIRecord implements IJtagRecord {
    /**
     * Sent as the only flag when tryUnpublish withdraws a record; finalize sends 0 instead.
     */
    private static int CHECK_IN_USE = 0x40000000;

    private final Type type;
    private final int[] numbers;
    private final String name;
    private final int flagMask;

    /**
     * numbers must hold exactly as many values as the type expects, else IllegalArgumentException;
     * the array is stored as given and getNumbers returns that same array.
     */
    private AJIRecord(Type type, int[] numbers, String name, int flagMask) {
        if (type == null || numbers == null || name == null) {
            throw new NullPointerException();
        }

        if (numbers.length != type.getNumberSize()) {
            throw new IllegalArgumentException();
        }

        this.type = type;
        this.numbers = numbers;
        this.name = name;
        this.flagMask = flagMask;
    }

    /** 
     * Publishes this record on the local JTAG server.
     * Remote records throw UnsupportedOperationException.
     * 
     * Exceptions:
     * SingletonExistsException - the local server reports the record's
     * chains as already claimed; carries the published record of the same
     * type if one is found.
     * UnsupportedOperationException - the local server does not support records.
     */
    public abstract void publish() throws SingletonExistsException;

    public abstract boolean tryUnpublish();

    /**
     * existingRecord is null when no published record of the same type was found.
     */
    public class SingletonExistsException extends Exception {
        private final AJIRecord existingRecord;

        private SingletonExistsException(AJIRecord existingRecord) {
            this.existingRecord = existingRecord;
        }

        public AJIRecord getExistingRecord() {
            return existingRecord;
        }
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public int[] getNumbers() {
        return numbers;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<Flag> getFlags() {
        // Each Flag whose mask shares a bit with flagMask is included.
        EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
        for (Flag flag : Flag.values()) {
            if ((flagMask & flag.getMask()) != 0) {
                flags.add(flag);
            }
        }
        return flags;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // A type token T with numbers {1, 2} and name "n" gives "T.1.2 = n".
        sb.append(type.getToken());
        for (int num : numbers) {
            sb.append('.').append(num);
        }
        sb.append(" = ");
        sb.append(name);
        return sb.toString();
    }

    /**
     * Create a remotely visible JTAG server record.
     * 
     * 
     * @param type
     *            Record type
     * @param port
     *            Variable number of type-dependent values
     * @param name
     *            User-readable name associated with the exported data
     * @param flags
     *            Zero or more Flag values.
     */
    public static AJIRecord create(Type type, int[] port, String name, Flag... flags) {
        // Returns an unpublished LocalRecord; a flag not allowed on local records throws
        // IllegalArgumentException.
        return new LocalRecord(type, port, name, flags);
    }

    private static native void publish0(String tag, int[] numbers, int flags, String name) throws JtagException;

    static class LocalRecord extends AJIRecord {
        private boolean visible;

        static {
            AJICable.loadNativeLibraries();
        }

        LocalRecord(Type type, int[] port, String name, Flag... flags) {
            // call to super(...) must be first statement
            super(type, port, name, encodeFlags(flags));
        }

        /**
         * Bit 0 comes from the starting value and each flag's mask is OR-ed in, so no flags gives
         * 1. The first flag not allowed locally throws, and no record is built.
         */
        private static int encodeFlags(Flag[] flags) {
            // bit 0 is always set for local records
            int mask = 1;
            for (Flag flag : flags) {
                mask |= flag.getMask();
                if (!flag.isAllowOnLocal()) {
                    throw new IllegalArgumentException();
                }
            }
            return mask;
        }

        @Override
        protected void finalize() {
            // Withdraws the record without the in-use check when it is collected; doPublish raises
            // SingletonExistsException only when enabling.
            try {
                internalPublish(false, false);
            } catch (SingletonExistsException e) {
                // nothing
            }
        }

        @Override
        public void publish() throws SingletonExistsException {
            internalPublish(true, false);
        }

        @Override
        public boolean tryUnpublish() {
            try {
                // False when the server reports the chain in use, or when publishing fails with
                // any exception other than UnsupportedOperationException.
                return internalPublish(false, true);
            } catch (SingletonExistsException e) {
                return false; // failed
            }
        }

        /**
         * Synchronized so concurrent publish, tryUnpublish and finalize calls do not interleave
         * their use of visible. Asking for the state already held returns true without calling the
         * server.
         */
        private synchronized boolean internalPublish(final boolean enable, final boolean checkInUse) throws SingletonExistsException {
            if (enable == visible) {
                return true;
            }
            Boolean ok = null;
            try {
                ok = AJIChannel.callWithLockHeld(null, 5000, new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return doPublish(enable, checkInUse);
                    }
                });
            } catch (Exception e) {
                // Only these two exception types pass on; any other leaves ok null, so the method
                // returns false.
                if (e instanceof SingletonExistsException) {
                    throw (SingletonExistsException) e;
                } else if (e instanceof UnsupportedOperationException) {
                    throw (UnsupportedOperationException) e;
                }
            }
            return ok != null && ok;
        }

        private boolean doPublish(boolean enable, boolean checkInUse) throws SingletonExistsException {
            // Set before the native call and reset on each error path, so after a failure visible
            // reads false, except after CHAIN_IN_USE on withdrawal.
            visible = enable;
            try {
                // Publishing sends the record's own mask; withdrawing sends CHECK_IN_USE or 0,
                // never the record's flags.
                int flags = enable ? super.flagMask : ((checkInUse ? CHECK_IN_USE : 0));
                publish0(getType().getToken(), getNumbers(), flags, getName());
                return true;
            } catch (JtagException e) {
                visible = false;
                JtagException.AjiError code = e.getCode();
                if (code == JtagException.AjiError.UNIMPLEMENTED) {
                    throw new UnsupportedOperationException("Local jtagserver/jtagd does not support records");
                }
                if (code == JtagException.AjiError.CHAINS_CLAIMED && enable) {
                    // need to see if there exists an identical singleton
                    try {
                        // Queries the native side directly with a null host and no type tokens. A
                        // SingletonExistsException thrown in the loop is not a JtagException, so
                        // it passes the inner catch.
                        AJIRecord[] publishedRecords = AJIRecord.getPublishedRecords2(null, null);
                        if (publishedRecords != null) {
                            for (AJIRecord r : publishedRecords) {
                                if (r.getType() == getType()) {
                                    throw new SingletonExistsException(r);
                                }
                            }
                        }
                    } catch (JtagException ee) {
                        // nothing
                    }
                    // Reached when no same-type record is found or the lookup fails.
                    throw new SingletonExistsException(null);
                } else if (code == JtagException.AjiError.CHAIN_IN_USE && !enable) {
                    visible = true;
                    return false;
                } else {
                    // Any other error code reports success while visible stays false.
                    return true;
                }
            }
        }
    }

    public static String[] getServers() {
        return AJICable.getServers();
    }

    public static List<AJIRecord> getPublishedRecords(String hostport) {
        return getPublishedRecords(hostport, null);
    }

    /**
     * Returns the records published on the given server, or null if the
     * server reports that it is already active. Other errors give an empty
     * list. The tokens of the given types, if any, are passed on to the
     * server with the query.
     * 
     */
    public static List<AJIRecord> getPublishedRecords(final String hostport, Type[] filter) {
        AJICable.loadNativeLibraries();
        String tokens[] = null;
        // tokens stays null for a null or empty filter, so no tokens are passed.
        if (filter != null && filter.length > 0) {
            tokens = new String[filter.length];
            for (int i = 0; i < filter.length; ++i) {
                tokens[i] = filter[i].getToken();
            }
        }
        try {
            // a SERVER_ACTIVE error yields null
            final String[] tokens2 = tokens;
            final AJIRecord[] records = AJIChannel.callWithLockHeld(hostport, 5000, new Callable<AJIRecord[]>() {
                @Override
                public AJIRecord[] call() throws Exception {
                    return getPublishedRecords2(hostport, tokens2);
                }
            });
            // A null array becomes an empty list, and null entries are dropped.
            if (records == null) {
                return Collections.emptyList();
            } else {
                List<AJIRecord> result = new ArrayList<AJIRecord>(records.length);
                for (AJIRecord record : records) {
                    if (record != null) {
                        result.add(record);
                    }
                }
                return result;
            }
        } catch (Exception e) {
            if (e instanceof JtagException) {
                JtagException je = (JtagException) e;
                if (je.getCode() == JtagException.AjiError.UNIMPLEMENTED) {
                    throw new UnsupportedOperationException("Local jtagserver/jtagd does not support records");
                } else if (je.getCode() == JtagException.AjiError.SERVER_ACTIVE) {
                    return null;
                }
            }
            return Collections.emptyList();
        }
    }

    private static native AJIRecord[] getPublishedRecords2(String hostport, String tokens[]) throws JtagException;

    static AJIRecord createRemoteRecord(String type, int[] numbers, String name, int flagMask) {
        try {
            // One trailing '@' is stripped to find the enum constant by name. The record is kept
            // only if that constant's token equals the raw string, '@' included. An unknown name
            // or null type gives null.
            Type typeObj = Type.valueOf(type.replaceAll("[\\@]$", ""));
            if (!typeObj.getToken().equals(type)) {
                return null;
            }
            return new RemoteRecord(typeObj, numbers, name, flagMask);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps the flag mask exactly as given, with no bit forced on.
     */
    static class RemoteRecord extends AJIRecord {
        RemoteRecord(Type type, int[] numbers, String name, int flagMask) {
            super(type, numbers, name, flagMask);
        }

        @Override
        public void publish() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean tryUnpublish() {
            throw new UnsupportedOperationException();
        }
    }
}
