package com.torrazo.systemconsole.dwarf;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemObject;
import com.torrazo.systemconsole.program.model.ICompileUnit;

import java.util.List;

/**
 * DWARF is a standardised debugging data format.
 */
public interface IDWARF extends ISystemObject {
    /**
     * @param address the address for which the compilation unit is being queryed
     * @return the compilation unit the address is within, or null if it doesn't match any
     */
    public ICompileUnit getCompileUnit (IAddress address);

    /**
     * @return a list of all the compilation units
     */
    public List<ICompileUnit> getCompileUnits();

    /**
     * @param addr the address of interest
     * @return the call frame units for the address or null if it doesn't match
     */
    public IVirtualUnwindRuleset getCallFrameInfo (IAddress addr);
}
