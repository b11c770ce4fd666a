/* Layout of assembly programs: .text at nasys_program_mem; .data at nasys_data_mem, or right
   after .text when that address falls inside .text; .bss after .data. */
SECTIONS
{
  .text nasys_program_mem : { *(.text) *(.rodata) }
  .data ((nasys_data_mem >= ADDR(.text)) && (nasys_data_mem < ADDR(.text) + SIZEOF(.text))) ? ALIGN(4) : nasys_data_mem : { *(.data) }
  .bss ALIGN(4) : { *(.bss) }
}
