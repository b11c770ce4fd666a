/*
 * Shows a table report from a TableReportPanelModel as a titled panel with a regex filter box, a
 * scrollable table with numbered row headers, and an Export button. Typing in the filter box or
 * picking a column from its drop-down calls applyTableFilter with the current text and column.
 * That method checks the pattern, recolors the editor and installs a RowFilter on the row sorter.
 * Sorting, filtering and the Undo Sort popup all work through that same sorter. The Export button
 * and the popup's Export item both go through export_to_csv, which asks for a file and passes the
 * writing to the model.
 */
package com.torrazo.systemconsole.gui;

import com.torrazo.ui.app.base.BasicIconFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.RowFilter;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

public class TableReportPanelView extends JPanel {

    private TableReportPanelModel dataModel;
    private JLabel tableTitle;
    private JTable tableContent;
    private JScrollPane tableScrollPane;
    private JPopupMenu popupMenu;
    private FilterComboBox filterComboBox;
    /**
     * Taken from the model when it supplies one, otherwise built in initComponents; the filter
     * code and the table both act on this one instance.
     */
    private TableRowSorter<TableModel> tableContentSorter;
    private static final String EXPORT_CMD = "Export...";
    private static final String EXPORT_DIALOG_NAME = "Export";
    private static final String UNDO_SORT_CMD = "Undo Sort";
    private static final String EXPORT_BUTTON_TOOLTIP_TEXT = "Export table data";
    private static final String CLEAR_BUTTON_DEFAULT_TOOLTIP_TEXT = "Search the table data using regular expressions";
    private static final String REGULAR_EXPRESSION_TEXT = "<<Search>>";
    private static final String INVALID_REGULAR_EXPRESSION_TEXT = " invalid regular expression";
    private static final String FILTER_IN_ALL_COLUMNS_TEXT = "in all columns";
    /**
     * Used both for "N/A" cells and for the italic hint text painted inside the filter field.
     */
    private static final Color INACTIVE_TEXT_COLOR = UIManager.getColor("TextField.inactiveForeground");
    private static final Color DEFAULT_TEXT_COLOR = UIManager.getColor("TextField.foreground");
    /**
     * Also works as a flag: setFilterComboBoxColor and paintComponent compare the editor's
     * foreground with this color to decide which tooltip and hint to show.
     */
    private static final Color INVALID_TEXT_COLOR = Color.red;

    /**
     * All components are built here, so the model must already return its title and table content.
     */
    public TableReportPanelView(TableReportPanelModel model) {
        this.dataModel = model;
        initComponents();
    }

    private void initComponents() {
        // title of the table report
        tableTitle = new JLabel(dataModel.getTitle());
        tableTitle.setBackground(Color.blue);
        tableTitle.setForeground(Color.white);
        tableTitle.setOpaque(true);

        // report content, display N/A in gray color
        tableContent = new JTable(dataModel.getTableContent()) {

            // The default renderer is one shared component reused for many cells, so the
            // foreground is set on every call; without the else branch the gray of one "N/A" cell
            // would carry over to later cells. The cast requires each column's renderer to be a
            // JLabel.
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                TableCellRenderer renderer = super.getCellRenderer(row, column);
                Object object = (Object) getValueAt(row, column);

                // has N/A in the cell. Display it in gray color
                if ("N/A".equals(object)) {
                    ((JLabel) renderer).setForeground(INACTIVE_TEXT_COLOR);
                } else {
                    ((JLabel) renderer).setForeground(DEFAULT_TEXT_COLOR);
                }

                return renderer;
            }
        };

        // for sorting the table, use the model's sorter if it provides one
        tableContentSorter = dataModel.getTableContentSorter();

        // The fallback sorter wraps the same TableModel the JTable shows, so filtering and sorting
        // act on the displayed data.
        if (tableContentSorter == null) {
            tableContentSorter = new TableRowSorter<TableModel>(dataModel.getTableContent());
        }

        tableContent.setRowSorter(tableContentSorter);

