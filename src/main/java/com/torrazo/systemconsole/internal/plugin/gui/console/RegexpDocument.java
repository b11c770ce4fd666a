/*
 * Presents one element of another document as a styled document of its own, split into leaf runs
 * by a regular expression so each run can be drawn in its own style. The constructor takes a style
 * from the element, reads its pattern and optional Logger attribute, and scans the element's text
 * once, adding a MatchElement for each gap and each match; the run list is filled only there. The
 * wrapper is its own root element and offsets stay absolute in the wrapped document. Text,
 * listener, property and position calls go straight to that document, style lookups go to the
 * shared RegexpContext, and the attribute setters throw.
 */
package com.torrazo.systemconsole.internal.plugin.gui.console;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;

/**
 * 
 * The purpose of this document implementation is to apply multiple
 * styles according to the regular expression specified in the
 * creation context. If there is no pattern style attribute at the specified
 * element, it will simply apply the default style.
 *
 * The style name is read from the element attribute "stylename".
 * If not found, "default" is taken as style name. If this lookup fails,
 * the default style from the StyleContext is taken.
 * 
 */
public class RegexpDocument implements StyledDocument, Element {

    /**
     * The wrapped element; it gives the offset range and the document that every text call goes
     * to.
     */
    private Element mapped;

    /**
     * Leaf run with one style; offsets are stored relative to the wrapped element's start and made
     * absolute on read, so a run 2..4 in an element starting at 100 reports 102..104.
     */
    class MatchElement implements Element {
        private Style style;
        private int relativeStart;
        private int relativeEnd;

        MatchElement(Style style, int start, int end) {
            this.style = style;
            this.relativeStart = start;
            this.relativeEnd = end;
        }

        public AttributeSet getAttributes() {
            return style;
        }

        public Document getDocument() {
            return RegexpDocument.this;
        }

        /**
         * Runs are leaves, so child queries return null, zero and -1.
         */
        public Element getElement(int index) {
            return null;
        }

        public int getElementCount() {
            return 0;
        }

        public int getElementIndex(int offset) {
            return -1;
        }

        public int getEndOffset() {
            return RegexpDocument.this.getStartOffset()+relativeEnd;
        }

        public String getName() {
            return style.getName();
        }

        public Element getParentElement() {
            return RegexpDocument.this;
        }

        public int getStartOffset() {
            return RegexpDocument.this.getStartOffset()+relativeStart;
        }

        public boolean isLeaf() {
            return true;
        }

        @Override
        public String toString() {
            int start = getStartOffset();
            int end = getEndOffset();
            String text = "??";
            try {
                // Any failure reading the text leaves "??" in the result.
                text = getDocument().getText(start, end-start);
            } catch (Throwable t) {}
            return String.format("[%s,%d,%d] %s", getName(), start, end, text);
        }
    }

    private RegexpContext context;
    private String name;

    /**
     * Runs in text order, covering the element's range without overlap.
     */
    private List<MatchElement> matches;

    /**
     * Constructs a wrapped element by applying the text model
     * of a root element to the regexp document instance.
     *
     * @param elem root of the text model
     */
    public RegexpDocument(Element elem, RegexpContext context) {
        mapped = elem;
        matches = new LinkedList<MatchElement>();
            // The element's style supplies the name, the pattern and a Logger stored under the
            // attribute key "Logger"; when that attribute is missing nothing is logged.
            Style dflt = getDefaultStyle(elem, context);
            name = dflt.getName();
            Pattern p = context.getPattern(dflt);
            this.context = context;
        Logger log = (Logger) dflt.getAttribute("Logger");
            int start = elem.getStartOffset();
            int end = elem.getEndOffset();
            // offs and every run offset are relative to the element start, and len spans the whole
            // element.
            int offs = 0;
            int len = end-start;
            // Without a pattern the whole element is a single run in the default style.
            if (p == null) {
                MatchElement e = new MatchElement(dflt, offs, len);
                matches.add(e);
            if (log != null) log.info("No pattern: "+e.toString());
            } else {
                // If the text can't be read, the run list stays as built so far, possibly empty.
                try {
                    // Reads with absolute offsets, since getText goes to the wrapped document.
                    String text = getText(start, len);
                    Matcher m = p.matcher(text);
                    if (log != null) log.info("Applying pattern to: "+text);
                    if (log != null) log.info("Pattern: "+p.pattern());
                    while (m.find()) {
                        // The run takes the first capturing group that took part in the match, or
                        // the whole match (group 0) when none did. Example: pattern (\d+)|([a-z]+)
                        // on "ab12" with len 4 gives run 0..2 in group 2's style, then 2..4 in
                        // group 1's style.
                        int grp = 0; // found matching attribute
                        for (int i=1; i<=m.groupCount(); i++) {
                            if (m.start(i) != -1) {
                                grp = i;
                                break;
                            }
                        }
                        int m0 = m.start(grp);
                        int m1 = m.end(grp);
                        // Unmatched text between the previous run and this match becomes a
                        // default-style run.
                        if (m0 > offs) {
                            MatchElement e = new MatchElement(dflt, offs, m0);
                            matches.add(e);
                            if (log != null) log.info(e.toString());
                        }
                        MatchElement e = new MatchElement(context.getStyleForCapturingGroup(p, grp), m0, m1);
                        matches.add(e);
                        if (log != null) log.info(e.toString());
                        offs = m1;
                    }
                    // Text after the last match becomes a final default-style run.
                    if (offs < len) {
                        MatchElement e = new MatchElement(dflt, offs, len);
                        matches.add(e);
                        if (log != null) log.info(e.toString());
                    }
                } catch (BadLocationException e) {
                }
            }
    }

