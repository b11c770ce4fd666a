/*
 * Rewrites a parent hpath into a child hpath using ordered regex/replacement pairs: the first
 * pattern found anywhere in the input wins, and its replacement is applied to every match.
 */
package com.torrazo.systemconsole.internal.plugin.jtag;

import com.torrazo.systemconsole.core.services.IHpathWrangler;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexpHpathWrangler implements IHpathWrangler {
    private final String[] regexReplace;

    /**
     * Arguments alternate pattern and replacement. A null array or entry throws
     * NullPointerException, and an empty or odd-length list throws IllegalArgumentException, so
     * each pattern has its replacement at the next index.
     */
    public RegexpHpathWrangler(final String... regexReplace) {
        if (regexReplace == null) {
            throw new NullPointerException();
        }
        for (final String entry : regexReplace) {
            if (entry == null) {
                throw new NullPointerException();
            }
        }
        if (regexReplace.length == 0 || (regexReplace.length & 1) != 0) {
            throw new IllegalArgumentException();
        }
        this.regexReplace = regexReplace;
    }

    @Override
    public Map<IHpathWrangler.Key, String> getChildInfo(final String parentHpath) {
        final Map<IHpathWrangler.Key, String> map = new EnumMap<IHpathWrangler.Key, String>(IHpathWrangler.Key.class);
        // Patterns are compiled on every call. When nothing matches, the map is empty. Example:
        // the pair ("/a$", "/b") turns "x/a" into "x/b".
        for (int i = 0; i < this.regexReplace.length; i += 2) {
            final String regex = this.regexReplace[i];
            final Pattern compile = Pattern.compile(regex);
            final Matcher matcher = compile.matcher(parentHpath);
            if (!matcher.find()) {
                continue;
            }
            final String replace = this.regexReplace[i + 1];
            final String result = matcher.replaceAll(replace);
            map.put(IHpathWrangler.Key.HPATH, result);
            break;
        }
        return map;
    }
}
