/*
 * Draws an LED as a painted dot with its label to the east and redraws it whenever the observed
 * LedModel notifies. Each update is queued onto the Swing event thread, where it copies the
 * state's color into a field the painter reads. The constructor runs one update so the first name
 * and color appear.
 */
package com.torrazo.ui.dashboard.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * View implementation for an LED control with a label described by the MVC pattern
 */
@SuppressWarnings("serial")
class LedView extends JPanel implements Observer {

    private LedModel model;
    /**
     * Cyan remains while the model's state is null.
     */
    private Color color = Color.CYAN;
    private JLabel name = new JLabel();

    public LedView(LedModel model) {
        this.model = model;
        model.addObserver(this);

        setLayout(new BorderLayout());
        
        name.setText(model.getName());
        add(name, BorderLayout.EAST);

        add(new JComponent() {
            private final int diameter = 8;
            private final int halo = 2;

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (g instanceof Graphics2D) {
                    final Graphics2D g2d = (Graphics2D) g;
                    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                }

                Rectangle r = new Rectangle(0, 0, getWidth(), getHeight());
                // Centers the dot; a 20x12 area gives offsets (20-8)/2=6 and (12-8)/2=2.
                int xOffset = (r.width - diameter) /2;
                int yOffset = (r.height - diameter) /2;
                // The halo uses the same color at alpha 64 and is 10 pixels wide, starting one
                // pixel up and left, so it rims the dot by one pixel.
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 64));
                g.fillOval(xOffset - 1, yOffset - 1, diameter + halo, diameter + halo);
                g.setColor(color);
                g.fillOval(xOffset, yOffset, diameter, diameter);
                
                // Adds 130 to each channel, capped at 255, for the highlight; RED (200,0,0) gives
                // (255,130,130).
                int add = 130;
                g.setColor(new Color(Math.min(255, color.getRed() + add), Math.min(255, color.getGreen() + add), Math.min(255, color.getBlue() + add)));
                int spec = 2;
                xOffset = (r.width - spec) /2 + 1;
                yOffset = (r.height - spec) /2 - 1;
                g.fillOval(xOffset, yOffset, spec, spec);
            }

            @Override
            public Dimension getMinimumSize() {
                // total is 10, giving a minimum size of 15 by 10.
                int total = diameter + halo;
                return new Dimension(total + total/2,total);
            }
        }, BorderLayout.CENTER);
        
        update(null, null);
    }

    public void update(Observable o, Object arg) {
        // Queued so that model changes from any thread touch the label and color only on the event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (model.getState() != null)
                   color = model.getState().getColor();
                name.setText(model.getName());
                repaint();
            }
        });
    }
}
