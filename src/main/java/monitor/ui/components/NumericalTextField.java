package monitor.ui.components;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that accepts only the digits of its radix (and a leading '-' if signed).
 */
@SuppressWarnings("serial")
public class NumericalTextField extends JTextField {

	public NumericalTextField(final int radix, final boolean signed) {
		setDocument(new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
				if (str == null)
					return;
				for (int i = 0; i < str.length(); i++) {
					char c = str.charAt(i);
					boolean sign = signed && c == '-' && offs + i == 0;
					if (!sign && Character.digit(c, radix) < 0)
						return;
				}
				super.insertString(offs, str, a);
			}
		});
	}
}
