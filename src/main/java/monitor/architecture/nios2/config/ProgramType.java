/*
 * Program kinds; ProgramConfig saves and parses their exact names.
 */
package monitor.architecture.nios2.config;

public enum ProgramType
{
    ASSEMBLY,
    C,
    BSP,
    ELF,
    SREC,
}
