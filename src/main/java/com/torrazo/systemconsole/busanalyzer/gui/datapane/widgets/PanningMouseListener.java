/*
 * Middle-button dragging on the scroll pane's view moves the viewport. mousePressed records the
 * pointer position in scroll-pane coordinates and the current view position. mouseDragged shifts
 * that stored view position by the pointer's movement since the press, then clamps it to the view
 * bounds. mouseReleased ends the drag. The constructor attaches the listener only to the view held
 * by the viewport at construction time. The move cursor appears only while the view is larger than
 * the visible extent.
 */
package com.torrazo.systemconsole.busanalyzer.gui.datapane.widgets;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Adds panning via middle mouse dragging.
 */
public class PanningMouseListener implements MouseListener, MouseMotionListener {
    private final JScrollPane scrollPane;
    private Point anchorPosition;
    private Point viewportPosition;
    private boolean isPanning = false;

    public PanningMouseListener(JScrollPane scrollPane) {
        this.scrollPane = scrollPane;

        Component view = this.scrollPane.getViewport().getView();
        view.addMouseListener(this);
        view.addMouseMotionListener(this);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.getButton() != MouseEvent.BUTTON2) {
            return;
        }

        // Both anchors are fixed at press time and are not updated during the drag, so every drag
        // step is computed from the press point rather than from the previous step.
        anchorPosition = this.scrollPane.getMousePosition();
        viewportPosition = this.scrollPane.getViewport().getViewPosition();

        setHandCursor();
        isPanning = true;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // A release of any button ends panning, not only the middle button.
        setDefaultCursor();
        isPanning = false;
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
        setDefaultCursor();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (!isPanning) {
            return;
        }

        setHandCursor();

        Point currentPosition = scrollPane.getMousePosition();
        // getMousePosition yields null while the pointer is outside the scroll pane, so drag
        // events there are ignored.
        if (currentPosition != null) {
            JViewport viewport = scrollPane.getViewport();
            Point newViewportPosition = new Point(viewportPosition);
            // Moving the pointer 10 pixels right lowers x by 10, so the content follows the
            // pointer.
            newViewportPosition.translate(anchorPosition.x - currentPosition.x, anchorPosition.y - currentPosition.y);

            Dimension viewSize = viewport.getViewSize();
            Dimension extentSize = viewport.getExtentSize();

            // x is clamped to the range 0 to view width minus extent width; for example, a view
            // 1000 wide with an extent of 400 allows x from 0 to 600.
            if (newViewportPosition.x < 0) {
                newViewportPosition.x = 0;
            } else if (newViewportPosition.x > viewSize.width - extentSize.width) {
                newViewportPosition.x = viewSize.width - extentSize.width;
            }

            if (newViewportPosition.y < 0) {
                newViewportPosition.y = 0;
            } else if (newViewportPosition.y > viewSize.height - extentSize.height) {
                newViewportPosition.y = viewSize.height - extentSize.height;
            }

            // The comparison is against the press-time position, so once any movement has occurred
            // the view is set on each drag.
            if (!newViewportPosition.equals(viewportPosition)) {
                viewport.setViewPosition(newViewportPosition);
                viewport.repaint();
            }
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    private void setHandCursor() {
        JViewport viewport = scrollPane.getViewport();
        Dimension viewSize = viewport.getViewSize();
        Dimension extent = viewport.getExtentSize();
        // The cursor changes only when there is room to scroll in at least one direction;
        // otherwise it is left as it is.
        if (viewSize.height > extent.height || viewSize.width > extent.width) {
            Cursor cursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
            scrollPane.setCursor(cursor);
        }
    }

    private void setDefaultCursor() {
        Cursor cursor = Cursor.getDefaultCursor();
        scrollPane.setCursor(cursor);
    }
}
