package com.torrazo.systemconsole.elf;

import java.io.IOException;

/**
 * The symbolic representation within an elf file.
 * <p/>
 * Interpretation depends on the elf file type and the machine architecture where appropriate
 */
public interface ISymbol {

    /**
     * The identifier of the symbol.
     *
     * @return the name of the symbol at this address.
     */
    public CharSequence getName() throws IOException;

    /**
     * Interpreted according to the context, this may be a size address or some other value depending on the symbol
     * type.
     *
     * @return the value as an address
     */
    public long getValue();

    /**
     * how big the meaning is for "region", or data value.
     *
     * @return the size of the symbol - if any.
     */
    public int getSize();

    /**
     * @return the index of the section this symbol is stored in.
     */
    public int getSectionIndex();

    /**
     * Extracts the symbol type from the symbol table entry.
     *
     * @return the symbol type.
     */
    public SymbolType getSymbolType();

    /**
     * Extracts the symbol binding from the symbol table entry.
     *
     * @return the symbol binding.
     */
    public SymbolBinding getSymbolBinding();

    //Symbol Types from the ELF specification 1.2
    public enum SymbolType {
        /**
         * Enum ordinals match the ELF codes only up to STT_NUM (7). STT_LOOS has ordinal 8 but
         * code 10, so ordinal() must not be used to rebuild st_info.
         */
        STT_NOTYPE, ///   0 No type specified (e.g., an absolute symbol)
        STT_OBJECT, ///   1 Data object
        STT_FUNC,   ///   2 Function entry point
        STT_SECTION,///   3 Symbol is associated with a section
        STT_FILE,   ///   4 Source file associated with the object file
        STT_COMMON, ///   5 Uninitialised common block
        STT_TLS,    ///   6 Thread local data object
        STT_NUM,    ///   7 Number of defined types.
        STT_LOOS,   /// 10 Start of OS-specific
        STT_HIOS,   /// 12 End of OS-specific
        STT_LOPROC, /// 13 Start of processor-specific
        STT_HIPROC, /// 15 End of processor-specific
        STT_UNKNOWN;

        /**
         * Convert a symbol type into an enum.
         *
         * @param st_info the st_info field of the symbol table entry; the type is in the low nibble
         * @return the symbol type
         */
        public static SymbolType decode(final int st_info) {
            // Only the low four bits carry the type. For example, st_info 0x12 gives 2, which is
            // STT_FUNC. Codes 8, 9, 11 and 14, and any code not matched, become STT_UNKNOWN.
            switch(st_info & 0x0F) {
            case 0:
                return STT_NOTYPE;
            case 1:
                return STT_OBJECT;
            case 2:
                return STT_FUNC;
            case 3:
                return STT_SECTION;
            case 4:
                return STT_FILE;
            case 5:
                return STT_COMMON;
            case 6:
                return STT_TLS;
            case 7:
                return STT_NUM;
            case 10:
                return STT_LOOS;
            case 12:
                return STT_HIOS;
            case 13:
                return STT_LOPROC;
            case 15:
                return STT_HIPROC;
            default:
                return STT_UNKNOWN;
            }
        }
    }

    //Symbol Binding from the ELF specification 1.2
    public enum SymbolBinding {
        /**
         * As with SymbolType, ordinals stop matching the ELF codes after STB_NUM. STB_LOOS has
         * ordinal 4 but code 10.
         */
        STB_LOCAL,  ///   0 Local symbol - not visible outside of the object file
        STB_GLOBAL, ///   1 Global symbol - visible outside of the object file
        STB_WEAK,   ///   2 Weak symbol - similar to global but with lower precedence
        STB_NUM,    ///   3 Number of defined types.
        STB_LOOS,   ///  10 Start of OS-specific
        STB_HIOS,   ///  12 End of OS-specific
        STB_LOPROC, ///  13 Start of processor-specific
        STB_HIPROC, ///  15 End of processor-specific
        STB_UNKNOWN;

        /**
         * Convert a symbol binding into an enum.
         *
         * @param st_info the st_info field of the symbol table entry; the binding is in the high nibble
         * @return the symbol binding
         */
        public static SymbolBinding decode(final int st_info) {
            // The binding comes from the high four bits, and the mask keeps the result in 0..15.
            // For example, st_info 0x12 gives 1, which is STB_GLOBAL. A sign-extended byte such as
            // -14 (0xF2) still yields 15, which is STB_HIPROC.
            final int binding = ((st_info >> 4) & 0x0F);
            switch(binding) {
            case 0:
                return STB_LOCAL;
            case 1:
                return STB_GLOBAL;
            case 2:
                return STB_WEAK;
            case 3:
                return STB_NUM;
            case 10:
                return STB_LOOS;
            case 12:
                return STB_HIOS;
            case 13:
                return STB_LOPROC;
            case 15:
                return STB_HIPROC;
            default:
                return STB_UNKNOWN;
            }
        }

    }
}
