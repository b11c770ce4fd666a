package com.torrazo.systemconsole.internal.plugin.gui.console;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;
import javax.swing.undo.UndoableEdit;

/**
 * Document model for the console display.
 * 
 * Supports live-streaming of output.
 * 
 * This class implements StyledDocument so that it can be used with StyledEditorKit; methods it doesn't
 * support are ignored.  Note that these methods make it possible to bypass the basic invariant of the
 * console document that restricts input and output regions.
 */
public class ConsoleDocument extends PlainDocument implements StyledDocument
{
	/**
	 * The name of style for the input region of the console.
	 */
	public static String STDIN_STYLE = "stdin";
	
	/**
	 * The name of the style for standard output.
	 */
	public static String STDOUT_STYLE = "stdout";
	
	/**
	 * The name of the style for standard error.
	 */
	public static String STDERR_STYLE = "stderr";
	
	/**
	 * The name of the style used to format completion text.
	 */
	public static String COMPLETION_STYLE = "completion";
	
	/**
	 * A key used to store references to an output stream in the Style objects
	 * representing standard in, out, and err.
	 */
	public static String OUTPUT_STREAM_KEY = "OutputStream";
	
	/**
	 * The document always ends with the input line: output, a newline at outputCaret, the prompt,
	 * then user input. The constructor creates that newline at offset 0, so outputCaret starts at
	 * 0.
	 */
	public ConsoleDocument(RegexpContext context)
	{
		this.context = context;
		
		inputAttributes = context.getStyle(STDIN_STYLE);
		writeLock();
		try {
			super.insertString(0, "\n", inputAttributes);
			outputCaret = 0;
			history = new ConsoleHistory();
		} catch(BadLocationException ble) {
			// Ignored; the document is left as it is.
		} finally {
			writeUnlock();
		}
	}
	
	private float columnWidth = -1;
	private int columnCount = 80;
	private int outputCaret;
	private Style inputAttributes;
	
	public int getColumnCount() { return columnCount; }
	
	/**
	 * Number of columns in the console.
	 * @param ncols	The column count.
	 */
	public void setColumnCount(int ncols) { columnCount = ncols; }
	
	/**
	 * The width of a single console column in pixels.  Note that this is only an approximation.
	 * 
	 * The result is calculated using the 'm' character metric of the default style's font.
	 * @return The column width.
	 */
	public float getColumnWidth() {
		// A negative width means the width has not been measured. It is then measured once and
		// cached, and setting a negative width forces a new measurement.
		if(columnWidth < 0) {
			RegexpContext context = getStyleSettings();
			Font f = context.getFont(context.getDefaultStyle());
			FontMetrics fm = context.getFontMetrics(f);
			columnWidth = fm.charWidth('m');
		}
		return columnWidth;
	}
	
	/**
	 * Sets the width of the console in pixels, as a single column.
	 * @param width	The column width.
	 */
	public void setColumnWidth(float width) {
		columnWidth = width;
	}
	
	public Style addStyle(String nm, Style parent) {
		return getStyleSettings().addStyle(nm, parent);
	}
	
	public Color getBackground(AttributeSet attr) {
		return getStyleSettings().getBackground(attr);
	}
	
	public Element getCharacterElement(int pos) {
		return null;
	}
	
	public Font getFont(AttributeSet attr) {
		return getStyleSettings().getFont(attr);
	}
	
	public Color getForeground(AttributeSet attr) {
		return getStyleSettings().getForeground(attr);
	}
	
	public Style getLogicalStyle(int p) {
		return null;
	}
	
	public Style getStyle(String nm) {
		return getStyleSettings().getStyle(nm);
	}
	
	public void removeStyle(String nm) {
		getStyleSettings().removeStyle(nm);
	}
	
	/**
	 * Not supported.  Use predefined styles instead.
	 */
	public void setCharacterAttributes(int offset, int length, AttributeSet s, boolean replace)
	{
		throw new IllegalArgumentException("Operation not supported, use regular expressions");
	}
	
	/**
	 * Operation not supported.
	 */
	public void setLogicalStyle(int pos, Style s) {
		// no-op;
	}
	
	/**
	 * Operation not supported, individual styles cannot be applied to objects in console.
	 */
	public void setParagraphAttributes(int offset, int length, AttributeSet s, boolean replace) {
		// no-op
	}
	
