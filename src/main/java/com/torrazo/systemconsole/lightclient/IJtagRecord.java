/*
 * Describes a record with a type, identifier numbers, a name and a set of flags. Type fixes how
 * many numbers a record carries and its token, and Flag maps each flag to one bit of an int mask.
 */
package com.torrazo.systemconsole.lightclient;

import java.util.Set;

public interface IJtagRecord {

    public enum Type {
        SYSTEMCONSOLE(1, true),
        TCPPHY(1, false),
        JTAGSERVER(1, false),
        DIRECTUSB(1, true),
        MOCKSINGLETON(1, true);

        private final int numberSize;

        private final String token;

        private Type(int numberSize, boolean singleton) {
            this.numberSize = numberSize;
            // Singleton types append '@' to the name, so the token of SYSTEMCONSOLE is
            // "SYSTEMCONSOLE@" while TCPPHY stays "TCPPHY".
            this.token = singleton?(name() + '@'):name();
        }

        public int getNumberSize() {
            return numberSize;
        }

        public String getToken() {
            return token;
        }

    }

    public Type getType();

    public int[] getNumbers();

    public String getName();

    public enum Flag {
        /**
         * Each mask is a distinct bit, so a mask of 3 decodes to both flags.
         */
        SAME_PROCESS(1<<0, false),
        LOCAL_ONLY(1<<1, true), ;

        private final int mask;

        private final boolean allowOnLocal;

        private Flag(int mask, boolean allowOnLocal) {
            this.mask = mask;
            this.allowOnLocal = allowOnLocal;
        }

        public int getMask() {
            return mask;
        }

        public boolean isAllowOnLocal() {
            return allowOnLocal;
        }

    }

    public Set<Flag> getFlags();
}
