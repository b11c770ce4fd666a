package com.torrazo.systemconsole.dwarf;

/**
 * One entry of .debug_abbrev: the tag and the attribute/form list that a debugging information
 * entry with this code carries.
 */
public interface IAbbreviation {

    public int getCode();

    public Tag getTag();

    public boolean hasChildren();

    public int getAttributeCount();

    public Attribute getAttribute(int i);

    public Form getForm(int i);
}
