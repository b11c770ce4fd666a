/*
 * Shows read-only HTML in a scroll pane and routes link clicks. setHtml replaces the registered
 * image tokens before display, and the hyperlink listener looks the clicked link up in the actions
 * map, falling back to the browser launcher when no action matches. Translations must be added
 * before the setHtml call they should affect.
 */
package com.torrazo.ui.components;

import com.torrazo.ui.app.base.AbstractDesktopEditorTool;
import com.torrazo.ui.util.weblauncher.WebBrowserLauncher;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A tool showing an HTML page. Tokens in the page are replaced by image URLs; a link whose URL has
 * an action runs it, other links open in the browser.
 *
 * @param <T> the application model type
 */
public class HTMLTool<T> extends AbstractDesktopEditorTool<T> {

    /**
     * Insertion order decides which token is replaced first, which matters when one token contains
     * another.
     */
    private final Map<String, URL> imageTranslations = new LinkedHashMap<String, URL>();
    private final Map<String, Action> actions = new HashMap<String, Action>();
    private final JEditorPane pane = new JEditorPane();
    private final JScrollPane scroller = new JScrollPane(pane);

    public HTMLTool(String name) {
        super(name);
        pane.setContentType("text/html");
        pane.setEditable(false);
        pane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    // A link the pane cannot turn into a URL has a null getURL, so its raw
                    // description becomes the key instead.
                    String url = e.getURL() != null ? e.getURL().toExternalForm() : e.getDescription();
                    Action action = actions.get(url);
                    if (action != null) {
                        action.actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, url));
                    } else {
                        WebBrowserLauncher.openUrl(url);
                    }
                }
            }
        });
    }

    public void addImageTranslation(String token, URL image) {
        imageTranslations.put(token, image);
    }

    public void addAction(URL url, Action action) {
        // Keyed by external form so that it matches the string the listener builds from the
        // clicked link.
        actions.put(url.toExternalForm(), action);
    }

    public void setHtml(String html) {
        String text = html == null ? "" : html;
        for (Map.Entry<String, URL> t : imageTranslations.entrySet()) {
            text = text.replace(t.getKey(), t.getValue() == null ? "" : t.getValue().toExternalForm());
        }
        pane.setText(text);
        // Moves the view back to the top after the text is replaced.
        pane.setCaretPosition(0);
    }

    @Override
    public JComponent getComponent() {
        return scroller;
    }
}