	public RegexpContext getStyleSettings() { return context; }
	
	/**
	 * Sets the command hander used to evaluate commands published from the view.
	 * @param cmdHandler	The command handler for this document instance.
	 */
	public void setCommandHandler(IConsoleCommandHandler cmdHandler) {
		this.cmdHandler = cmdHandler;
	}
	
	/**
	 * Retrieves the handler responsible for evaluating command input into the editor.
	 * @return The current command handler.
	 */
	public IConsoleCommandHandler getCommandHandler() {
		return cmdHandler;
	}
	
	/**
	 * Determines the offset of the input region.
	 * @return	The offset within document of the start of user input.
	 */
	public int getStartOfInput() {
		// Input starts after the separator newline and the prompt: outputCaret 3 with prompt "% "
		// gives 6.
		int offs = outputCaret + 1;
		offs += prompt.length();
		return offs;
	}
	
	/**
	 * The user input text.
	 * @return	The string that is currently in the input region.
	 * @throws	BadLocationException	If the input region could not be read.
	 */
	public String getInputText() throws BadLocationException {
		int offs = getStartOfInput();
		return getText(offs, getLength() - offs);
	}
	
	/**
	 * Sets the input text in the console to <i>s</i>.
	 * @param s	The desired command string.
	 * @throws BadLocationException If the input region could not be modified.
	 */
	public void setInputText(String s) throws BadLocationException {
		// Replace the current input string with the new string.
		writeLock();
		try {
			int offs = getStartOfInput();
			// Both edits lie after outputCaret, so it stays unchanged.
			unguardedRemove(offs, getLength() - offs);
			unguardedInsert(offs, s, inputAttributes);
		} finally {
			writeUnlock();
		}
	}
	
	/**
	 * Completes input, publishes input text to console, and
	 * evaluates the command.
	 * @return The command that was published.
	 * @throws BadLocationException	If the offsets of the input line were unable to be read.
	 */
	public String publishInput() throws BadLocationException {
		String s = null;
		writeLock();
		try {
			int offs = getStartOfInput();
			int end = getLength();
			// The typed line and its newline become output. The new separator newline lands at
			// end, which becomes outputCaret, and a new prompt follows it.
			unguardedInsert(end, "\n" + prompt, inputAttributes);
			outputCaret = end;
			// end - 1 drops the typed newline: input "ls\n" starting at 6 gives end 9 and history
			// text "ls".
			HistoryElement h = new HistoryElement(offs, end - 1);
			history.add(h);	
			s = h.toString();
			// A historyIndex equal to the count means no history entry is shown.
			historyIndex = history.getElementCount();
		} finally {
			writeUnlock();
		}
		
		// The handler runs after the write lock is released.
		if(s != null && cmdHandler != null)
			cmdHandler.evaluateCommand(s);
		
		return s;
	}
	
	/**
	 * Sets the input prompt.
	 * @param prompt The string that specifies what all commands begin with.
	 */
	public void setPrompt(String prompt) {
		// The lock is taken before swapping the field so the prompt and its text change together.
		// The first call removes nothing because the initial prompt is empty.
		writeLock();
		String oldPrompt = this.prompt;
		this.prompt = prompt;
		
		try {
			int promptOffs = outputCaret + 1;
			unguardedRemove(promptOffs, oldPrompt.length());
			unguardedInsert(promptOffs, this.prompt, inputAttributes);
		} catch(BadLocationException ble) {
			// Only reachable if the prompt offsets are inconsistent.
			throw new IllegalStateException(ble.getMessage());
		} finally {
			writeUnlock();
		}
	}
	
	/**
	 * Determines the active input prompt.
	 * @return The prompt string.
	 */
	public String getPrompt() { return prompt; }
	
	public Element getHistory() {
		return this.history;
	}
	
	/**
	 * Guards every user edit by rejecting offsets before the start of input, which covers both
	 * output and prompt. Only the start offset is checked.
	 */
	protected void checkOffset(int offs) throws BadLocationException {
		// Check to see if the offset is before the input position
	    int minOffset = getStartOfInput();
	    if(offs < minOffset)
	       throw new BadLocationException("Attempt to mutate guarded region", offs);
	}
	
