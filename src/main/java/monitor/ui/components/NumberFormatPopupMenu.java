package monitor.ui.components;

import javax.swing.ButtonGroup;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import monitor.misc.NumberFormat;

/**
 * Fills a popup menu with one choice per number format and reports the chosen one.
 */
public abstract class NumberFormatPopupMenu {

	private final JRadioButtonMenuItem[] items = new JRadioButtonMenuItem[NumberFormat.values().length];

	public NumberFormatPopupMenu(JPopupMenu menu) {
		ButtonGroup group = new ButtonGroup();
		for (final NumberFormat nf : NumberFormat.values()) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(nf.toString());
			item.addActionListener(e -> numberFormatSelected(nf.getRadix(), nf.isSigned()));
			group.add(item);
			menu.add(item);
			items[nf.ordinal()] = item;
		}
	}

	/** Called with the radix and signedness of the chosen format. */
	protected abstract void numberFormatSelected(int radix, boolean sign);

	public void selectNumberFormat(NumberFormat numberFormat) {
		items[numberFormat.ordinal()].setSelected(true);
		numberFormatSelected(numberFormat.getRadix(), numberFormat.isSigned());
	}
}
