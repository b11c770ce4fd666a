/*
 * Editor kit for an interactive console pane: it loads monospaced stdin, stdout, stderr and
 * completion styles into the shared regexp context, creates a ConsoleDocument as the default
 * document, and wraps the root view in a CompletionView that it keeps for the completion actions.
 * Two input maps are built once per kit; install puts the default map in front of the pane's own
 * map and deinstall puts the pane's map back, so install must run before deinstall. The nested
 * actions find their pane through the event, cast its document to ConsoleDocument and its kit to
 * ConsoleKit, and hand history and completion work to those objects. Typing and backspace move the
 * caret past the start of input before editing, while newline and Home only reposition the caret.
 */
package com.torrazo.systemconsole.internal.plugin.gui.console;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Caret;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.TextAction;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class ConsoleKit extends RegexpKit implements ViewFactory {

    /**
     * Root view made by the latest createRootView call; null until the pane builds its views, and
     * the completion actions reach it through getCompletionView.
     */
    private CompletionView completionView;
    /**
     * Keys for while a completion list is open: Enter and Tab commit, Escape aborts, the arrows
     * move the choice, and backspace and printable ASCII still edit; this kit only builds and
     * exposes the map.
     */
    private InputMap completionInputMap;
    /**
     * Keys for normal console use; install places this map in front of the pane's own map so keys
     * bound nowhere here still fall through.
     */
    private InputMap defaultInputMap;

    public ConsoleKit() {
        defaultInputMap = new InputMap();
        completionInputMap = new InputMap();

        // Up and Down step through the command history instead of moving the caret between lines.
        defaultInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), PREVIOUS_HISTORY);
        defaultInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), NEXT_HISTORY);
        // Ctrl+Space and Tab both open completion; in the completion map Tab commits instead.
        defaultInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK), COMPLETION_OPEN);
        defaultInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0, false), COMPLETION_OPEN);
        defaultInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK), DefaultEditorKit.selectAllAction);

        completionInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), COMPLETION_COMMIT);
        completionInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), COMPLETION_COMMIT);
        completionInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), COMPLETION_ABORT);
        completionInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), COMPLETION_NEXT);
        completionInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), COMPLETION_PREV);
        completionInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), DefaultEditorKit.deletePrevCharAction);
        // Each printable ASCII character from space (0x20) through tilde (0x7e) goes to guarded
        // typing, so text typed while the list is open passes the start-of-input check; 0x7f is
        // excluded.
        for (char c = 0x20; c < 0x7f; c++) {
            completionInputMap.put(KeyStroke.getKeyStroke(c), GUARDED_TYPING);
        }

        // Styles go into the shared context here, before any document is created from it.
        loadDefaultStyles(getRegexpContext());
    }

    /**
     * The three stream styles inherit font family and size from the default style; completion
     * inherits from stdin, so it keeps the black foreground and adds a light gray background.
     */
    protected void loadDefaultStyles(RegexpContext context) {
        // StyleContext creates the style named "default" itself, so this lookup finds it.
        Style ds = context.getDefaultStyle();
        StyleConstants.setFontFamily(ds, "Monospaced");
        StyleConstants.setFontSize(ds, 12);

        Style stdin = context.addStyle(ConsoleDocument.STDIN_STYLE, ds);
        StyleConstants.setForeground(stdin, Color.BLACK);
        Style stdout = context.addStyle(ConsoleDocument.STDOUT_STYLE, ds);
        StyleConstants.setForeground(stdout, Color.DARK_GRAY);
        Style stderr = context.addStyle(ConsoleDocument.STDERR_STYLE, ds);
        StyleConstants.setForeground(stderr, Color.RED);
        Style comp = context.addStyle(ConsoleDocument.COMPLETION_STYLE, stdin);
        StyleConstants.setBackground(comp, Color.LIGHT_GRAY);
    }

    public CompletionView getCompletionView() {
        return completionView;
    }

    public InputMap getCompletionInputMap() {
        return completionInputMap;
    }

    public InputMap getDefaultInputMap() {
        return defaultInputMap;
    }

    public ViewFactory getViewFactory() {
        return this;
    }

    @Override
    public void deinstall(JEditorPane c) {
        // Restores the map that was the pane's own before install, dropping this kit's default
        // bindings; it relies on install having set that parent.
        super.deinstall(c);
        c.setInputMap(JComponent.WHEN_FOCUSED,
                defaultInputMap.getParent());
    }

    @Override
    public void install(JEditorPane c) {
        super.install(c);
        // Chaining to the pane's current map keeps its standard bindings for every key this map
        // does not cover, while keys bound here take precedence.
        defaultInputMap.setParent(c.getInputMap());
        c.setInputMap(JComponent.WHEN_FOCUSED, defaultInputMap);
        Keymap k = c.getKeymap();
        // Key-typed events with no binding go through guarded typing, so printable input aimed at
        // the output area lands at the end of the input; the ALWAYS_UPDATE policy set next makes
        // the caret follow document changes even when they are not made on the event dispatch
        // thread.
        k.setDefaultAction(new GuardedRegionTyping());
        ((DefaultCaret) c.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
    }

    @Override
    protected View createRootView(Element elem) {
        // Each call replaces the stored view, so the completion actions address the view of the
        // most recently built root.
        completionView = new CompletionView(new BoxView(elem, BoxView.Y_AXIS));
        return completionView;
    }

    @Override
    public Document createDefaultDocument() {
        // The document shares this kit's context, so the styles loaded in the constructor apply to
        // it.
        return new ConsoleDocument(getRegexpContext());
    }

    @Override
    public Action[] getActions() {
        // augmentList lets entries of the second list replace same-named ones from the first, so
        // BeginOfLine, NewlineAction and DeletePrevCharAction override the standard line-start,
        // insert-break and backspace actions.
        return TextAction.augmentList(super.getActions(), defaultActions);
    }

    /**
     * Action names; the input maps bind keystrokes to these strings and the actions in
     * defaultActions carry the same names.
     */
    public static final String PREVIOUS_HISTORY = "previousHistory";
    public static final String NEXT_HISTORY = "nextHistory";
    public static final String COMPLETION_OPEN = "completionOpen";
    public static final String COMPLETION_COMMIT = "completionCommit";
    public static final String COMPLETION_ABORT = "completionAbort";
    public static final String COMPLETION_NEXT = "completionNext";
    public static final String COMPLETION_PREV = "completionPrev";
    public static final String GUARDED_TYPING = "guardedTyping";

    /**
     * One static set of actions serves every kit and pane; each action finds its pane from the
     * event, and only CompletionClose holds a field, fixed when it is built.
     */
    private static final Action[] defaultActions = {
        new PreviousHistory(PREVIOUS_HISTORY),
        new NextHistory(NEXT_HISTORY),
        new CompletionOpen(COMPLETION_OPEN),
        new CompletionClose(COMPLETION_COMMIT, true),
        new CompletionClose(COMPLETION_ABORT, false),
        new CompletionNext(COMPLETION_NEXT),
        new CompletionPrev(COMPLETION_PREV),
        new BeginOfLine(),
        new GuardedRegionTyping(),
        new NewlineAction(),
        new DeletePrevCharAction()
    };

    /**
     * Inserts the line break at the caret, then moves the caret to the document end so the next
     * typing continues there.
     */
    static class NewlineAction extends DefaultEditorKit.InsertBreakAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            super.actionPerformed(e);
            JTextComponent target = getTextComponent(e);
            if (target != null) {
                int end = target.getDocument().getLength();
                target.getCaret().setDot(end);
            }
        }
    }

    /**
     * Backspace that keeps deletions at or after the start of input. A selection wholly before it
     * is dropped and the caret goes to the document end, after which the one character before the
     * end is removed; a selection straddling it collapses to its later end and the character
     * before that end is removed; a selection inside the input is removed whole. Example: start of
     * input 10, dot 12, mark 7 gives caret 12 and removes the character at 11.
     */
    static class DeletePrevCharAction extends TextAction {
        DeletePrevCharAction() {
            super(DefaultEditorKit.deletePrevCharAction);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            JTextComponent target = getTextComponent(e);
            boolean beep = true;
            if ((target != null) && target.isEditable()) {
                ConsoleDocument doc = (ConsoleDocument) target.getDocument();
                try {
                    Caret caret = target.getCaret();
                    int dot = caret.getDot();
                    int mark = caret.getMark();
                    int inputOffs = doc.getStartOfInput();
                    if (dot < inputOffs && mark < inputOffs) {
                        // completely before input
                        int pos = doc.getLength();
                        caret.setDot(pos);
                        dot = mark = pos;
                    } else if (dot < inputOffs || mark < inputOffs) {
                        // partially before input
                        int pos = Math.max(dot, mark);
                        caret.setDot(pos);
                        dot = mark = pos;
                    }
                    if (dot != mark) {
                        doc.remove(Math.min(dot, mark), Math.abs(dot - mark));
                        beep = false;
                    } else if (dot > 0) {
                        /* delete both chars when the previous char is a surrogate pair */
                        int delChars = 1;
                        // Example: with a high surrogate at dot-2 and a low surrogate at dot-1,
                        // both chars are removed so no half pair is left; any other pair takes the
                        // single-char deletion.
                        if (dot > 1) {
                            String dotChars = doc.getText(dot - 2, 2);
                            char c0 = dotChars.charAt(0);
                            char c1 = dotChars.charAt(1);
                            if (c0 >= '\uD800' && c0 <= '\uDBFF' && c1 >= '\uDC00' && c1 <= '\uDFFF') {
                                delChars = 2;
                            }
                        }
                        doc.remove(dot - delChars, delChars);
                        beep = false;
                    }
                } catch (BadLocationException bl) {
                }
            }
            // Feedback is given when nothing was removed: the pane was missing or not editable,
            // the caret sat at 0 with no selection, or an offset was out of range.
            if (beep) {
                UIManager.getLookAndFeel().provideErrorFeedback(target);
            }
        }
    }

    /**
     * Default key-typed action: it inserts the typed text, first moving the caret to the document
     * end when the caret or mark lies before the start of input, which also discards that
     * selection.
     */
    static class GuardedRegionTyping extends TextAction {
        GuardedRegionTyping() {
            super(GUARDED_TYPING);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            JTextComponent target = getTextComponent(e);
            if ((target != null) && (e != null)) {
                if ((!target.isEditable()) || (!target.isEnabled())) {
                    return;
                }
                String content = e.getActionCommand();
                int mod = e.getModifiers();
                // ALT_MASK and CTRL_MASK are different bits, so the two masked values are equal
                // only when neither Alt nor Ctrl is held; any other combination inserts nothing.
                if ((content != null) && (content.length() > 0)
                        && ((mod & ActionEvent.ALT_MASK) == (mod & ActionEvent.CTRL_MASK))) {
                    char c = content.charAt(0);
                    // Control characters below 32 and DEL (127) are not inserted.
                    if (c < 32 || c == 127) {
                        return;
                    }
                    ConsoleDocument doc = (ConsoleDocument) target.getDocument();
                    int offs = doc.getStartOfInput();
                    Caret caret = target.getCaret();
                    // caret or mark before input, move caret to the end then insert
                    if (caret.getDot() < offs
                            || caret.getMark() < offs) {
                        caret.setDot(doc.getLength());
                    }
                    target.replaceSelection(content);
                }
            }
        }
    }

    /**
     * Home moves the caret to the start of input rather than the start of the line; the cast
     * expects the component to be a JEditorPane.
     */
    static class BeginOfLine extends TextAction {
        BeginOfLine() {
            super(DefaultEditorKit.beginLineAction);
        }

        public void actionPerformed(ActionEvent e) {
            JEditorPane editor = (JEditorPane) getTextComponent(e);
            if (editor != null) {
                ConsoleDocument doc = (ConsoleDocument) editor.getDocument();
                editor.getCaret().setDot(doc.getStartOfInput());
            }
        }
    }

    /**
     * Forwards to the completion view of this pane's kit, which getCompletionView returns as set
     * by the last createRootView.
     */
    static class CompletionNext extends TextAction {
        CompletionNext(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent e) {
            JEditorPane editor = (JEditorPane) getTextComponent(e);
            if (editor != null) {
                ConsoleKit kit = (ConsoleKit) editor.getEditorKit();
                kit.getCompletionView().completionNext();
            }
        }
    }

    static class CompletionPrev extends TextAction {
        CompletionPrev(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent e) {
            JEditorPane editor = (JEditorPane) getTextComponent(e);
            if (editor != null) {
                ConsoleKit kit = (ConsoleKit) editor.getEditorKit();
                kit.getCompletionView().completionPrev();
            }
        }
    }

    /**
     * Passes its flag to the view's closeCompletion: true for the commit action, false for the
     * abort action.
     */
    static class CompletionClose extends TextAction {
        private boolean commit;

        CompletionClose(String name, boolean commit) {
            super(name);
            this.commit = commit;
        }

        public void actionPerformed(ActionEvent e) {
            JEditorPane editor = (JEditorPane) getTextComponent(e);
            if (editor != null) {
                ConsoleKit kit = (ConsoleKit) editor.getEditorKit();
                kit.getCompletionView().closeCompletion(commit);
            }
        }
    }

    /**
     * Asks the document's command handler for completions of the current input text and shows them
     * in the completion view; nothing happens when there is no handler or it returns null, and a
     * failed read of the input is ignored.
     */
    static class CompletionOpen extends TextAction {
        CompletionOpen(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent e) {
            JTextComponent c = getTextComponent(e);
            if (c != null) {
                ConsoleDocument doc = (ConsoleDocument) c.getDocument();
                IConsoleCommandHandler h = doc.getCommandHandler();
                if (h != null) {
                    try {
                        IConsoleCommandHandler.ICompletionInfo info = h.getCompletions(doc.getInputText());

                        if (info != null) {
                            ConsoleKit kit = (ConsoleKit) ((JEditorPane) c).getEditorKit();
                            kit.getCompletionView().showCompletion(info);
                        }
                    } catch (BadLocationException ex) {
                    }
                }
            }

        }
    }

    /**
     * Up arrow: the document steps back through its history.
     */
    static class PreviousHistory extends TextAction {
        PreviousHistory(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent e) {
            JTextComponent c = getTextComponent(e);
            if (c != null) {
                ConsoleDocument doc = (ConsoleDocument) c.getDocument();
                doc.previousHistory();
            }
        }
    }

    /**
     * Down arrow: the document steps forward through its history.
     */
    static class NextHistory extends TextAction {
        NextHistory(String name) {
            super(name);
        }

        public void actionPerformed(ActionEvent e) {
            JTextComponent c = getTextComponent(e);
            if (c != null) {
                ConsoleDocument doc = (ConsoleDocument) c.getDocument();
                doc.nextHistory();
            }
        }
    }
}