	protected void checkToPublish(String str) throws BadLocationException {
		if(str.endsWith("\n")) {
			// With no handler, every insertion ending in a newline is published.
			boolean publish = true;
			if(cmdHandler != null)
				publish = cmdHandler.isCommandComplete(getInputText());
			if(publish)
				publishInput();
		}
	}
	
	/**
	 * Inserts text into the input region using the input style; a completed command is published.
	 */
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
	{
	    checkOffset(offs);
	    // When the command is complete, a newline typed inside the line moves to the end so the
	    // whole line is submitted. Otherwise it stays where typed and the command continues on a
	    // new line.
	    if(offs < getLength() && str.equals("\n")) {
	    	boolean publish = true;
	    	if(cmdHandler != null)
	    		publish = cmdHandler.isCommandComplete(getInputText());
	    	if(publish)
	    		offs = getLength();
	    }
	    // The given attributes are ignored; user text always gets the input style.
	    super.insertString(offs, str, inputAttributes);
	    checkToPublish(str);
	}
	
	/**
	 * Remove from guarded region is not permitted.
	 */
	public void remove(int offs, int len) throws BadLocationException
	{
		checkOffset(offs);
		super.remove(offs, len);
	}
	
	
	public void replace(int offset, int length, String text, AttributeSet attrs)
	throws BadLocationException {
		checkOffset(offset);
		super.replace(offset, length, text, inputAttributes);
	}
	
	/**
	 * Inserts string at offset and fires the appropriate events - unguarded operation.
	 * @param offs
	 * @param str
	 * @param s
	 * @throws BadLocationException
	 */
	void unguardedInsert(int offs, String str, Style s) throws BadLocationException {
		// This follows the same sequence as AbstractDocument's insert, but with no offset guard or
		// document filter. insertUpdate runs before end() so the line changes are in the event
		// that listeners receive.
		writeLock();
		try {
		     UndoableEdit u = getContent().insertString(offs, str);
		     AbstractDocument.DefaultDocumentEvent e = new AbstractDocument.DefaultDocumentEvent(offs, str.length(), DocumentEvent.EventType.INSERT);
		     
		     if (u != null)
		     {
		    	 e.addEdit(u);
		     }
		     
		     insertUpdate(e, s);
		     
		     e.end();
		     fireInsertUpdate(e);
	
		     // only send UndoableEditListener events if there is an undoable edit
		     if (u != null)
		     {
		    	 fireUndoableEditUpdate(new UndoableEditEvent(this, e));
		     }
		 } finally {
			 writeUnlock();
		 }
	}
	
	/**
	 * After PlainDocument rebuilds the lines, each new ConsoleLine gets a style. The leading piece
	 * of a split line keeps the old line's style, and the others get the inserted style. attr must
	 * be a Style or null.
	 */
	@Override
	protected void insertUpdate(AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr) {
		super.insertUpdate(chng, attr);
		
		int offs = chng.getOffset();
		DocumentEvent.ElementChange ec = chng.getChange(getDefaultRootElement());
		if(ec != null) {
			Element[] added = ec.getChildrenAdded();
			Style insertStyle = (Style)attr;
			for(Element e : added) {
				if(e.getStartOffset() < offs && e.getEndOffset() <= offs) {
					Style s = null;
					Element[] removed = ec.getChildrenRemoved();
					for(Element removal : removed) {
						if(removal.getStartOffset() == e.getStartOffset()) {
							AttributeSet a = removal.getAttributes();
							if(a instanceof Style)
								s = (Style)a;
							break;
						}
					}
					
					// Keep the style of the line that was split by the insertion.
					if(s != null)
						((ConsoleLine)e).setStyle(s);
				} else {
					if(insertStyle != null) {
						((ConsoleLine)e).setStyle(insertStyle);
					}
				}
			}
		}
		
		// Inserting at or before the separator moves it forward, so output written at outputCaret
		// stays above the prompt: 5 characters inserted at 3 move it to 8.
		if(offs <= outputCaret) {
			outputCaret += chng.getLength();
		}
	}
	
