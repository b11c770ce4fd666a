package monitor.architecture.nios2.debugger.gdb;

import monitor.architecture.generic.debugger.gdb.GDBDebugger;
import monitor.architecture.generic.debugger.gdb.GDBRegisters;
import monitor.architecture.nios2.debugger.NRegisterIDConstants;

// Class NGDBRegisters
//
// A subclass of GDBRegisters 
public class NGDBRegisters
    extends GDBRegisters
    implements NRegisterIDConstants 
{
    // Constructor NGDBRegisters()
    //
    // Constructor
    public NGDBRegisters(
        GDBDebugger  debugger
    )
    {
        // There are 39 registers, with ids 0 to 38. getName indexes REGISTER_NAMES with these ids
        // directly.
        super(debugger, 39);
    }

    // getName()
    //
    // Overridden to get register name
    public String  getName(int regId)
    {
        return REGISTER_NAMES[regId];
    }

    // getProgramCounter()
    //
    // Overridden to get program counter register identifier
    public int  getProgramCounter()
    {
        return 32;
    }

    // isEditable()   
    //
    // Overridden to test if a register is editable
    public boolean  isEditable(int regId)
    {
        // Registers 0, 25, 30 and 35 are read-only. The program counter (32) stays editable.
        switch (regId)
        {
            case 0:
            case 25:
            case 30:
            case 35:
                return false;

            default:
                return true;
        }
    }
}
