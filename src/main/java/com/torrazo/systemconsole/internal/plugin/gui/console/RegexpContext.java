package com.torrazo.systemconsole.internal.plugin.gui.console;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleContext;

/**
 * This style context allows additional style attributes:
 * RegexpContext.PATTERN_KEY specifies the regular expression used to split the text
 * into sub-attributes. Style names are registered per pattern and looked up by
 * capturing group index. Names must match StyleContext stylenames. The special
 * style name "default" specifies the style to use if any of the name lookups
 * fail.
 */
public class RegexpContext extends StyleContext {

	public final static String PATTERN_KEY = "pattern"; // Pattern pattern

	public final static String STYLE_NAME_KEY = "stylename"; // used in elements

    /**
     * Pairs a pattern with style names indexed by capturing group. Index 0 is the name used for
     * the whole match.
     */
    private static class RegexpStyles {
        Pattern pattern;
        List<String> styles;
    }

    /**
     * Pattern does not override equals or hashCode, so lookups match only the same instance that
     * was passed to addPattern.
     */
    private Map<Pattern, RegexpStyles> patterns;

    public RegexpContext() {
        super();
        patterns = new HashMap<Pattern, RegexpStyles>();
    }

    public void setPattern(Style style, Pattern pattern) {
        style.addAttribute(PATTERN_KEY, pattern);
    }

    public Pattern getPattern(AttributeSet attributes) {
        return (Pattern) attributes.getAttribute(PATTERN_KEY);
    }

    /**
     * Registering the same instance again replaces its earlier style list.
     */
    public void addPattern(Pattern pattern, List<String> styles) {
        RegexpStyles r = new RegexpStyles();
        r.pattern = pattern;
        r.styles = styles;
        patterns.put(pattern, r);
    }

    /**
     * Falls back to the default style when the pattern is unregistered, the group is out of range,
     * or the name is unknown. Example: with three names, groups 0 to 2 resolve and group 3 gets
     * the default.
     */
    public Style getStyleForCapturingGroup(Pattern pattern, int group) {
        RegexpStyles r = patterns.get(pattern);
        if (r != null && group >= 0 && group < r.styles.size()) {
            String name = r.styles.get(group);
            Style s = getStyle(name);
            if (s != null) {
                return s;
            }
        }
        return getDefaultStyle();
    }

    /**
     * "default" is the name StyleContext gives its own default style.
     */
    public Style getDefaultStyle() {
        return getStyle("default");
    }
}