	/**
	 * Removes text in guarded region (BE CAREFUL).
	 * @param offs	The begin position of element to be removed.
	 * @param len	The length of text to be removed.
	 * @throws BadLocationException	If removal could not be calculated based on this model.
	 */
	public void unguardedRemove(int offs, int len) throws BadLocationException {
		// An empty removal fires no events.
		if(len == 0)
			return;
		
		writeLock();
		try {
		     AbstractDocument.DefaultDocumentEvent chng = new AbstractDocument.DefaultDocumentEvent(offs, len, DocumentEvent.EventType.REMOVE);
	         // removeUpdate runs before the content changes because the line structure is computed
	         // from text still present. outputCaret is not adjusted here, so removals must lie
	         // after it.
	         removeUpdate(chng);
	         UndoableEdit u = getContent().remove(offs, len);
	         if (u != null) {
	        	 chng.addEdit(u);
	         }
	         postRemoveUpdate(chng);
	         // Mark the end of the sequence
	         chng.end();
	         fireRemoveUpdate(chng);
	        // only fire undo if Content implementation supports it
	        if (u != null) {
	            fireUndoableEditUpdate(new UndoableEditEvent(this, chng));
	        }
		} finally {
			writeUnlock();
		}
	}
	
	/**
	 * Moves cursor one step backward through history.
	 *
	 */
	public void previousHistory() {
		// Can't double dec
		if(historyIndex == 0)
			return;
	 
		try {
			// Leaving the unsent input for the first time saves it so nextHistory can restore it.
			// With 3 entries and index 3, the input is saved and entry 2 is shown.
			if(historyIndex-- == history.getElementCount())
				savedInput = getInputText();
			
			Element h = history.getElement(historyIndex);
			setInputText(h.toString());
			
		} catch(BadLocationException e) {
			
		}
	}
	
	/**
	 * Traverses to next line in command history.
	 */
	public void nextHistory() {
		try {
		    // Can't go off into nothingness.
			if(historyIndex == history.getElementCount())
				return;
			
			// Stepping back to the count restores the saved input.
			if(++historyIndex == history.getElementCount())
				setInputText(savedInput);
			else {
				Element h = history.getElement(historyIndex);
				setInputText(h.toString());
			}
		} catch(BadLocationException e) {
			
		}
	}
	
	
	private String prompt = "";
	private ConsoleHistory history;
	private int historyIndex;
	private String savedInput;
	private IConsoleCommandHandler cmdHandler;
	private final RegexpContext context;
	
	/**
	 * Creates an output stream with the specified style.
	 * @param name Any style defined in this document.  Use STDIN_STYLE, STDOUT_STYLE, and STDERR_STYLE
	 * for basic cases.
	 * @return The new OutputStream instance.
	 * @throws IllegalArgumentException if the style <i>name</i> could not be found.
	 */
	public OutputStream createOutputStream(String name) {
		// The new stream registers itself in the style under OUTPUT_STREAM_KEY.
		Style s = context.getStyle(name);
		if(s == null)
			throw new IllegalArgumentException("Style doesn't exist: " + name);
		return new ConsoleOutputStream(s);
	}
	
	/**
	 * Creates a PrintWriter over an output stream with the specified style.
	 * @param name The style name.
	 * @return The new PrintWriter instance.
	 */
	public PrintWriter createPrintWriter(String name) {
		return new PrintWriter(createOutputStream(name));
	}
	
	/**
	 * Basic sink for output, associates with a specific stream.
	 */
	public class ConsoleOutputStream extends OutputStream {
		protected ConsoleOutputStream(Style s) {
			style = s;
			s.addAttribute(ConsoleDocument.OUTPUT_STREAM_KEY, this);
		}
		
		public void write(byte[] b, int off, int len) throws IOException {
			writeString(new String(b, off, len));
		}
		
		public void write(byte[] b) throws IOException {
			writeString(new String(b));
		}

		/**
		 * Artificially completes the line, pushing buffered contents to document.
		 */
		public void flush() throws IOException {
			writeString(null);
		}
		
		/**
		 * Writes a single character to the console stream.
		 */
		public void write(int b) throws IOException {
			writeString(Character.toString((char)b));
		}
		
