package com.torrazo.systemconsole.dwarf;

/**
 * The value of one attribute of a debugging information entry, as read in its form.
 */
public interface IAttributeValue {

    public Form getForm();

    /**
     * @return a Number, a String or a ByteBuffer (block forms)
     */
    public Object getValue();
}
