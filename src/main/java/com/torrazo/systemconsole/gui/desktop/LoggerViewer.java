/*
 * Shows log records from a given Logger in a scrolling list docked at the bottom of the desktop.
 * initialize builds the panel, list, renderer, popup menu and a double-click handler, then adds a
 * Handler to the logger that forwards each published record to logMessage. logMessage appends the
 * record on the AWT event queue and scrolls to it. Records logged before initialize are not shown,
 * and each further call to initialize attaches another handler, so each record would then appear
 * once per handler.
 */
package com.torrazo.systemconsole.gui.desktop;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IEditor;
import com.torrazo.ui.app.base.BasicMessageIconProvider;
import com.torrazo.ui.components.LogMessageListTransferHandler;
import com.torrazo.ui.components.LogRecordListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;

public class LoggerViewer extends AbstractSystemConsoleTool {


	public LoggerViewer(Logger logger) {
		super("Messages");
		this.logger = logger;
	}

	public IDesktopEditor.DockArea getPreferredDockArea() {
		return IDesktopEditor.DockArea.SOUTH;

	}

	@Override
	public void initialize(IEditor<ISystemConsole> editor) {
	    super.initialize(editor);

		panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// The model holds the LogRecord objects themselves; the renderer formats them for display,
		// and the transfer handler formats copied text with SimpleFormatter.
		listModel = new DefaultListModel();
		messageList = new JList(listModel);
		messageList.setName("task_message_list");
		// A fixed cell width stops the list from measuring every rendered record to find its
		// preferred width.
		messageList.setFixedCellWidth(100);
		messageList.setTransferHandler(new LogMessageListTransferHandler(new SimpleFormatter()));

		// Cells show only the raw message text, or the literal "null" when it is absent; message
		// parameters are not substituted.
		Formatter formatter = new Formatter() {
			@Override
			public String format(LogRecord record) {
				return (record.getMessage() != null) ? record.getMessage()
				        : "null";
			}
		};
		messageList.setCellRenderer(new LogRecordListCellRenderer(
		        new BasicMessageIconProvider(), formatter));
		scrollPane = new JScrollPane(messageList);
		scrollPane.setVisible(true);
		scrollPane.setPreferredSize(new Dimension(500, 200));

		panel.add(scrollPane, BorderLayout.CENTER);

		messageList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A record can carry actions as Runnable parameters. A double-click runs each of
				// the selected record's Runnables in order; a failure is logged at SEVERE and the
				// remaining ones still run.
				if (e.getClickCount() == 2) {
					LogRecord record = (LogRecord) messageList
					        .getSelectedValue();
					if (record == null)
						return;
					Object[] parameters = record.getParameters();
					if (parameters != null) {
						for (Object o : record.getParameters()) {
							if (o instanceof Runnable) {
								try {
									((Runnable) o).run();

								} catch (Throwable t) {
									log(Level.SEVERE, t.getMessage(), t);
								}
							}
						}
					}
				}
			}
		});
		JPopupMenu popupMenu = new JPopupMenu();

		JMenuItem menuItem;
		// isEnabled is computed on each call, so Copy, Select All and Clear are disabled exactly
		// while the list is empty, with no state to keep in sync.
		menuItem = new JMenuItem("Copy", KeyEvent.VK_C) {
			@Override
			public boolean isEnabled() {
				return (!listModel.isEmpty());
			}
		};
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Copying goes through the transfer handler installed above, so the clipboard gets
				// SimpleFormatter text rather than the cell display text.
				TransferHandler th = messageList.getTransferHandler();
				Clipboard clipboard = Toolkit.getDefaultToolkit()
				        .getSystemClipboard();
				th.exportToClipboard(messageList, clipboard,
				        TransferHandler.COPY);

			}
		});
		popupMenu.add(menuItem);
		menuItem = new JMenuItem("Select All", KeyEvent.VK_A) {
			@Override
			public boolean isEnabled() {
				return (!listModel.isEmpty());
			}
		};
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int size = messageList.getModel().getSize();
				// The guard avoids calling setSelectionInterval(0, -1) on an empty list.
				if (size > 0) {
					messageList.setSelectionInterval(0, size - 1);
				}

			}
		});
		popupMenu.add(menuItem);
		menuItem = new JMenuItem("Clear") {
			@Override
			public boolean isEnabled() {
				return (!listModel.isEmpty());
			}
		};
		menuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				listModel.clear();
			}
		});
		popupMenu.add(menuItem);

		messageList.setComponentPopupMenu(popupMenu);


		// close and flush do nothing; publish always passes true, so each new record makes the
		// list visible if it was hidden.
		logger.addHandler(new Handler() {
			@Override
			public void close() throws SecurityException {
			}

			@Override
			public void flush() {
			}

			@Override
			public void publish(LogRecord record) {
				logMessage(record, true);
			}

		});

		panel.setVisible(true);
	}

	public JComponent getComponent() {
		return panel;
	}

    /**
     * Appends the record to the message list on the event dispatch thread,
     * revealing the list first if requested.
     */
    public void logMessage(final LogRecord message, final boolean showMessageList) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                boolean messageListIsVisible = scrollPane.isVisible();
                // When the list is hidden and showing was asked for, the scroll pane is made
                // visible, and the panel's bounds are reset to its current size, shifted by half
                // of any difference between the two.
                if (showMessageList && !messageListIsVisible) {
                    Rectangle bounds = panel.getBounds();
                    scrollPane.setVisible(true);
                    Dimension size = panel.getSize();
                    bounds.x += (bounds.width - size.width) / 2;
                    bounds.y += (bounds.height - size.height) / 2;
                    bounds.width = size.width;
                    bounds.height = size.height;
                    panel.setBounds(bounds);
                }
                listModel.addElement(message);
                // Scroll to newly appended message.
                int n = listModel.getSize() - 1;
                Rectangle rect = messageList.getCellBounds(n, n);
                messageList.scrollRectToVisible(rect);
            }
        });
    }

	private DefaultListModel listModel;
	private Logger logger;
	private JScrollPane scrollPane;
	private JPanel panel;
	private JList messageList;
}
