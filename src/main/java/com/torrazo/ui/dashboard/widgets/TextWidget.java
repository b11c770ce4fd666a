/*
 * Shows a scrollable JTextPane that switches between styled plain text and HTML. In HTML mode a
 * second hyperlink listener opens activated links in the web browser and shows the link address as
 * a tooltip. Editing is switched off in HTML mode so links can fire. isForcedToBeNonEditable
 * records when that happened, so leaving HTML mode restores editing only if this widget turned it
 * off.
 */
package com.torrazo.ui.dashboard.widgets;

import com.torrazo.ui.util.weblauncher.WebBrowserLauncher;

import java.awt.Color;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

public class TextWidget extends Widget {
	public static final String TYPENAME = "text";

	private JTextPane editor;
	private HyperlinkListener htmlHyperlinkListener;
	private boolean isForcedToBeNonEditable = false;

	TextWidget() {
		editor = new JTextPane();
		editor.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				// This listener stays registered in both modes and jumps to the anchor named by
				// the link's fragment; in HTML mode HTMLListener also runs for the same
				// activation.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
					editor.scrollToReference(e.getURL().getRef());
				}
			}
		});

		JScrollPane scroller = new JScrollPane(editor);
		scroller.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		setComponent(scroller);
		// The pane starts editable, with the type name "text" as its content.
		setEditable(true);
		setText(TYPENAME);
	}

	public void setEditable(boolean editable) {
		if (editable) {
			editor.setBackground(Color.white);
			editor.setBorder(BorderFactory.createLoweredBevelBorder());
		} else {
			// A null background makes the pane take its parent's background.
			editor.setBackground(null);
			editor.setBorder(BorderFactory.createEmptyBorder());
			// An explicit request for non-editable clears the flag, so a later
			// setHtmlCapable(false) leaves editing off.
			isForcedToBeNonEditable = false;
		}

		editor.setEditable(editable);
	}

	public boolean getEditable() {
		return editor.isEditable();
	}

	public void setText(String text) {
		editor.setText(text);
	}

	public String getText() {
		return editor.getText();
	}

	public void setHtmlCapable(boolean htmlCapable) {
		// When changing editor kit, the contents will get reset.
		// We backup the contents here and use it later.
		String text = editor.getText();

		if (htmlCapable) {
			editor.setEditorKit(new HTMLEditorKit());
			if (htmlHyperlinkListener == null) {
				htmlHyperlinkListener = new HTMLListener();
			}
			editor.removeHyperlinkListener(htmlHyperlinkListener);
			// Removing first keeps one registration when HTML mode is switched on more than once.
			editor.addHyperlinkListener(htmlHyperlinkListener);
			
			// Hyperlinks are only activated while the editor is not
			// editable, so editing is switched off for HTML content.
			if (editor.isEditable()) {
				editor.setEditable(false);
				isForcedToBeNonEditable = true;
			}
		} else {
			editor.setEditorKit(new StyledEditorKit());
			if (htmlHyperlinkListener != null) {
				editor.removeHyperlinkListener(htmlHyperlinkListener);
			}

			// No one else can intervene within this code block. Hence,
			// Quick boolean check should be fine.
			if (isForcedToBeNonEditable) {
				editor.setEditable(true);
				isForcedToBeNonEditable = false;
			}
		}

		// Restore text
		editor.setText(text);
	}

	public boolean getHtmlCapable() {
		return editor.getEditorKit() instanceof HTMLEditorKit;
	}

	private class HTMLListener implements HyperlinkListener {

		/**
		 * Tooltip that was showing before the pointer entered a link; it is saved on ENTERED and
		 * put back on EXITED.
		 */
		String tooltip = "";

		public void hyperlinkUpdate(HyperlinkEvent e) {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				URL url = e.getURL();
				if (url != null) {
					WebBrowserLauncher.openUrl(url.toExternalForm());
				}
			} else if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
				URL url = e.getURL();
				if (url != null) {
					tooltip = editor.getToolTipText();
					editor.setToolTipText(url.toExternalForm());
				}
			} else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
				editor.setToolTipText(tooltip);
			}
		}

	}
}
