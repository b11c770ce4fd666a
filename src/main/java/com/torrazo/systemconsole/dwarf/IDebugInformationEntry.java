package com.torrazo.systemconsole.dwarf;

import com.torrazo.systemconsole.core.ISystemObject;
import com.torrazo.systemconsole.program.model.IProgramVisitor;

/**
 * A debugging information entry (DIE) of the .debug_info section.
 */
public interface IDebugInformationEntry extends ISystemObject {

    /**
     * @return the DW_AT_name of the entry, or null
     */
    public String getName();

    public Tag getTag();

    /**
     * @return the offset of the entry within .debug_info
     */
    public int getOffset();

    public void accept(IProgramVisitor v);
}