		/**
		 * Helper method to write text and flush buffers.
		 * @param s	The string to write or NULL of completion is desired.
		 * @throws IOException If output could not be generated.
		 */
		protected void writeString(String s) throws IOException {
			// Only complete lines reach the document; the rest waits in buff for a newline or a
			// flush. Writing "ab\ncd" inserts "ab\n" and keeps "cd". The increment turns the
			// newline index into the length to copy.
			writeLock();
			try {
				if(s != null) {
					buff.append(s);
					int lastLine = buff.lastIndexOf("\n");
					if(lastLine ++ != -1) {
						// Output is inserted at outputCaret, which is above the prompt line.
						unguardedInsert(outputCaret, buff.substring(0, lastLine), style);
						buff.delete(0, lastLine);
					}
				} else {
					if(buff.length() > 0) {
						unguardedInsert(outputCaret, buff.toString(), style);
						buff.delete(0, buff.length());
					}
				}
			} catch(BadLocationException ble) {
				throw new IOException("Unable to write to document");
			} finally {
				writeUnlock();
			}
		}
		
		public String toString() {
			return "OutputStream(" + style.getName() + ")";
		}
		
		private StringBuffer buff = new StringBuffer();
		private Style style;
	}
	
	/**
	 * Special element that represents an element in history.
	 * Method semantics:
	 * getAttributes - returns the input style.
	 * getDocument - returns this document.
	 * getElement - returns null
	 * getEndOffset - returns document offset of end of history item.
	 * getName - returns null.
	 * getParentElement - Returns the command history root.
	 * getStartOffset - returns document offset of beginning of command.
	 * isLeaf - returns 'true'.
	 */
	class HistoryElement implements Element {
		/**
		 * The start is a Position so it follows later edits before it, while the length stays
		 * fixed.
		 */
		HistoryElement(int start, int end) throws BadLocationException {
			offs = createPosition(start);
			length = end - start;
		}
		
		public AttributeSet getAttributes() {
			return inputAttributes;
		}

		public Document getDocument() {
			return ConsoleDocument.this;
		}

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
			return offs.getOffset() + length;
		}

		public String getName() {
			return null;
		}

		public Element getParentElement() {
			return history;
		}

		public int getStartOffset() {
			return offs.getOffset();
		}

		public boolean isLeaf() {
			return true;
		}
		
		public String toString() {
			int offs = getStartOffset();
			int len  = getEndOffset() - offs;
			try {
				return getText(offs, len);
			} catch(BadLocationException ble) {
			return null;
			}
		}
		
		private Position offs;
		private int length;
	}
	
	/**
	 * Root element for all historical items.
	 * Method semantics:
	 * getAttributes - returns null.
	 * getDocument - returns this document.
	 * getElement - returns history at <index>
	 * getEndOffset - returns the document length.
	 * getName - returns name of element, "history".
	 * getParentElement - Returns null.
	 * getStartOffset - returns 0.
	 * isLeaf - returns 'false'.
	 */
	class ConsoleHistory implements Element {
		public AttributeSet getAttributes() {
			return null;
		}

		public Document getDocument() {
			return ConsoleDocument.this;
		}

		public Element getElement(int index) {
			return items.get(index);
		}

		public int getElementCount() {
			return items.size();
		}

		public int getElementIndex(int offset) {
			return 0;
		}

		public int getEndOffset() {
			return ConsoleDocument.this.getLength();
		}

		public String getName() {
			return "history";
		}

		public Element getParentElement() {
			return null;
		}

		public int getStartOffset() {
			return 0;
		}

		public boolean isLeaf() {
			return false;
		}
		
		public void add(HistoryElement h) {
			items.add(h);
		}
		
		private List<HistoryElement> items = new ArrayList<HistoryElement>();
	}
	
	/**
	 * Every line is a ConsoleLine so insertUpdate can cast it and set its style.
	 */
	@Override
	protected Element createLeafElement(Element parent, AttributeSet a, int offs0, int offs1) {
		return new ConsoleLine(parent, a, offs0, offs1);
	}

	/**
	 * Represents an individual console line.
	 * This element overrides the getAttributes() method to return the associated Style object
	 * when one has been set, and the attributes from super otherwise.
	 */
	class ConsoleLine extends LeafElement {
		public ConsoleLine(Element parent, AttributeSet a, int offs0, int offs1) {
			super(parent, a, offs0, offs1);
		}
		
		public void setStyle(Style s) {
			this.s = s;
		}
		
		/**
		 * A style that has been set replaces the attributes the line was created with.
		 */
		public AttributeSet getAttributes() {
			return s != null ? s : super.getAttributes();
		}
		
		private Style s;
	}
}