        // With auto-resize off, columns keep their widths and the scroll pane shows a horizontal
        // scrollbar instead of squeezing them.
        tableContent.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // The row header labels are positions 1..N, taken from the list index rather than from any
        // row's content, so after a sort they still read 1, 2, 3 from the top.
        ListModel lm = new RowHeaderIntegerListModel(dataModel.getTableContent());
        JList rowHeader = new JList(lm);
        // The width scales with the table font, e.g. a 12-point font gives 36 pixels. The height
        // is set to the table row height so each number lines up with its row.
        rowHeader.setFixedCellWidth((int) (tableContent.getFont().getSize2D() * 3));
        rowHeader.setFixedCellHeight(tableContent.getRowHeight());
        rowHeader.setCellRenderer(new RowHeaderRenderer(tableContent));

        // add horizontal and vertical scrollbars
        tableScrollPane = new JScrollPane();
        tableScrollPane.setViewportView(tableContent);
        // Placing the list in the row header lets it scroll vertically with the table while
        // staying fixed during horizontal scrolling.
        tableScrollPane.setRowHeaderView(rowHeader);

        // pop up to export the report and undo sort the report
        popupMenu = new JPopupMenu();
        JMenuItem menuItem;

        menuItem = new JMenuItem(EXPORT_CMD, KeyEvent.VK_E);
        menuItem.addActionListener(new ExportActionListener());
        popupMenu.add(menuItem);

        popupMenu.addSeparator();

        menuItem = new JMenuItem(UNDO_SORT_CMD, KeyEvent.VK_U);
        menuItem.addActionListener(new UndoSortActionListener());
        popupMenu.add(menuItem);

        // add mouse listener to both title area and content area
        tableTitle.addMouseListener(new PopupListener());
        // Each component gets its own listener, and the popup opens at the click point relative to
        // whichever component was clicked.
        tableContent.addMouseListener(new PopupListener());

        // add filter combo box
        filterComboBox = new FilterComboBox(new DefaultComboBoxModel());
        // Index 0 must stay the all-columns entry, and entry i+1 maps to table column i. The reset
        // paths call setSelectedIndex(0) and depend on this.
        filterComboBox.addItem(FILTER_IN_ALL_COLUMNS_TEXT);

        for (int i = 0; i < dataModel.getTableContent().getColumnCount(); i++) {
            filterComboBox.addItem("in " + dataModel.getTableContent().getColumnName(i));
        }

