/*
 * Parses abbreviation tables from the debug_abbrev buffer and caches each one by its starting
 * offset. getAbbreviation takes a compilation unit header's abbreviation offset, parses or reuses
 * that table through getDebugAbbreviation, and then looks up one entry by code. Each entry lists
 * attribute and form pairs as AbbrDef objects that describe how a debugging information entry is
 * laid out.
 */
package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.dwarf.Attribute;
import com.torrazo.systemconsole.dwarf.Form;
import com.torrazo.systemconsole.dwarf.IAbbreviation;
import com.torrazo.systemconsole.dwarf.Tag;
import com.torrazo.systemconsole.internal.core.SystemObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Abbreviations extends SystemObject {
    final private ByteBuffer debug_abbrev;

    Abbreviations(final ISystemNode node, final ByteBuffer debug_abbrev) {
        super(node);
        this.debug_abbrev = debug_abbrev;
        node.putInterface(Abbreviations.class, this);
    }

    /**
     * Keyed first by table offset and then by abbreviation code, so each table is parsed once and
     * later calls only do map lookups.
     */
    Map<Integer, Map<Integer, AbbreviationEntry>> abbreviationMaps = new HashMap<Integer, Map<Integer, AbbreviationEntry>>();

    /**
     * Returns null when the table has no entry with this code.
     */
    public IAbbreviation getAbbreviation(final CompilationUnitHeader hdr, final int code) {
        final Map<Integer, AbbreviationEntry> abbrevs = getDebugAbbreviation(hdr.getAbbreviationOffset());
        if(abbrevs != null)
            return abbrevs.get(code);
        return null;
    }

    /**
     * @param offset Offset to start reading from
     * @return Map of the abbreviations.
     *         <p/>
     *         {@snippet :
     *         Abbreviation AT Offset 13243140
     *         Abbreviation Code: 15
     *      DW_TAG_subprogram [has children]
     *         DW_AT_abstract_origin:DW_FORM_ref_addr
     *         DW_AT_low_pc:DW_FORM_addr
     *         DW_AT_high_pc:DW_FORM_addr
     *         DW_AT_frame_base:DW_FORM_block1
     *         0:0
     *         }
     */
    Map<Integer, AbbreviationEntry> getDebugAbbreviation(final int offset) {
        final Integer key = new Integer(offset);
        Map<Integer, AbbreviationEntry> abbrevs = abbreviationMaps.get(key);
        if(abbrevs == null) {
            abbrevs = new HashMap<Integer, AbbreviationEntry>();
            abbreviationMaps.put(key, abbrevs);
            // Moves the position of the shared buffer, so any table can be read on demand in any
            // order.
            debug_abbrev.position(offset);

            final FormReader reader = new FormReader(debug_abbrev);
            // A table ends at a zero code or at the end of the buffer, whichever comes first.
            while(debug_abbrev.remaining() > 0) {
                final int code = (int)reader.getLEB128u();
                if(code == 0)
                    break;

                final int tag = (int)reader.getLEB128u();
                // The children flag is a single raw byte rather than a LEB128 value; any nonzero
                // value means the entry has children.
                final byte hasChildren = debug_abbrev.get();
                final AbbreviationEntry entry = new AbbreviationEntry(code, tag, hasChildren);
                // Reads name and form pairs until a pair with a zero name or form; for example,
                // the final 0:0 pair ends the list and is not stored.
                for(;;) {
                    final int name = (int)reader.getLEB128u();
                    final int form = (int)reader.getLEB128u();
                    if(name != 0)
                        entry.attributes.add(new AbbrDef(name, form));

                    if(name == 0 || form == 0)
                        break;
                }
                abbrevs.put(new Integer(code), entry);
            }
        }
        return abbrevs;
    }

    /**
     * One parsed abbreviation; attribute indexes follow their order in the table, and out-of-range
     * indexes return null instead of throwing.
     */
    static class AbbreviationEntry implements IAbbreviation {
        int code;
        int tag;
        private final boolean children;
        List<AbbrDef> attributes;

        AbbreviationEntry(final int code, final int tag, final byte hasChildren) {
            this.code = code;
            this.tag = tag;
            children = hasChildren != 0;
            attributes = new ArrayList<AbbrDef>();
        }

        public boolean hasChildren() {
            return children;
        }

        public Attribute getAttribute(final int i) {
            if(i < 0 || i >= attributes.size())
                return null;

            return attributes.get(i).attribute;
        }

        public int getAttributeCount() {
            return attributes.size();
        }

        public int getCode() {
            return code;
        }

        public Form getForm(final int i) {
            if(i < 0 || i >= attributes.size())
                return null;

            return attributes.get(i).form;
        }

        public Tag getTag() {
            return Tag.getTag(tag);
        }
    }

    static class AbbrDef {
        final Attribute attribute;
        final Form form;

        /**
         * Unknown attribute or form codes raise IllegalArgumentException, which stops parsing of
         * the whole table.
         */
        AbbrDef(final int attribute, final int form) {
            this.attribute = Attribute.getAttribute(attribute);
            if(this.attribute == null)
                throw new IllegalArgumentException("Unknown attribute code: " + attribute);
            this.form = Form.getForm(form);
            if(this.form == null)
                throw new IllegalArgumentException("Unknown form code: " + form);
        }

        @Override
        public String toString() {
            return attribute.toString() + ":" + form.toString();
        }
    }

}
