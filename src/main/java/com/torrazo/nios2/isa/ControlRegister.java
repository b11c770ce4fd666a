package com.torrazo.nios2.isa;

import java.util.HashMap;

/**
 * The control registers supported in the Nios II ISA.
 */
public enum ControlRegister {
	
    /**
     * The numbers run from 0 to 31 with no gaps, so find(int) succeeds for every 5-bit value.
     */
    STATUS(0),
    ESTATUS(1),
    BSTATUS(2),
    IENABLE(3),
    IPENDING(4),
    CPUID(5),
    CTL6(6),
    EXCEPTION(7),
    PTEADDR(8),
    TLBACC(9),
    TLBMISC(10),
    CTL11(11),
    BADADDR(12),
    CONFIG(13),
    MPUBASE(14),
    MPUACC(15),
    CTL16(16),
    CTL17(17),
    CTL18(18),
    CTL19(19),
    CTL20(20),
    CTL21(21),
    CTL22(22),
    CTL23(23),
    CTL24(24),
    CTL25(25),
    CTL26(26),
    CTL27(27),
    CTL28(28),
    CTL29(29),
    CTL30(30),
    CTL31(31);

    private final int regNum;
    public int getRegNum() {
        return regNum;
    }
    private ControlRegister(int r) { regNum = r; }

    /**
     * Assembly text uses the lower-case constant name, so STATUS prints as "status" and CTL6 as
     * "ctl6". find(String) compares against this text.
     */
    public String toString() {
        return name().toLowerCase();
    }

    /**
     * The map is filled once in the static block below and is never written afterwards.
     */
    private static HashMap<Integer, ControlRegister> regMap = new HashMap<Integer, ControlRegister>();
    
    static {
        for (ControlRegister reg : ControlRegister.values()) {
            regMap.put(reg.regNum, reg);
        }
    }
    
    /**
     * Returns the control register associated with the given numeric value. 
     * @param regNum The numeric value associated with a Nios II control register.
     * @return The control register with value {@code regNum}.
     * @throws IllegalArgumentException {@code regNum} is not a value represented by a
     * Nios II control register.
     */
    public static ControlRegister find(int regNum) {
        // Any value outside 0..31, including negatives, is missing from the map and throws instead
        // of returning null.
        ControlRegister r = regMap.get(regNum);
        if (r == null) {
            throw new IllegalArgumentException("Register value " + regNum + " is not a valid Nios II control register number");
        }
        return r;
    }

    /**
     * Returns the Nios II control register with the given name. Valid names include 
     * <ul> 
     * <li>The lower case name of the register, such as "ctl2"
     * <li>The upper case name of the register, such as "CTL2"
     * <li>The lower case Nios II assembly name of the register, such as "status"
     * <li>The upper case Nios II assembly name of the register, such as "STATUS"
     * </ul>
     * @param regName The name of the control register to return.
     * @return The control register matching the given name, or null if the name
     * is invalid. 
     */
    public static ControlRegister find(String regName) {
        // A null name throws here, while an unknown name returns null, unlike find(int).
        regName = regName.trim();
        
        /* match the register names, ignoring case */
        for (ControlRegister r : values()) {
            if (regName.equalsIgnoreCase(r.toString())) {
                return r;
            }
        }
        
        /* look for ctl## or CTL## */
        if (regName.startsWith("ctl") || regName.startsWith("CTL")) {
            // This point is reached only when no constant name matched, so it handles numeric
            // aliases. "ctl0" gives STATUS, "ctl07" gives EXCEPTION, and "ctl+3" gives IENABLE.
            // Numbers outside 0..31 fall through to null.
            int regNum = 0;
            try {
                regNum = Integer.parseInt(regName.substring(3));
            } catch (NumberFormatException e) {
                return null;
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
            
            for (ControlRegister r : values()) {
                if (regNum == r.regNum) {
                    return r;
                }
            }
        }

        return null;
        
    }
}
