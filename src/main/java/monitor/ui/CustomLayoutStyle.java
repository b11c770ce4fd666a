package monitor.ui;

import java.awt.Container;

import javax.swing.JComponent;

import org.jdesktop.layout.LayoutStyle;

/**
 * Gaps used by the program's group layouts: the look and feel's gaps, never below a minimum.
 */
public class CustomLayoutStyle extends LayoutStyle {

	public static void register() {
		LayoutStyle.setSharedInstance(new CustomLayoutStyle());
	}

	@Override
	public int getPreferredGap(JComponent component1, JComponent component2, int type, int position, Container parent) {
		return Math.max(MIN_GAP, super.getPreferredGap(component1, component2, type, position, parent));
	}

	@Override
	public int getContainerGap(JComponent component, int position, Container parent) {
		return Math.max(MIN_GAP * 2, super.getContainerGap(component, position, parent));
	}

	private static final int MIN_GAP = 4;
}