        // table title, filter and content, the content can be scrolled both horizontally and vertically
        setLayout(new MigLayout("fill"));
        add(tableTitle, "growx, wrap");
        add(filterComboBox, "growx, wrap");
        add(tableScrollPane, "grow, wrap");
        // An instance initializer on an anonymous subclass attaches the listener and tooltip while
        // the button is created.
        add(new JButton(EXPORT_CMD) {
            {
                addActionListener(new ExportActionListener());
                setToolTipText(EXPORT_BUTTON_TOOLTIP_TEXT);
            }
        });
    }

    /**
     * An empty columnText means every column is searched. RowFilter.regexFilter uses find, so a
     * row matches when any part of a cell matches: typing "err" keeps "Error" rows only if the
     * case matches, while an empty pattern keeps every row. An invalid pattern such as "[" removes
     * the filter, so all rows show while the text turns red.
     */
    private void applyTableFilter(String filterText, String columnText) {
        // validate the given regular expression first
        boolean patternIsValid = patternIsValid(filterText);

        // change the color of the text in the filter text field
        setFilterComboBoxColor(patternIsValid ? DEFAULT_TEXT_COLOR : INVALID_TEXT_COLOR);

        // filter text cannot form a valid regular expression, no filter
        if (!patternIsValid) {
            tableContentSorter.setRowFilter(null);
        } // apply row filter to all columns
        else if (columnText.isEmpty()) {
            tableContentSorter.setRowFilter(RowFilter.regexFilter(filterText));
        } else {
            // find the correct index of selected column name
            int columnIndex = getColumnIndex(columnText);
            // apply row filter to specified column
            tableContentSorter.setRowFilter(RowFilter.regexFilter(filterText, columnIndex));
        }
    }

    // find the column index according to selected column name in the filterComboBox
    private int getColumnIndex(String columnText) {
        // Linear search comparing the combo item text "in " + column name. With columns "Name" and
        // "Size", "in Size" yields 1; with duplicate names the first match wins, and with no match
        // the loop ends at the column count.
        TableModel tableModel = dataModel.getTableContent();
        int columnIndex;

        for (columnIndex = 0; columnIndex < tableModel.getColumnCount(); columnIndex++) {
            if (columnText.equals("in " + tableModel.getColumnName(columnIndex))) {
                break;
            }
        }

        return columnIndex;
    }

    // change the color of the text in the filter combo box
    private void setFilterComboBoxColor(Color color) {
        // The editor component is the FilterTextField installed by FilterComboBoxEditor, which is
        // why the JTextField cast below holds.
        Component component = filterComboBox.getEditor().getEditorComponent();
        component.setForeground(color);

        // set tooltip text for invalid regular expression
        if (color.equals(INVALID_TEXT_COLOR)) {
            ((JTextField) component).setToolTipText(INVALID_REGULAR_EXPRESSION_TEXT);
        } else {
            ((JTextField) component).setToolTipText(CLEAR_BUTTON_DEFAULT_TOOLTIP_TEXT);
        }
    }

    /**
     * The compiled Pattern is discarded; only whether compiling throws matters, and regexFilter
     * compiles the text again.
     */
    private boolean patternIsValid(String regexText) {
        try {
            Pattern.compile(regexText);
        } catch (PatternSyntaxException exception) {
            return false;
        }

        return true;
    }

    /**
     * Keeps the last typed text and the chosen column. Every change to either one re-runs the
     * filter with both values, so typing keeps the column choice and picking a column keeps the
     * typed text.
     */
    private class FilterComboBox extends JComboBox implements DocumentListener {

        private String filterText = "";
        private String filterColumn = ""; // filter in all columns by default
        private final Document document;

        public FilterComboBox(ComboBoxModel aModel) {
            super(aModel);
            // set customized editor
            setEditor(new FilterComboBoxEditor());
            // The document is read from the custom editor set just above, so the listener sees
            // what the user types into the visible field.
            document = ((JTextComponent) getEditor().getEditorComponent()).getDocument();
            document.addDocumentListener(this);
            setEditable(true);
        }

        // re-filter the data whenever the text in the text field changes
        @Override
        public void insertUpdate(DocumentEvent e) {
            // Insert, remove and attribute changes all go to changedUpdate, which rereads the
            // whole text instead of applying the delta.
            changedUpdate(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            changedUpdate(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            try {
                // If reading the text fails, the filter falls back to the empty string, which
                // matches every row.
                filterText = document.getText(0, document.getLength());
            } catch (BadLocationException ex) {
                filterText = "";
            }

            applyTableFilter(filterText, filterColumn);
        }

        // keep the typed filter text instead of showing the selected item in the editor
        @Override
        public void configureEditor(ComboBoxEditor anEditor, Object anItem) {

        }

        // re-filter the data when the drop down selects a column name
        @Override
        public void setSelectedIndex(int anIndex) {
            // Called by the drop-down and by the Escape and clear-icon resets, which pass index 0.
            super.setSelectedIndex(anIndex);
            Object selectedItem = getSelectedItem();

            // filter in all columns
            if (selectedItem.equals("in all columns")) {
                // An empty column tells applyTableFilter to search every column; otherwise the
                // full item text, such as "in Size", is stored and resolved later by
                // getColumnIndex.
                filterColumn = "";
            } else {
                filterColumn = (String) selectedItem;
            }

            applyTableFilter(filterText, filterColumn);
        }

        // customized combo box editor
        private final class FilterComboBoxEditor extends BasicComboBoxEditor {

            private FilterComboBoxEditor() {
                // Replacing BasicComboBoxEditor's protected text field makes getEditorComponent
                // return this FilterTextField.
                editor = new FilterTextField();
            }

            // customized text field
            private final class FilterTextField extends JTextField {

                private final BasicIconFactory factory = new BasicIconFactory();
                private final Icon findIcon = factory.getIcon(BasicIconFactory.IconType.FIND);
                private final Icon clearIcon = factory.getIcon(BasicIconFactory.IconType.CLEAR_SELECTION);

                /**
                 * The left margin is the search icon width plus 2 so typed text starts after the
                 * icon painted at x = 5.
                 */
                private FilterTextField() {
                    // reserve space for the search icon
                    setMargin(new Insets(2, findIcon.getIconWidth() + 2, 2, 2));

                    // when users click on clear icon, clear all texts in the text field, then set the column name to "in all columns"
                    addMouseListener(new MouseAdapter() {

                        @Override
                        public void mouseClicked(MouseEvent e) {
                            // The clear zone is the rightmost find-icon width plus 5 pixels, e.g.
                            // x > 179 in a 200-pixel field with a 16-pixel icon, and it is active
                            // only while the clear icon is painted. setText("") re-filters through
                            // the document listener, then index 0 resets the column and filters
                            // again.
                            if ((getDocument().getLength() > 0 || !filterColumn.isEmpty()) && e.getX() > getWidth() - findIcon.getIconWidth() - 5) {
                                setText("");
                                FilterComboBox.this.setSelectedIndex(0);
                            } else {
                                super.mouseClicked(e);
                            }
                        }
                    });
                    addMouseMotionListener(new MouseAdapter() {

                        @Override
                        public void mouseMoved(MouseEvent e) {
                            // The arrow cursor over the clear zone marks it as clickable;
                            // elsewhere the usual text cursor applies.
                            if ((getDocument().getLength() > 0 || !filterColumn.isEmpty()) && e.getX() > getWidth() - findIcon.getIconWidth() - 5) {
                                setCursor(Cursor.getDefaultCursor());
                            } else {
                                setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
                            }
                        }
                    });

                    // move the ending position of the text in the text field to the left of the clear icon when there is text
                    getDocument().addDocumentListener(new DocumentListener() {

                        @Override
                        public void insertUpdate(DocumentEvent e) {
                            changedUpdate(e);
                        }

                        @Override
                        public void removeUpdate(DocumentEvent e) {
                            changedUpdate(e);
                        }

                        @Override
                        public void changedUpdate(DocumentEvent e) {
                            // When the clear icon is shown, the right margin reserves its width so
                            // text does not run under it. This runs only on document changes, so
                            // choosing a column alone does not update the margin.
                            if (getDocument().getLength() > 0 || !filterColumn.isEmpty()) {
                                setMargin(new Insets(2, 2 + findIcon.getIconWidth(), 2, 2 + clearIcon.getIconWidth()));
                            } else {
                                setMargin(new Insets(2, 2 + findIcon.getIconWidth(), 2, 2));
                            }
                        }
                    });
                }

                /**
                 * Escape does the same reset as the clear icon. Enter is dropped before it reaches
                 * the text field or combo box, and all other keys pass through normally.
                 */
                @Override
                protected void processKeyEvent(KeyEvent e) {
                    // escape to clear the textfield
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        setText("");
                        FilterComboBox.this.setSelectedIndex(0);
                    } // ENTER having no effect
                    else if (e.getKeyCode() != KeyEvent.VK_ENTER) {
                        super.processKeyEvent(e);
                    }
                }

                @Override
                protected void paintComponent(Graphics g) {
                    // The field paints its own text first, so the icons and the hint drawn below
                    // appear on top of it.
                    super.paintComponent(g);
                    // paint the search icon
                    findIcon.paintIcon(this, g, 5, (getHeight() - findIcon.getIconHeight()) / 2);

                    // paint the clear icon at the right
                    if (getDocument().getLength() > 0 || !filterColumn.isEmpty()) {
                        // Drawn under the same condition the mouse listeners use for the clear
                        // zone, 5 pixels in from the right edge.
                        clearIcon.paintIcon(this, g, getWidth() - clearIcon.getIconWidth() - 5, (getHeight() - clearIcon.getIconHeight()) / 2);
                    }

                    // paint the placeholder text 
                    String text = "";

                    // With invalid regular expression
                    if (getForeground().equals(INVALID_TEXT_COLOR)) {
                        // With an invalid pattern, the warning replaces the search hint and column
                        // name and is drawn after the typed text.
                        text = INVALID_REGULAR_EXPRESSION_TEXT;
                    } // Without invalid regular expression
                    else {
                        // when there is text in the text field, don't paint the search word
                        if (getText().isEmpty()) {
                            // The hint parts combine: empty text with column "in Size" gives
                            // "<<Search>> in Size", while text "abc" gives " in Size" drawn just
                            // after "abc".
                            text = REGULAR_EXPRESSION_TEXT;
                        }

                        // if the filter column is not empty, paint the column name
                        if (!filterColumn.isEmpty()) {
                            text += " " + filterColumn;
                        }
                    }

                    if (!text.isEmpty()) {
                        Insets insets = getInsets();
                        int height = getHeight();
                        int h = g.getFontMetrics().getHeight();
                        // Centers the baseline: with height 24, font height 16 and top inset 2, y
                        // = (24 − 16) / 2 + 16 − 1 = 23.
                        int y = (height - h) / 2 + h - insets.top / 2;
                        // The hint starts at the end of the typed text, so it reads as a suffix of
                        // what the user entered.
                        int x = insets.left + g.getFontMetrics().stringWidth(getText());
                        // These font and color changes apply only to the rest of this paint call,
                        // after the field's own text is drawn.
                        g.setFont(g.getFont().deriveFont(Font.ITALIC));
                        g.setColor(INACTIVE_TEXT_COLOR);
                        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                        g.drawString(text, x, y);
                    }
                }
            }
        }
    }

    private class UndoSortActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Clearing the sort keys returns rows to model order; any active row filter stays in
            // place.
            tableContent.getRowSorter().setSortKeys(null);
        }
    }

    /**
     * Turning off the accept-all filter leaves ExportFileFilter as the only choice. The proposed
     * name comes from the title with ':' replaced by '-', e.g. "Disk: C" becomes "Disk- C.csv".
     * Cancelling does nothing. The model writes the file, and only an IOException becomes the
     * error dialog.
     */
    public void export_to_csv(Component parentComponent) {
        JFileChooser fc = new JFileChooser();
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new ExportFileFilter());
        fc.setSelectedFile(new File(dataModel.getTitle().replaceAll(":", "-") + ".csv"));
        int rc = fc.showDialog(parentComponent, EXPORT_DIALOG_NAME);
        if (rc == JFileChooser.APPROVE_OPTION) {
            try {
                dataModel.export_to_csv(fc.getSelectedFile());
                JOptionPane.showMessageDialog(parentComponent, "Exported to " + fc.getSelectedFile() + " successfully.");
            } catch (IOException e1) {
                JOptionPane.showMessageDialog(parentComponent, "Failed to export to " + fc.getSelectedFile() + ".", "", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private class ExportActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Passing the panel as parent places the chooser and result dialogs over this report.
            export_to_csv(TableReportPanelView.this);
        }
    }

    /**
     * One label is reused for every row header cell and is styled like the table header only once,
     * at construction; a null value shows "?".
     */
    private class RowHeaderRenderer extends JLabel implements ListCellRenderer {

        RowHeaderRenderer(JTable table) {
            JTableHeader header = table.getTableHeader();
            setOpaque(true);
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            setHorizontalAlignment(CENTER);
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setFont(header.getFont());
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            setText((value == null) ? "?" : value.toString());
            return this;
        }
    }

    /**
     * The size is read from the table model on each query, and each element is the 1-based
     * position as a string.
     */
    private class RowHeaderIntegerListModel extends AbstractListModel {

        TableModel table;

        RowHeaderIntegerListModel(TableModel table) {
            this.table = table;
        }

        @Override
        public int getSize() {
            return table.getRowCount();
        }

        @Override
        public Object getElementAt(int index) {
            return Integer.toString(index + 1);
        }
    }

    /**
     * Both press and release are checked because the platform decides which of them reports
     * isPopupTrigger.
     */
    private class PopupListener extends MouseAdapter {

        @Override
        public void mousePressed(MouseEvent e) {
            showPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            showPopup(e);
        }

        private void showPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
