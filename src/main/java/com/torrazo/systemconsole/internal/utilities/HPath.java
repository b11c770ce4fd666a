package com.torrazo.systemconsole.internal.utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * HPath is a hierarchical name of things to search for.  Format is
 * a name_spec{|name_spec}, e.g. "level1_class:level1_instance|level2_instance".  The
 * description of what is at each exact matching level can be omitted, in which case
 * the names must match.  Each name must match as a string, although comparisons are
 * not case sensitive.  Note that ' ' inside names is not stripped out but is instead
 * preserved in names.
 *
 */
public final  class HPath implements Comparable<HPath> {
    /**
     * The blank string produces no levels, so EMPTY has zero levels.
     */
    public  final static HPath EMPTY = create("");

    public static HPath create(String string) {
        // Null gives null here, whereas the constructor throws NullPointerException.
        if (string == null) return null;
        return new HPath(string);
    }
    
    private final List<HPathComponent>  levels; 

    /**
     * Create the path specified by the spec argument.
     * @param string
     */
    public HPath(String string) {
        this(makeLevels(Collections.<HPathComponent>emptyList(), string));
    }

    /**
     * Create the path with the given pre-existing levels to support prefix().
     * @param levels
     */
    private HPath(List<HPathComponent> levels) {
        this.levels = levels;
    }

    private static List<HPathComponent> makeLevels(List<HPathComponent> prefix, String string) {
        if (string == null) throw new NullPointerException();
        string = string.trim();
        // For a blank string the prefix list itself is returned, so append("") shares this path's
        // levels.
        if (string.length() == 0) return prefix;
        // Parts are not trimmed one by one: " a | b " becomes "a " and " b". Java's split drops
        // trailing empties, so "a|" gives one level, while "|a" gives an empty first level.
        String[] parts   = string.trim().split("\\|");
        List<HPathComponent> result  = new ArrayList<HPathComponent>(prefix.size() + parts.length);
        result.addAll(prefix);
        for (String part : parts) {
            result.add(new HPathComponent(part));
        }
        return result;
    }
    @Override
    public int hashCode() {
        // Consistent with equals because the component hash ignores entity and case.
        return levels.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final HPath other = (HPath) obj;
        if (!this.levels.equals(other.levels)) return false;
        return true;
    }
    @Override
    public int compareTo(HPath other) {
        int r;
        for (int i = 0; i < Math.min(levels.size(), other.levels.size()); i++) {
            // Orders by instance name only, ignoring case. On a shared prefix the shorter path
            // sorts first, so "a|b" comes before "a|b|c".
            r = this.levels.get(i).getInstance().compareToIgnoreCase(other.levels.get(i).getInstance());
            if (r != 0) return r;
        }
        r = levels.size() - other.levels.size();
        return r;
    }
    public boolean isPrefixOf(HPath other) {
        if (other == null) return false;
        if (this.levels.size() > other.levels.size()) return false;
        for (int i = 0; i < this.levels.size(); i++) {
            HPathComponent  c  = this.levels.get(i);
            HPathComponent  oc = other.levels.get(i);
            // Component equality ignores case, and a missing entity matches any entity.
            if (!c.equals(oc)) return false;
        }
        return true;
    }

    public static HPath commonPrefix(HPath... paths) {
        // No paths gives EMPTY.
        if (paths == null || paths.length == 0) return HPath.EMPTY;
        HPath   first = paths[0];
        int     n     = first.levels.size();
        HPath   other;
        for (int i = 1; i < paths.length; i++) {
            other = paths[i];
            // n shrinks to the shortest path, then to the first level that differs from the first
            // path.
            if (n > other.levels.size()) n = other.levels.size();
            for (int j = 0; j < n; j++) {
                if (!first.levels.get(j).equals(other.levels.get(j))) {
                    n = j;
                    break;
                }
            }
        }
        HPathComponent   l, merged;
        List<HPathComponent> newLevels = new ArrayList<HPathComponent>(n);
        boolean              match = true;
        for (int j = 0; j < n; j++) {
            l      = first.levels.get(j);
            merged = l;
            for (int i = 1; i < paths.length; i++) {
                // merge returns one of its two arguments and keeps the first entity found, so "x"
                // merged with "t:x" gives "t:x".
                merged = merged.merge(paths[i].levels.get(j));
            }
            newLevels.add(merged);
            // An identity check is enough because merge never builds a new component.
            if (l != merged) match = false;
        }
        // Returns the first path itself when nothing was cut and no entity was added.
        if (n == first.levels.size() && match) return first;
        return new HPath(newLevels);
    }

