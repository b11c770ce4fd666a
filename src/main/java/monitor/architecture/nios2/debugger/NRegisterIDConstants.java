/*
 * Numeric IDs for the Nios II registers, plus a name table indexed by those IDs. General registers
 * take IDs 0 to 31, and several of them have a second constant with the same ID. Control registers
 * follow, from pc at 32 up to cpuid at 38.
 */
package monitor.architecture.nios2.debugger;

public interface NRegisterIDConstants {

    // Register Constants: Software Register Names and IDs
    public static final int R0 = 0;
    /**
     * ZERO and R0 share one ID. REGISTER_NAMES keeps a single spelling per ID, so index 0 is
     * "zero" and index 1 is "r1", not "at".
     */
    public static final int ZERO = 0;
    public static final int R1 = 1;
    public static final int AT = 1;
    public static final int R2 = 2;
    public static final int R3 = 3;
    public static final int R4 = 4;
    public static final int R5 = 5;
    public static final int R6 = 6;
    public static final int R7 = 7;
    public static final int R8 = 8;
    public static final int R9 = 9;
    public static final int R10 = 10;
    public static final int R11 = 11;
    public static final int R12 = 12;
    public static final int R13 = 13;
    public static final int R14 = 14;
    public static final int R15 = 15;
    public static final int R16 = 16;
    public static final int R17 = 17;
    public static final int R18 = 18;
    public static final int R19 = 19;
    public static final int R20 = 20;
    public static final int R21 = 21;
    public static final int R22 = 22;
    public static final int R23 = 23;
    public static final int R24 = 24;
    /**
     * From here each alias (et, bt, gp, sp, fp, ea, ba, ra) is the spelling REGISTER_NAMES uses
     * for IDs 24 to 31.
     */
    public static final int ET = 24;
    public static final int R25 = 25;
    public static final int BT = 25;
    public static final int R26 = 26;
    public static final int GP = 26;
    public static final int R27 = 27;
    public static final int SP = 27;
    public static final int R28 = 28;
    public static final int FP = 28;
    public static final int R29 = 29;
    public static final int EA = 29;
    public static final int R30 = 30;
    public static final int BA = 30;
    public static final int R31 = 31;
    public static final int RA = 31;
    /**
     * The program counter takes the first ID after the 32 general registers.
     */
    public static final int PC = 32;
    public static final int STATUS = 33;
    public static final int ESTATUS = 34;
    public static final int BSTATUS = 35;
    public static final int IENABLE = 36;
    public static final int IPENDING = 37;
    public static final int CPUID = 38;
    /**
     * One past the highest ID and equal to the 39 entries of REGISTER_NAMES. Any ID from 0 to
     * REGISTER_COUNT - 1 indexes that array directly; for example, ID 24 gives "et".
     */
    public static final int REGISTER_COUNT = 39;

    // Register Constants: Nios II register names
    public static final String[] REGISTER_NAMES = new String[] {
        "zero", "r1",  "r2",  "r3", "r4", "r5", "r6", "r7", "r8",
        "r9",  "r10", "r11", "r12", "r13", "r14", "r15", "r16", "r17",
        "r18", "r19", "r20", "r21", "r22", "r23", "et",  "bt", "gp",
        "sp",  "fp",  "ea",  "ba", "ra", "pc", "status",
        "estatus", "bstatus", "ienable", "ipending", "cpuid"
    };

}
