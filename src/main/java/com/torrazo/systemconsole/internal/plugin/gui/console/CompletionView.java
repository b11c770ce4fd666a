package com.torrazo.systemconsole.internal.plugin.gui.console;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.BoxView;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.GlyphView;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Decorates a GlyphView or other view to display completion.
 * 
 */
public class CompletionView extends DecoratorView
{
	public CompletionView(View v) {
		super(v);
	}

	/**
	 * On the X axis the view is at least one console row wide: column width times column count,
	 * e.g. 8 px × 80 columns = 640 px.
	 */
	@Override
	public float getMinimumSpan(int axis) {
		if (axis == View.X_AXIS) {
			ConsoleDocument doc = (ConsoleDocument)getDocument();
			return doc.getColumnWidth() * doc.getColumnCount();
		}
		return super.getMinimumSpan(axis);
	}

	/**
	 * Each insertion or removal refreshes an open completion list after the wrapped view has
	 * updated.
	 */
	@Override
	public void insertUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.insertUpdate(e, a, f);
		updateCompletions();
	}

	@Override
	public void removeUpdate(DocumentEvent e, Shape a, ViewFactory f) {
		super.removeUpdate(e, a, f);
		updateCompletions();
	}
	
	/**
	 * Acts only while a list is shown. A missing handler, null completion info or unreadable input
	 * closes the list without committing.
	 */
	protected void updateCompletions() {
		if(list != null) {
			ConsoleDocument doc = (ConsoleDocument)getDocument();
			IConsoleCommandHandler ch = doc.getCommandHandler();
			if(ch != null) {
				try {
					IConsoleCommandHandler.ICompletionInfo info = ch.getCompletions(doc.getInputText());
					if(info != null) {
						showCompletionInfo(info);
						return;
					}
				} catch(BadLocationException ble0) {
					// If BadLocationException was generated then the input text could not be retrieved.
					// Not an exceptional state and should just fall through to closing completion.
				}
			}
			closeCompletion(false);
		}
	}

	/**
	 * Replaces any list already shown, and the selection starts at the handler's best choice. The
	 * 4 extra pixels of width leave room for the 2-pixel left inset set below.
	 */
	protected void showCompletionInfo(IConsoleCommandHandler.ICompletionInfo info) {
		this.info = info;
		index = info.getBestChoiceIndex();
		
		ConsoleDocument cdoc = (ConsoleDocument)getDocument();
		Style s = cdoc.getStyleSettings().getStyle(ConsoleDocument.COMPLETION_STYLE);
		Document doc = createCompletionDocument(info);
		list = new CompletionList(doc.getDefaultRootElement(), info, s);
		list.setParent(this);
		listAlloc.width = (int)list.getPreferredSpan(View.X_AXIS) + 4;
		listAlloc.height = (int)list.getPreferredSpan(View.Y_AXIS);
		
		list.setInsets((short)0, (short)2, (short)0, (short)0);
		list.setSize(listAlloc.width, listAlloc.height);
		repaint();
	}
	
	/**
	 * A single possibility is inserted directly and no list appears. Otherwise the completion key
	 * bindings replace the normal ones until closeCompletion restores them.
	 */
	public void showCompletion(IConsoleCommandHandler.ICompletionInfo info) {
		if(info.getPossibilities().size() == 1) {
			commitCompletion(info, 0);
		} else {
			showCompletionInfo(info);
			JEditorPane editor = (JEditorPane)getContainer();
			ConsoleKit kit = (ConsoleKit)editor.getEditorKit();
			editor.setInputMap(JComponent.WHEN_FOCUSED, kit.getCompletionInputMap());
		}
	}
	
	/**
	 * Advances to next completion item.
	 */
	public void completionNext() {
		// Don't wrap around at bounds and repaint.
		if(index == (list.getElement().getElementCount() - 2))
			return;
		// The guard above stops at element count minus 2 because every possibility ends with a
		// newline, which leaves one trailing empty line. With 3 possibilities there are 4
		// elements, so the last index is 2.
		index ++;
		repaint();
	}
	
	/**
	 * Moves to previous completion item.
	 */
	public void completionPrev() {
		if(index == 0)
			return;
		index --;
		repaint();
	}
	
	public void repaint() {
		getContainer().repaint();
	}
	
	@Override
	public void paint(Graphics g, Shape allocation) {
		super.paint(g, allocation);
		// The list is drawn only while the caret sits at the end of the document. Moving the caret
		// elsewhere closes it without committing.
		if(list != null) {
			int pos = ((JTextComponent)getContainer()).getCaretPosition();
			int len = getDocument().getLength();
			
			if(pos == len)
				paintCompletion(g, allocation);
			else
				closeCompletion(false);
		}
	}
	
	/**
	 * Places the list so the selected item sits on the caret's line and its text starts under the
	 * typed prefix. For example, with the caret at y 200 and the selected item as the third 16-px
	 * line at 232, the list starts at y 168. If a location cannot be mapped, nothing is drawn on
	 * this pass.
	 */
	protected void paintCompletion(Graphics g, Shape allocation) {
		Rectangle caretLoc0 = null;
		try {
			Shape r = modelToView(getDocument().getLength(), allocation, Position.Bias.Backward);
			caretLoc0 = r.getBounds();
		
			if(caretLoc0 != null) {
				// Set overall x, y offsets based on caret location
				listAlloc.x = caretLoc0.x;
				listAlloc.y = caretLoc0.y;
					
				Shape itemLoc = getSelectedItemLocation();
				if(itemLoc != null) {
					// Adjust y offset based on selected item location
					Rectangle caretLoc1 = itemLoc.getBounds();
					listAlloc.y -= (caretLoc1.y - caretLoc0.y);
							
					// Set x offset to nominal position
					String prefixText = info.getCommonPrefix();
					// This is the start of the typed prefix: a document length of 40 with prefix
					// "pri" gives 37.
					int prefixPosition = getDocument().getLength() - (prefixText != null ? prefixText.length() : 0);
					r = modelToView(prefixPosition, allocation, Position.Bias.Forward);
					listAlloc.x = r.getBounds().x;
					
					list.paint(g, listAlloc);
				} else
					closeCompletion(false);
			}
		} catch(BadLocationException ble0) {
		}
	}
	
	/**
	 * Selects the completion item indicated by <i>index</i> and attempts to
	 * finalize it into the editing buffer.
	 * @param info	Completion metadata.
	 * @param index	The item selected from the list of completion possibilities.
	 */
	protected void commitCompletion(IConsoleCommandHandler.ICompletionInfo info, int index) {
		// Retrieve completion item
		String text = info.getPossibilities().get(index);
		if(text != null && text.length() > 0) {
			Document doc = getDocument();
			
			// Insert completion text
			int prefixLength = (info.getCommonPrefix() != null ? info.getCommonPrefix().length() : 0);
			// Only the part beyond the common prefix is inserted, e.g. prefix "pri" and item
			// "print" insert "nt". The clamp keeps substring in range when the prefix is longer
			// than the item. Null or empty items insert nothing.
			prefixLength = Math.min(prefixLength, text.length());
			final String extra = text.substring(prefixLength);
			
			// Defer the insertion to the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						// This goes through the document's guarded insertString, so completion
						// text ending in a newline can publish the command.
						doc.insertString(doc.getLength(), extra, null);
					} catch(BadLocationException ble0) {
					}
				}
			});
		}
	}

	/**
	 * The list is cleared before the repaint so it is not drawn again. Committing uses the info
	 * and index of the last list shown.
	 */
	public void closeCompletion(boolean commit) {
		// Clear completion list and repaint
		list = null;
		
		// Restore the standard input map and redraw.
		JEditorPane editor = (JEditorPane)getContainer();
		ConsoleKit kit = (ConsoleKit)editor.getEditorKit();
		editor.setInputMap(JComponent.WHEN_FOCUSED, kit.getDefaultInputMap());

		editor.repaint();
		
		if(commit) {
			commitCompletion(info, index);
		}
	}
	
	/**
	 * Converts completion possibilities to Document instance suitable for display.
	 * @param info		Completion metadata holding the list of possibilities.
	 * @return	A Document object that can be rendered in the editor.
	 */
	Document createCompletionDocument(IConsoleCommandHandler.ICompletionInfo info) {
		// Each possibility becomes one line ending in a newline, so the document ends with an
		// extra empty line. A failed insertion keeps the lines added so far.
		PlainDocument doc = new PlainDocument();
		try {
			for(String s : info.getPossibilities()) {
				doc.insertString(doc.getLength(), s + "\n", null);
			}
		} catch(BadLocationException e) {
			
		}
		return doc;
	}
	
	/**
	 * Finds the location of the selected item in the list.
	 * @return	The visual location, in document coordinates, or <code>null</code>
	 * if it could not be found.
	 */
	Shape getSelectedItemLocation() throws BadLocationException {
		// An out-of-range index returns null, which makes paintCompletion close the list. The
		// position is offset by the prefix length and clamped to the item's end, e.g. an item
		// starting at 12 with prefix "pri" gives 15.
		if(index >= 0 && index < list.getElement().getElementCount())
		{
			String prefix = info.getCommonPrefix();
			int offs = (prefix != null ? prefix.length() : 0);
			Element item = list.getElement().getElement(index);
			int location = Math.min(item.getStartOffset() + offs, item.getEndOffset());
			return list.modelToView(location, listAlloc, Position.Bias.Forward);
		} else
			return null;
	}
	
	/**
	 * A non-null list means completion is showing, and index selects its item. listAlloc gets its
	 * size when the list is built and its position on every paint.
	 */
	CompletionList list = null;
	IConsoleCommandHandler.ICompletionInfo info;
	int index;
	Rectangle listAlloc = new Rectangle();
	
	/**
	 * View that renders the completion list.
	 */
	class CompletionList extends BoxView implements ViewFactory
	{
		/**
		 * These copies are set only at construction; the selection follows the enclosing view's
		 * index.
		 */
		IConsoleCommandHandler.ICompletionInfo info;
		int index;
		
		CompletionList(Element elem, IConsoleCommandHandler.ICompletionInfo info, Style s) {
			super(elem, View.Y_AXIS);
			this.info = info;
			index = info.getBestChoiceIndex();
			background = StyleConstants.getBackground(s);
		}
		
		/**
		 * Re-declared public so the enclosing view can set the insets.
		 */
		public void setInsets(short top, short left, short bottom, short right) {
			super.setInsets(top, left, bottom, right);
		}
		
		/**
		 * Ignores selection and all other highlights in list.
		 */
		public void paint(Graphics g, Shape allocation) {
			// The background fill hides the document text under the list.
			Rectangle r = allocation.getBounds();
			g.setColor(background);
			g.fillRect(r.x, r.y, r.width, r.height);
			super.paint(g, allocation);
		}
		
		public ViewFactory getViewFactory() {
			return this;
		}
		
		public View create(Element elem) {
			// Each line is a left-aligned glyph view, so lines of different length start at the
			// same x.
			return new GlyphView(elem) {
				public float getAlignment(int axis) {
					if(axis == View.X_AXIS)
						return 0.0f;
					return super.getAlignment(axis);
				}
			};
		}
		
		private Color background;
	}
}