    /**
     * Without a stylename attribute, attributes that are themselves a Style are used as they are;
     * otherwise the named style, or "default", is looked up, falling back to the context's default
     * style.
     */
    Style getDefaultStyle(Element elem, RegexpContext context) {
        AttributeSet attr = elem.getAttributes();
        String name = (String)attr.getAttribute(RegexpContext.STYLE_NAME_KEY);
        if (name == null && attr instanceof Style) {
            return (Style)attr;
        } else {
            name = (name != null) ? name : "default";
            Style dflt = context.getStyle(name);
            dflt = (dflt != null) ? dflt : context.getDefaultStyle();
            return dflt;
        }
    }
    
    /**
     * The root reports the context default style, not the style chosen for the element.
     */
    public AttributeSet getAttributes() {

        return context.getDefaultStyle();
    }

    public Document getDocument() {
        return this;
    }

    public Element getElement(int index) {
        return matches.get(index);
    }

    public int getElementCount() {
        return matches.size();
    }

    /**
     * Linear scan over half-open ranges: an offset equal to a run's end belongs to the next run,
     * and an offset outside every run, such as the element end, gives -1.
     */
    public int getElementIndex(int offset) {

        int index = -1;
        for (MatchElement e: matches) {
            index++;
            if ((offset >= e.getStartOffset())
                    && (offset < e.getEndOffset())) {
                return index;
            }
        }
        return -1;
    }

    public int getEndOffset() {
        return mapped.getEndOffset();
    }

    public String getName() {
        return name;
    }

    public Element getParentElement() {
        return mapped;
    }

    public int getStartOffset() {
        return mapped.getStartOffset();
    }

    public boolean isLeaf() {
        return false;
    }

    public Style addStyle(String name, Style parent) {
        return context.addStyle(name, parent);
    }

    public Color getBackground(AttributeSet attr) {
        return context.getBackground(attr);
    }

    /**
     * Null where getElementIndex finds no run.
     */
    public Element getCharacterElement(int pos) {
        int index = getElementIndex(pos);
        if (index >= 0) return getElement(index);
        else return null;
    }

    public Font getFont(AttributeSet attr) {
        return context.getFont(attr);
    }

    public Color getForeground(AttributeSet attr) {
        return context.getForeground(attr);
    }

    /**
     * The style of the run holding pos, or null outside all runs.
     */
    public Style getLogicalStyle(int pos) {
        Element e = getCharacterElement(pos);
        if (e != null) {
            return ((MatchElement)e).style;
        } else {
            return null;
        }
    }

    public Element getParagraphElement(int pos) {
        return null;
    }

    public Style getStyle(String name) {
        return context.getStyle(name);
    }

    public void removeStyle(String name) {
        context.removeStyle(name);
    }

    /**
     * Styles come only from the pattern, so the attribute and style setters throw
     * UnsupportedOperationException.
     */
    public void setCharacterAttributes(int offset, int length, AttributeSet s, boolean replace) {
        throw new UnsupportedOperationException();
    }

    public void setLogicalStyle(int pos, Style s) {
        throw new UnsupportedOperationException();
    }

    public void setParagraphAttributes(int offset, int length, AttributeSet s, boolean replace) {
        throw new UnsupportedOperationException();
    }

    /**
     * Listeners attach to the wrapped document, so they hear every change to it, not only those
     * inside this element.
     */
    public void addDocumentListener(DocumentListener listener) {
        mapped.getDocument().addDocumentListener(listener);
    }

    public void addUndoableEditListener(UndoableEditListener listener) {
        mapped.getDocument().addUndoableEditListener(listener);
    }

    public Position createPosition(int offs) throws BadLocationException {
        return mapped.getDocument().createPosition(offs);
    }

    public Element getDefaultRootElement() {
        return this;
    }

    /**
     * Position at the element end in the wrapped document; null if that offset is rejected.
     */
    public Position getEndPosition() {
        try {
            return createPosition(getEndOffset());
        } catch (BadLocationException ble) {
            return null;
        }
    }

    /**
     * Length of the element range, not of the whole wrapped document, while the other offsets here
     * stay absolute.
     */
    public int getLength() {
        return mapped.getEndOffset()-mapped.getStartOffset();
    }

    public Object getProperty(Object key) {
        return mapped.getDocument().getProperty(key);
    }

    public Element[] getRootElements() {
        return new Element[] { this };
    }

    public Position getStartPosition() {
        try {
            return createPosition(getStartOffset());
        } catch (BadLocationException ble) {
            return null;
        }
    }

    public void getText(int offset, int length, Segment txt) throws BadLocationException {
        mapped.getDocument().getText(offset, length, txt);
    }

    public String getText(int offset, int length) throws BadLocationException {
        return mapped.getDocument().getText(offset, length);
    }

    public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
        mapped.getDocument().insertString(offset, str, a);
    }

    public void putProperty(Object key, Object value) {
        mapped.getDocument().putProperty(key, value);
    }

    public void remove(int offs, int len) throws BadLocationException {
        mapped.getDocument().remove(offs, len);
    }

    public void removeDocumentListener(DocumentListener listener) {
        mapped.getDocument().removeDocumentListener(listener);
    }

    public void removeUndoableEditListener(UndoableEditListener listener) {
        mapped.getDocument().removeUndoableEditListener(listener);
    }

    public void render(Runnable r) {
        mapped.getDocument().render(r);
    }

}
