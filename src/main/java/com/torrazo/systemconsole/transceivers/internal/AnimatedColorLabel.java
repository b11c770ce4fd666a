/*
 * A label that shows a status colour as its background and, while that colour is neither null nor
 * red, cycles six progress icons every 100 ms. A green background selects the plain frames, and
 * any other colour selects the frames with a bang marker. setColor drives both the timer and the
 * background.
 */
package com.torrazo.systemconsole.transceivers.internal;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.Timer;

public class AnimatedColorLabel extends JLabel {
	ImageIcon[] icons = new ImageIcon[]{
			new ImageIcon(AnimatedColorLabel.class.getResource("images/progress1.png")),
			new ImageIcon(AnimatedColorLabel.class.getResource("images/progress2.png")),
			new ImageIcon(AnimatedColorLabel.class.getResource("images/progress3.png")),
			new ImageIcon(AnimatedColorLabel.class.getResource("images/progress4.png")),
			new ImageIcon(AnimatedColorLabel.class.getResource("images/progress5.png")),
			new ImageIcon(AnimatedColorLabel.class.getResource("images/progress6.png"))
	};

	/**
	 * The first three frames are shared with icons, so the two sequences differ only in frames 3
	 * to 5.
	 */
	ImageIcon[] iconsBang = new ImageIcon[] {
			icons[0],
			icons[1],
			icons[2],
			new ImageIcon(this.getClass().getResource("images/progress4bang.png")),
			new ImageIcon(AnimatedColorLabel.class.getResource("images/progress5bang.png")),
			new ImageIcon(AnimatedColorLabel.class.getResource("images/progress6bang.png")),
	};

	int iconIndex = 0;

	/**
	 * Runs on the Swing event thread. The index wraps: 5 becomes 6, equals icons.length, and
	 * resets to 0. The green test uses reference equality, so only the Color.green constant
	 * selects the plain frames.
	 */
	Timer timer = new Timer(100,new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			iconIndex++;
			if (iconIndex == icons.length)
			{
				iconIndex = 0;
			}

			if (getBackground() == Color.green) {
				setIcon(icons[iconIndex]);
			} else {
				setIcon(iconsBang[iconIndex]);
			}
		}
	});

	/**
	 * A null or red colour stops the animation and clears the icon; a null colour also makes the
	 * label transparent instead of changing its background.
	 */
	public void setColor(Color color) {
		if (timer != null) {
			if (color != null && color != Color.red) {
				timer.start();
			}
			else
			{
				setIcon(null);
				timer.stop();
			}
		} else {
			setIcon(null);
		}

		if (color == null) {
			setOpaque(false);
		} else {
			setBackground(color);
			setOpaque(true);
		}
	}
}
