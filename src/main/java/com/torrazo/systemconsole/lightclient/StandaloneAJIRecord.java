package com.torrazo.systemconsole.lightclient;

import java.util.EnumSet;
import java.util.Set;

public class StandaloneAJIRecord implements IJtagRecord {
    private final Type type;
    private final int[] numbers;
    private final String name;
    private final int flagMask;

    /**
     * Nested so it can reach the private constructor; remote records are built through
     * createRemoteRecord.
     */
    static class RemoteRecord extends StandaloneAJIRecord {
        RemoteRecord(Type type, int[] numbers, String name, int flagMask) {
            super(type, numbers, name, flagMask);
        }
    }

    private StandaloneAJIRecord(Type type, int[]numbers, String name, int flagMask) {
        if (type == null || numbers == null || name == null) {
            throw new NullPointerException();
        }
        // Every type declares a size of 1, so any other array length is rejected.
        if (numbers.length != type.getNumberSize()) {
            throw new IllegalArgumentException();
        }
        this.type = type;
        this.numbers = numbers;
        this.name = name;
        this.flagMask = flagMask;
    }
    /* (non-Javadoc)
     * @see com.torrazo.systemconsole.lightclient.IJtagRecord#getType()
     */
    @Override
    public Type getType() {
        return type;
    }

    /* (non-Javadoc)
     * @see com.torrazo.systemconsole.lightclient.IJtagRecord#getNumbers()
     */
    @Override
    public int[] getNumbers() {
        return numbers;
    }

    /* (non-Javadoc)
     * @see com.torrazo.systemconsole.lightclient.IJtagRecord#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<Flag> getFlags() {
        // Mask bits matching no Flag are ignored; a new set is built on every call.
        EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
        for (Flag flag:Flag.values()) {
            if ((flagMask & flag.getMask()) != 0) {
                flags.add(flag);
            }

        }
        return flags;
    }

    /**
     * Create a IJtagRecord from the representation sent from the server
     *
     * @param typeStr String representation of type specified by remote
     * @param numbers identifer numbers
     * @param name service name
     * @param flagMask bitmask used to encode server flags
     * @return a IJtagRecord created according to the remote server's values
     */
    static IJtagRecord createRemoteRecord(String typeStr, int[] numbers, String name, int flagMask) {
        try {
            // Strips one trailing '@' to find the enum name; the exact-token check below then
            // rejects '@' on non-singletons and its absence on singletons.
            Type type = Type.valueOf(typeStr.replaceAll("[\\@]$", ""));
            // Assure that the token send is correct for this type
            if (!type.getToken().equals(typeStr)) {
                return null;
            }
            return new RemoteRecord(type, numbers, name, flagMask);
        } catch (Exception ex) {
            return null;
        }
    }
}
