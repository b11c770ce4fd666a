package com.torrazo.systemconsole.dwarf;

/**
 * An assortment of attributes contained within a unit of debugging information.
 */
public enum Attribute {
    /**
     * Attributes values are unit-relative references to the debugging information entry that is the next sibling of the
     * current debugging information entry.
     */
    DW_AT_sibling(0x01),
    /**
     * Attribute values describe how to locate the value of a variable or parameter.
     */
    DW_AT_location(0x02),
    /**
     * Attribute values are simple names of entities as they appear in the source.
     */
    DW_AT_name(0x03),
    /**
     * Attribute values describe the ordering (row or column major) of an array.
     */
    DW_AT_ordering(0x09),
    /**
     * Attribute values describe an object describing a dimension of an array.
     */
    DW_AT_subscr_data(0x0a),
    /**
     * Attribute values are INTEGER constants describing the size in bytes of the total storage for the entity described.
     */
    DW_AT_byte_size(0x0b),
    /**
     * Attribute values are INTEGER constants describing the number of high-order non-sign bits in the value of the data
     * object entity described.
     */
    DW_AT_bit_offset(0x0c),
    /**
     * Attribute values are INTEGER constants describing the number of bits to be used to hold a bit field’s value.
     */
    DW_AT_bit_size(0x0d),
    /**
     * Attribute values describe lists of elements for which SET or ENUMERATION types are defined.
     */
    DW_AT_element_list(0x0f),
    /**
     * Attribute values are LINEPTR constants, making reference to a line number information entry describing the portion of
     * the line number information that applies to the scope of the compilation unit or statement list entry containing this
     * attribute.
     */
    DW_AT_stmt_list(0x10),
    /**
     * Attribute values are the lowest address of the code associated with the entity described.
     */
    DW_AT_low_pc(0x11),
    /**
     * Attribute values describe the first address past the code associated with the entity described.
     */
    DW_AT_high_pc(0x12),
    /**
     * Attribute values encode a standard programming language encoding for the source language in which the program
     * associated with the current information entry is written.
     */
    DW_AT_language(0x13),
    /**
     * Attribute values is a REFERENCE to the information entry that represents the entity of which the current entry is a
     * member.
     */
    DW_AT_member(0x14),
    /**
     * Attribute values are REFERENCES to the information entry representing the discriminant in the declaration of a
     * VARIANT part.
     */
    DW_AT_discr(0x015),
    /**
     * Attribute values are CONSTANTS that represent the label of a particular VARIANT.
     */
    DW_AT_discr_value(0x16),
    /**
     * Attribute values encode the visibility of the declaration of the program entity.
     */
    DW_AT_visibility(0x17),
    /**
     * Attribute values are REFERENCES to the entity for which the current entry serves as an alias.
     */
    DW_AT_import(0x18),
    /**
     * Attribute values represent the length of a string.
     */
    DW_AT_string_length(0x19),
    /**
     * Attribute values are REFERENCES to the information entry of the common block with which program variable associated.
     */
    DW_AT_common_reference(0x1a),
    /**
     * Attribute values are the pathname of the current working directory of the compilation from which the source file
     * translated has been compiled
     */
    DW_AT_comp_dir(0x1b),
    /**
     * Attribute values represent the constant value of a constant data entity.
     */
    DW_AT_const_value(0x1c),
    /**
     * Attribute values are REFERENCES to an information entry representing the containing type of the type of which the
     * current information entry is a member.
     */
    DW_AT_containing_type(0x1d),
    /**
     * Attribute values represent the default value of an OPTIONAL parameter.
     */
    DW_AT_default_value(0x1e),
    /**
     * Attribute values are INTEGER constants that indicate whether a subprogram is declared as fully or partially inlined,
     * explicitly inlined or non-inlined
     */
    DW_AT_inline(0x20),
    /**
     * Attribute values are FLAG constants that represent the fact that the corresponding parameter is optional
     */
    DW_AT_is_optional(0x21),
    /**
     * A number representing the lower bound of a subrange.
     */
    DW_AT_lower_bound(0x22),
    /**
     * Attribute values are STRING constants that name the compiler and version number that generated the current information
     * entry.
     */
    DW_AT_producer(0x25),
    /**
     * Attribute values are a FLAG that indicates whether a subroutine the debugging information entry represents is
     * prototyped.
     */
    DW_AT_prototyped(0x27),
    /**
     * Attribute values describe the location of the return address of a subroutine.
     */
    DW_AT_return_addr(0x2a),
    /**
     * Attribute values describe the portion of the source in which a variable or function name can be referred to when the
     * variable or function name is visible at all.
     */
    DW_AT_start_scope(0x2c),
    /**
     * Attribute values are INTEGER constants that represent the distance in bits between the beginning of one element of an
     * array and the beginning of the next of the array for each dimension.
     */
    DW_AT_bit_stride(0x2e),
    /**
     * A number representing the upper bound of a subrange.
     */
    DW_AT_upper_bound(0x2f),
    /**
     * Attribute values are REFERENCES to another entry where the current entry shares enough information to allow duplication
     * omission.
     */
    DW_AT_abstract_origin(0x31),
    /**
     * Attribute values describe the access rights of the declaration.
     */
    DW_AT_accessibility(0x32),
    /**
     * This attribute provides additional address information for systems with segmented addresses. It describes how
     * objects pointed to might be addressed.
     */
    DW_AT_address_class(0x33),
    /**
     * This OPTIONAL attribute is a FLAG whose presence indicates the the variable with which this debugging information
     * entry is associated has been included by a translator
     */
    DW_AT_artificial(0x34),
    /**
     * This OPTIONAL attribute represents a reference from a COMPILE UNIT debugging information entry to a list of base
     * type entries within the compilation unit
     */
    DW_AT_base_types(0x35),
    /**
     * This OPTIONAL attribute is an unsigned integer CONSTANT identifying the calling convention used by the subprogram
     * or the type referred to directly or indirectly by this entry.
     */
    DW_AT_calling_convention(0x36),
    /**
     * This OPTIONAL attribute represents the number of elements of an array
     */
    DW_AT_count(0x37),
    /**
     * This OPTIONAL attribute gives the location of a member of a class, structure or union relative to the beginning
     * of the containing object. Its value is a LOCATION DESCRIPTION or a CONSTANT offset.
     */
    DW_AT_data_member_location(0x38),
    /**
     * This OPTIONAL attribute gives the column number of the source characters that constitute the declaration of an
     * entity.
     */
    DW_AT_decl_column(0x39),
    /**
     * This OPTIONAL attribute provides source declaration file numbers for an entity. The value is an unsigned integer
     * numerical CONSTANT that gives the index in to the file name table of a declaration file name.
     */
    DW_AT_decl_file(0x3a),
    /**
     * This OPTIONAL attribute encodes the source line numbers of declarations for an entity. The value is an unsigned
     * integral numerical CONSTANT that gives the line number of the source character that constitute the declaration.
     */
    DW_AT_decl_line(0x3b),
    /**
     * This OPTIONAL attribute (a FLAG) indicates whether this debugging information entry represents a non-defining
     * declaration of the associated entity.
     */
    DW_AT_declaration(0x3c),
    /**
     * This OPTIONAL attribute represents a list of values that are “matched” against the discriminant value.
     */
    DW_AT_discr_list(0x3d),
    /**
     * This attribute of a BASE TYPE debugging information entry describes how the base type is encoded.
     */
    DW_AT_encoding(0x3e),
    /**
     * This OPTIONAL attribute (a FLAG) indicates whether the name of a debugging information entry is visible outside the
     * current compilation unit
     */
    DW_AT_external(0x3f),
    /**
     * This OPTIONAL attribute describes the frame base address of the subroutine.
     */
    DW_AT_frame_base(0x40),
    /**
     * This OPTIONAL attribute is a REFERENCE to a “friend” of a class, structure, or union.
     */
    DW_AT_friend(0x41),
    /**
     * This OPTIONAL attribute is represented as an INTEGER CONSTANT that indicates how identifiers differing only in
     * alphabetic case are handled.
     */
    DW_AT_identifier_case(0x42),
    /**
     * This OPTIONAL attribute represents the information generated by the preprocessor. Its value is an INTEGER CONSTANT
     * that provides the offset into the macro debugging information table of the beginning of the macro source
     * information of a compilation unit
     */
    DW_AT_macro_info(0x43),
    /**
     * This OPTIONAL attribute describes a NAMELIST item. The attribute value is a REFERENCE to a debugging information
     * entry representing a variable that is described in a NAMELIST.
     */
    DW_AT_namelist_item(0x44),
    /**
     * This OPTIONAL attribute represents the priority of an entity.
     */
    DW_AT_priority(0x45),
    /**
     * This OPTIONAL attribute is a data location description that resolves to the base of a segment.
     */
    DW_AT_segment(0x46),
    /**
     * This OPTIONAL attribute allows a separate debugging information entry to serve as the declaration for an entity
     * given its definition.
     */
    DW_AT_specification(0x47),
    /**
     * This OPTIONAL attribute is a LOCATION DESCRIPTION that specifies the location of the frame of the statically
     * enclosing subprogram.
     */
    DW_AT_static_link(0x48),
    /**
     * This OPTIONAL attribute is a REFERENCE to the debugging information entry describing the type of the entity.
     */
    DW_AT_type(0x49),
    /**
     * This OPTIONAL attribute is a LOCATION DESCRIPTION that describes how an entity is located.
     */
    DW_AT_use_location(0x4a),
    /**
     * This OPTIONAL attribute is a FLAG that indicates whether a formal parameter entry is a true variable parameter.
     */
    DW_AT_variable_parameter(0x4b),
    /**
     * This OPTIONAL attribute represents the virtuality of a member function.
     */
    DW_AT_virtuality(0x4c),
    /**
     * This OPTIONAL attribute is a LOCATION DESCRIPTION of the entry for a virtual function within the virtual function
     * table of the containing class.
     */
    DW_AT_vtable_elem_location(0x4d),
    /**
     * This OPTIONAL attribute on array type entries allows access to whether or not memory as been allocated for the
     * array.
     */
    DW_AT_allocated(0x4e),
    /**
     * This OPTIONAL attribute On array type entries allows access to whether or not this arrays associated.
     */
    DW_AT_associated(0x4f),
    /**
     * This OPTIONAL attribute defines the location of the actual data in relation to the location of the object
     * described by the debugging information entry.
     */
    DW_AT_data_location(0x50),
    /**
     * This OPTIONAL attribute describes the byte length between elements of an array.
     */
    DW_AT_byte_stride(0x51),
    /**
     * This OPTIONAL attribute represents the entry location of a program.
     */
    DW_AT_entry_pc(0x52),
    /**
     * This OPTIONAL attribute is a flag that states all the strings are UTF8.
     */
    DW_AT_use_UTF8(0x53),
    /**
     * This OPTIONAL attribute represents classes and types that have been extended.
     */
    DW_AT_extension(0x54),
    /**
     * This OPTIONAL attribute describes non-contiguous address ranges of the code associated with an entity.
     */
    DW_AT_ranges(0x55),
    /**
     * This OPTIONAL attribute represents a target’s subroutine as being the target of a trampoline.
     */
    DW_AT_trampoline(0x56),
    /**
     * This OPTIONAL attribute specifies the source column number of the beginning of the function call of an inline.
     */
    DW_AT_call_column(0x57),
    /**
     * This OPTIONAL attribute determines the source file name with a compilation unit that had the call from the inline.
     */
    DW_AT_call_file(0x58),
    /**
     * This OPTIONAL attribute determines the line number of the beginning of the function call in the source file that
     * had the call from the inline.
     */
    DW_AT_call_line(0x59),
    /**
     * This OPTIONAL attribute represents language- and compiler- specific meaning of the debugged item.
     */
    DW_AT_description(0x5a),
    /**
     * This OPTIONAL attribute represents the binary scale factor to translate a number in to the number that should be
     * used for user display. This value should be of a positive or negative integer power of 2.
     */
    DW_AT_binary_scale(0x5b),
    /**
     * This OPTIONAL attribute represents the decimal scale factor to translate a number in to the number that should be
     * used for user display. This value should be of a positive or negative integer power of 10.
     */
    DW_AT_decimal_scale(0x5c),
    /**
     * This OPTIONAL attribute represents the scale factor of a fixed point data type.
     */
    DW_AT_small(0x5d),
    /**
     * This OPTIONAL attribute represents how the sign of a decimal is encoded.
     */
    DW_AT_decimal_sign(0x5e),
    /**
     * This OPTIONAL attribute represents the number of digits in the decimal data value
     */
    DW_AT_digit_count(0x5f),
    /**
     * This OPTIONAL attribute represents the picture string that determines the valid structure and any editing.
     */
    DW_AT_picture_string(0x60),
    /**
     * This OPTIONAL attribute marks a data member as mutable.
     */
    DW_AT_mutable(0x61),
    /**
     * This OPTIONAL attribute represents that the upper bound of the array is scaled by the number of threads.
     */
    DW_AT_threads_scaled(0x62),
    /**
     * This OPTIONAL attribute marks a member function as declared explicit.
     */
    DW_AT_explicit(0x63),
    /**
     * This OPTIONAL attribute represents the parameter that should have this pointer applied
     */
    DW_AT_object_pointer(0x64),
    /**
     * This OPTIONAL attribute represents the endianity of the data.
     */
    DW_AT_endianity(0x65),
    /**
     * This OPTIONAL attribute represents an elemental function that can be applied to any type of scalar data.
     */
    DW_AT_elemental(0x66),
    /**
     * This OPTIONAL attribute represents that a pure function cannot change the program state.
     */
    DW_AT_pure(0x67),
    /**
     * This OPTIONAL attribute represents that a recursive function can be applied to itself directly or indirectly.
     */
    DW_AT_recursive(0x68),
    /**
     * Start of the range of user-defined attribute codes.
     */
    DW_AT_lo_user(0x2000),
    /**
     * The entries from here to DW_AT_body_end carry codes between DW_AT_lo_user (0x2000) and
     * DW_AT_hi_user (0x3fff). A new code added in this block must stay inside that range and must
     * not repeat an existing id.
     */
    DW_AT_MIPS_fde(0x2001),
    DW_AT_MIPS_loop_begin(0x2002),
    DW_AT_MIPS_tail_loop_begin(0x2003),
    DW_AT_MIPS_epilog_begin(0x2004),
    DW_AT_MIPS_loop_unroll_factor(0x2005),
    DW_AT_MIPS_software_pipeline_depth(0x2006),
    DW_AT_MIPS_linkage_name(0x2007),
    DW_AT_MIPS_stride(0x2008),
    DW_AT_MIPS_abstract_name(0x2009),
    DW_AT_MIPS_clone_origin(0x200a),
    DW_AT_MIPS_has_inlines(0x200b),
    DW_AT_MIPS_stride_byte(0x200c),
    DW_AT_MIPS_stride_elem(0x200d),
    DW_AT_MIPS_ptr_dopetype(0x200e),
    DW_AT_MIPS_allocatable_dopetype(0x200f),
    DW_AT_MIPS_assumed_shape_dopetype(0x2010),
    DW_AT_MIPS_assumed_size(0x2011),
    /**
     * The codes jump from 0x2011 to 0x2101 here, and nothing in between is listed. Any code in
     * that gap reaching getAttribute yields null.
     */
    DW_AT_sf_names(0x2101),
    DW_AT_src_info(0x2102),
    DW_AT_mac_info(0x2103),
    DW_AT_src_coords(0x2104),
    DW_AT_body_begin(0x2105),
    /**
     * This is the last listed code below DW_AT_hi_user. Everything from 0x2107 to 0x3ffe has no
     * constant and is rejected when an abbreviation uses it.
     */
    DW_AT_body_end(0x2106),
    /**
     * End of the range of user-defined attribute codes.
     */
    DW_AT_hi_user(0x3fff);

    /**
     * This is the numeric attribute code as it appears in the abbreviation data, and it is the
     * only key getAttribute matches on. Constant order does not follow this value, so ordinal() is
     * not the attribute code.
     */
    private final int id;

    private Attribute(int id) {
        this.id = id;
    }

    /**
     * Finds the constant whose code equals id by scanning all constants in declaration order, so
     * ids must stay unique for a lookup to be unambiguous. Abbreviations passes each attribute
     * name it reads from an abbreviation table through here. Any code without a constant returns
     * null, and AbbrDef then rejects it with an IllegalArgumentException. Such codes include 0x04
     * to 0x08, 0x2012 and 0x2100. DW_AT_lo_user and DW_AT_hi_user are constants in their own
     * right, so 0x2000 and 0x3fff resolve to them rather than to null.
     */
    public static Attribute getAttribute(int id) {
        // values() returns a fresh copy of the constant array on every call, and the scan is
        // linear, so each lookup costs a copy plus up to one comparison per constant.
        for (final Attribute a : values())
            if (a.id == id)
                return a;

        // Null means the code is not listed here. Callers must check for it, because it is not an
        // error at this point.
        return null;
    }
}
