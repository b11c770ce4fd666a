/*
 * Static helpers that copy a collection of memory ranges into a new linked list, in iteration
 * order.
 */
package com.torrazo.systemconsole.monitor.internal;

import com.torrazo.systemconsole.monitor.IMemoryRange;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("ucd")
public class UtilsMemoryRange {

    public static List<IMemoryRange> collection2list(Collection<IMemoryRange> accesses) {
        List<IMemoryRange> list = new LinkedList<IMemoryRange>();
        for (IMemoryRange c: accesses) {
            list.add(c);
        }
        return list;
    }

    /**
     * The copy, not the input collection, is passed to MemoryRange.tidy, and tidy's result is
     * returned.
     */
    public static List<IMemoryRange> collection2tidylist(Collection<IMemoryRange> collection) {
        List<IMemoryRange> list = new LinkedList<IMemoryRange>();
        for (IMemoryRange c: collection) {
            list.add(c);
        }
        return MemoryRange.tidy(list);
    }

}
