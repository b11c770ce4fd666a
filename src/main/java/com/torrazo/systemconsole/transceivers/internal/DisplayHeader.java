/*
 * Shows a collapsible section header. Clicking its label flips an expanded flag held in a
 * DisplayHeaderModel, whose listeners call propertyChange to swap the arrow icon and show or hide
 * every component added through addChild. The optional maximize button toggles a minimized flag
 * shared by all headers of the same parent panel, so the other headers hide themselves while the
 * one whose button was pressed stays.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

public class DisplayHeader extends JPanel implements PropertyChangeListener {

	private ImageIcon openIcon = new ImageIcon(DisplayHeader.class.getResource("images/move_down_arrow.png"));
	private ImageIcon closeIcon = new ImageIcon(DisplayHeader.class.getResource("images/next_arrow.png"));
	private ImageIcon maximizeIcon = new ImageIcon(DisplayHeader.class.getResource("images/detach.png"));
	private ImageIcon minimizeIcon = new ImageIcon(DisplayHeader.class.getResource("images/content_minimize.png"));

	private ArrayList<JComponent> children = new ArrayList<JComponent>();
	private DisplayHeaderModel model;
	private JLabel label;
	private JButton button;
	private JPanel parent;
	private boolean isHidden = false;

	/**
	 * With null text the header is hidden and no label is created, so label stays null.
	 */
	DisplayHeader(String text, JPanel parent) {

		this.parent = parent;

		if (text == null) {
			super.setVisible(false);
		} else {
			setLayout(new MigLayout("insets 0"));
			label = new JLabel("<html><b>" + text + "</b>", openIcon, SwingConstants.LEFT) {

			};

			label.setFocusable(false);
			label.setOpaque(true);
			label.setBackground(new Color(12111845));
			label.setBorder(BorderFactory.createLineBorder(Color.gray));
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					setExpanded(!isExpanded());
				}
			});
			add(label, "push, grow");
		}

		model = new DisplayHeaderModel();
		model.addChangeListener(this, this.parent);

	}

	public void addMaximizeButton() {
		button = new JButton(maximizeIcon) {

		};

		new ButtonCallback(button) {
			@Override
			void call() throws Exception {
				// The shared flag defaults to true, so the first press sets it to false, telling
				// every other header on the parent to hide; the second press sets it back and they
				// reappear.
				boolean isMinimized = !model.isMinimized(parent);
				// Passing this header as source skips its own notification.
				model.setMinimized(isMinimized, DisplayHeader.this, parent);
				button.setIcon(isMinimized ? maximizeIcon : minimizeIcon);
			}
		};

		add(button);

	}

	public void hideButton() {
		label.setIcon(null);
	}

	@Override
	public void setVisible(boolean flag) {
		// Not all children may be on the panel, so we may not be able to access
		// 'parent' right away.
		// We do a sanity check here, and if it looks OK, we set the child
		// visibility state.
		if (getParent() != null) {
			// A header without a label stays hidden. Children follow only while expanded, so a
			// collapsed section keeps them hidden.
			if (label != null) {
				super.setVisible(flag);
			}
			if (model.isExpanded()) {
				for (JComponent child : children) {
					child.setVisible(flag);
				}
			}
		}
	}

	public void addChild(JComponent component) {
		children.add(component);
	}

	public void clone(DisplayHeader header) {
		model.removeChangeListener(this, parent);
		// Afterwards both headers share one model, so expanding or collapsing either affects both.
		model = header.model;
		model.addChangeListener(this, parent);
	}

	public boolean isExpanded() {
		return model.isExpanded();
	}

	public void setExpanded(boolean b) {
		model.setExpanded(b);
	}
	
	private boolean hasVisibleChildren() {
		for (JComponent child : children) {
			if (child.isVisible()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		boolean newValue = (Boolean) evt.getNewValue();

		if (evt.getPropertyName().equals("expanded")) {
			// A header whose icon was removed by hideButton keeps showing no icon.
			if (label != null && label.getIcon() != null) {
				label.setIcon(newValue ? openIcon : closeIcon);
			}
			for (JComponent component : children) {
				component.setVisible(newValue);
			}
		} else if (evt.getPropertyName().equals("minimized")) {
			boolean hide = !newValue;
			if (hide) {
				// isHidden records that minimizing hid this header, so restoring only shows
				// headers it hid, not ones that were already invisible.
				if (!isHidden && (isVisible() || hasVisibleChildren())) {
					setVisible(false);
					isHidden = true;
				}
			} else {
				if (isHidden) {
					setVisible(true);
					isHidden = false;
				}
			}
		}
	}

}
