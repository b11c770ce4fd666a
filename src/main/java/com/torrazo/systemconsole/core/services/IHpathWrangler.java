package com.torrazo.systemconsole.core.services;

import java.util.Map;

/**
 * Gives the hierarchy path of a node's child from the hierarchy path of the node.
 */
public interface IHpathWrangler
{
    public enum Key { HPATH }

    /** Empty when the parent path does not lead to a child. */
    Map<Key, String> getChildInfo(String parentHpath);
}
