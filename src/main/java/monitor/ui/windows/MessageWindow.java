package monitor.ui.windows;

import java.awt.Color;

import javax.swing.JPanel;

import monitor.Logger;
import monitor.ui.docking.DockableWindow;
import monitor.ui.view.MessageView;

/**
 * Window containing MessageView for displaying messages
 */
public class MessageWindow extends DockableWindow implements Logger.Output {
    private MessageView msgView;

    /**
     * Constructs new MessageWindow with empty content
     *
     * @param id   ID of message window
     * @param title text of window's "title" (tab text)
     */
    public MessageWindow(String id, String title) {
        this(id, title, new MessageView(true));
    }

    /**
     * Constructs new MessageWindow with content
     *
     * @param id       ID of message window
     * @param title text of window's "title" (tab text)
     * @param pnlContent window's content
     */
    public MessageWindow(String id, String title, JPanel pnlContent) {
        super(id, title, pnlContent);
        // pnlContent must be a MessageView; any other panel fails this cast with a
        // ClassCastException during construction.
        msgView = (MessageView)pnlContent;
    }

    /**
     * The message type is ignored; every message goes to the view with its colour.
     */
    public void log(Object msgType, String msg, Color msgCl) {
        msgView.addMessage(msg, msgCl);
    }

    public String getTabText() {
        // Tab text always follows the current window title.
        return getTitle();
    }

    /**
     * Scrolls message area to bottom
     */
    public void scrollToBottom() {
        msgView.scrollToBottom();
    }
}