    /**
     * Locate the pattern in this path.
     * @return the level index of the first match, or -1 if not found
     */
    public int find(String string) {
        List<HPathComponent> matchLevels = makeLevels(Collections.<HPathComponent>emptyList(), string);
        // A blank pattern never matches.
        if (matchLevels.size() == 0) return -1;
        boolean   match;
        // Stops at the last start index where the pattern still fits. A pattern longer than the
        // path gives -1.
        for (int i = 0; i < this.levels.size() - matchLevels.size() + 1; i++) {
            match = true;
            for (int j = 0; match && j < matchLevels.size(); j++) {
                if (!this.levels.get(i + j).equals(matchLevels.get(j))) {
                    match = false;
                }
            }
            if (match) return i;
        }
        return -1;
    }
    /**
     * Return number of levels
     * @return number of levels
     */
    public int getLevels() {
        return levels.size();
    }

    /**
     * Return the levels, from most global to most specific.
     * @return
     */
    public List<HPathComponent> getLevelParts() {
        return Collections.unmodifiableList(levels);
    }

    /**
     * Return a new HPath with the given number of levels.
     * @param levelCount
     * @return
     */
    public HPath prefix(int levelCount) {
        // A non-positive count gives a path with no levels, which equals EMPTY.
        if (levelCount <= 0) return new HPath(Collections.<HPathComponent>emptyList());
        // When no truncation is needed, this instance is returned.
        if (levelCount >= levels.size()) return this;
        List<HPathComponent>  newLevels = new ArrayList<HPathComponent>();
        for (int i = 0; i < levelCount; i++) {
            newLevels.add(levels.get(i));
        }
        return new HPath(newLevels);
    }

    /**
     * Create a new hierarchical location by appending a new part.
     * @param string
     * @return
     */
    public HPath append(String string) {
        // Builds a new list from this path's levels plus the parsed parts. This path is left
        // unchanged.
        return new HPath(makeLevels(this.levels, string));
    }

    @Override
    public String toString() {
        return suffix(0);
    }

    public String suffix(int skipLevels) {
        // A negative skip count is treated as zero.
        if (skipLevels < 0) skipLevels = 0;
        StringBuilder sb = new StringBuilder();
        HPathComponent part;
        for (int i = skipLevels; i < levels.size(); i++) {
            part = levels.get(i);
            // Output has the form "entity:instance|instance". The trailing '|' is cut below, and
            // no levels gives "".
            if (part.entity != null) sb.append(part.entity).append(':');
            sb.append(part.instance).append('|');
        }
        if (sb.length() > 0) sb.setLength(sb.length()-1);
        return sb.toString();
    }

    public static class HPathComponent {
        final String entity;
        final String instance;
        HPathComponent(String name) {
            // Splits at the first ':', so "a:b:c" has entity "a" and instance "b:c". Without ':'
            // the entity is null.
            int   index = name.indexOf(':');
            this.entity   =   index >= 0 ? name.substring(0, index)   : null;
            this.instance =   index >= 0 ? name.substring(index + 1) : name;
        }
        HPathComponent(String typeName, String instanceName) {
            this.entity   = typeName;
            this.instance = instanceName;
        }

        public String getEntity() {
            return entity;
        }

        public String getInstance() {
            return instance;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // entity is left out because equals treats a missing entity as matching any entity
            result = prime * result + instance.toLowerCase().hashCode();
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            final HPathComponent other = (HPathComponent) obj;
            if (!instance.equalsIgnoreCase(other.instance))
                return false;
            // Entities are compared only when both sides have one.
            if (entity != null && other.entity != null && !entity.equalsIgnoreCase(other.entity))
                return false;
            return true;
        }

        private HPathComponent merge(HPathComponent other) {
            // Keeps this component unless only the other one has an entity.
            if  (this.entity == null && other.entity != null)   return other;
            return this;
        }

        @Override
        public String toString() {
            return entity != null ? entity + ":" + instance : instance;
        }
    }
}
