/*
 * Builds the capture-settings panel for a trace control bar. The top has a toolbar with open and
 * close buttons and a node select box that shares the control bar's SelectBoxModel. Below it is a
 * sortable table over a TraceSettingsModel whose value column picks its renderer and editor from
 * each row's style, followed by OK and Cancel buttons. Picking a node in the select box points the
 * model at that node and refreshes which buttons and the table are enabled. Loading a .tdb file
 * runs as a system console task that selects the loaded node. OK commits any open cell edit before
 * the model applies the settings; OK and Cancel both notify the control bar and remove the pane
 * from its parent.
 */
package com.torrazo.systemconsole.trace.gui.controlbar;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.trace.manager.ITraceManagerChannelFactory;
import com.torrazo.systemconsole.trace.manager.internal.TraceStaticCommands;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.CellEditorListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

final class TraceSettingsDialog {
   private static final long serialVersionUID = 1L;

   /**
    * The node may be null: OK, close and the table then start disabled, and Cancel stays disabled
    * for the panel's life because setButtonStates never changes it.
    */
   public TraceSettingsDialog(TraceControlBar controlBar, final ISystemConsole console,
           ISystemNode node) {

      this.controlBar = controlBar;
      this.sys = console;
      // The model starts on the given node and is later pointed at other nodes through
      // changeTracedNode.
      model = new TraceSettingsModel(console, node);

      pane = new JPanel(new MigLayout());
      JToolBar controls = new JToolBar();
      controls.setRollover(true);
      controls.setLayout(new MigLayout());
      pane.add(controls,"pushx, growx");

      openButton = new JButton(new ImageIcon(getClass().getResource("open-icon.png")));
      openButton.setToolTipText(OPEN);
      openButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            doLoad();
         }
      });
      controls.add(openButton);

      closeButton = new JButton(new ImageIcon(getClass().getResource("close-icon.png")));
      closeButton.setToolTipText(CLOSE);
      closeButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            // Acts on the node currently selected in the shared select box, not the node passed to
            // the constructor, and detaches it from its parent; the button is enabled only when
            // that node is non-null.
            ISystemNode node = selectBoxModel.getSelectedNode();
            node.getParent().removeChildren(Collections.singletonList(node));
         }
      });
      controls.add(closeButton);

      // track changes in selected node in global select box
      selectBoxModel = controlBar.getSelectBoxModel();
      JComboBox selectBox = new JComboBox(selectBoxModel);
      // A minimum width keeps the box usable, because "pushx, growx" alone lets the layout shrink
      // it.
      selectBox.setMinimumSize(new Dimension(150, 20));
      controls.add(selectBox, "pushx, growx");

      // add a titled, beveled border around the pane
      Border bu1 = BorderFactory.createTitledBorder("Capture Settings");
      Border bu2 = BorderFactory.createCompoundBorder(
              BorderFactory.createRaisedBevelBorder(),
              BorderFactory.createLoweredBevelBorder());
      // The bevel pair is the outer border and the titled border sits inside it.
      pane.setBorder(BorderFactory.createCompoundBorder(bu2, bu1));

      // wire up the sorter code to the model
      mainTable = new JTable(model);
      // Kept so setButtonStates can restore the table's own background after greying it out for a
      // null node.
      normalTableBackground = mainTable.getBackground();
      mainTable.setPreferredScrollableViewportSize(new Dimension(800, 350));
      mainTable.setFillsViewportHeight(true);
      mainTable.setShowHorizontalLines(false);
      mainTable.setShowVerticalLines(false);

      // toggling a column that is sorted descending clears the sort
      TableRowSorter<TraceSettingsModel> sorter = new TableRowSorter<TraceSettingsModel>(model) {
         @Override
         public void toggleSortOrder(int column) {
            if (column >= 0 && column < getModelWrapper().getColumnCount() && isSortable(column)) {
               List<?> keys = getSortKeys();
               if (!keys.isEmpty()) {
                  SortKey sortKey = (SortKey) keys.get(0);
                  if (sortKey.getColumn() == column && sortKey.getSortOrder() == SortOrder.DESCENDING) {
                     // Clearing the keys shows the rows in model order again.
                     setSortKeys(null);
                     return;
                  }
               }
            }
            super.toggleSortOrder(column);
         }
      };
      // but the value column is not sortable
      sorter.setSortable(TraceSettingsModel.Column.VALUE.ordinal(), false);
      mainTable.setRowSorter(sorter);

      // set up renderers and editors
      TableCellRenderer booleanRenderer = mainTable.getDefaultRenderer(Boolean.class);
      TableCellEditor booleanEditor = mainTable.getDefaultEditor(Boolean.class);
      TableCellEditor stringEditor = mainTable.getDefaultEditor(String.class);

      // No columns have been moved yet, so the enum ordinal is also the view index of the value
      // column.
      TableColumn setting = mainTable.getColumnModel().getColumn(TraceSettingsModel.Column.VALUE.ordinal());
      setting.setCellRenderer(new SettingValueRenderer(model, booleanRenderer));
      setting.setCellEditor(new SettingValueEditor(model, stringEditor, booleanEditor));

      setUpColumnWidths();

      JScrollPane tableScrollPane = new JScrollPane(mainTable);
      pane.add(tableScrollPane, "newline, push, grow");

      okButton = new JButton("OK");
      okButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            closeDialog(true);
         }
      });

      cancelButton = new JButton("Cancel");
      cancelButton.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent evt) {
            closeDialog(false);
         }
      });
      cancelButton.setEnabled(node != null);

      // OK, Cancel
      pane.add(Box.createHorizontalGlue(), "newline, split 3, growx");
      pane.add(okButton, "tag ok");
      pane.add(cancelButton, "tag cancel");

      selectBox.addActionListener(new ActionListener() {
         @Override
         public void actionPerformed(ActionEvent e) {
            ISystemNode node = selectBoxModel.getSelectedNode();
            // Each selection change retargets the model first, then updates the buttons and the
            // table to match the new node.
            model.changeTracedNode(node);
            setButtonStates(node);
         }
      });

      setButtonStates(node);
   }

   /**
    * A null node disables OK, close and the table, and paints the table with the pane's background
    * so it looks inactive.
    */
   private void setButtonStates(ISystemNode node) {
      Color tableBackground = normalTableBackground;
      Color buttonBackground = pane.getBackground();

      // for hierarchical interfaces close only those non-hierarchical
      closeButton.setEnabled(node != null
              && node
                      .getInterface(ITraceManagerChannelFactory.class, IInterfaceContext.Route.GROUPS) == null);
      okButton.setEnabled(node != null);
      mainTable.setEnabled(node != null);
      mainTable.setBackground(node != null ? tableBackground : buttonBackground);
   }

   public JPanel getPane() {
      return pane;
   }

   /**
    * Column i takes the width of the i-th TraceSettingsModel.Column constant, so the table must
    * not have more columns than that enum has constants.
    */
   private void setUpColumnWidths() {
      for (int i = 0; i < mainTable.getColumnCount(); i++) {
         TableColumn column = mainTable.getColumnModel().getColumn(i);
         column.setPreferredWidth(TraceSettingsModel.Column.values()[i].width);
      }
   }

   protected void closeDialog(boolean ok) {
      if (ok) {
         // if there is an active editor, terminate editing
         TableCellEditor currentEditor = mainTable.getCellEditor();
         if (currentEditor != null) {
            currentEditor.stopCellEditing();
         }
      }

      // let the model know whether the settings are to be applied
      model.closeModel(ok);

      if (ok) {
         // The control bar takes the model's traced node only on OK; settingsClosed below runs for
         // both OK and Cancel.
         controlBar.setTracedNode(model.getTracedNode());
      }
      controlBar.settingsClosed();

      Container parent = pane.getParent();
      // Removing a child does not repaint the container, so a JComponent parent is repainted to
      // clear the panel from the screen.
      parent.remove(pane);

      if (parent instanceof JComponent) {
         ((JComponent) parent).repaint();
      }
   }

   /**
    * Table cell renderer for value column.
    * This renders a different string depending on the style of the item being displayed.
    */
   static class SettingValueRenderer extends DefaultTableCellRenderer {
      private final TraceSettingsModel model;
      private final TableCellRenderer booleanRenderer;

      /**
       * Text and icon are centred so plain values line up with the centred checkboxes in boolean
       * rows.
       */
      protected SettingValueRenderer(TraceSettingsModel model,
              TableCellRenderer booleanRenderer) {
         super();
         this.model = model;
         this.booleanRenderer = booleanRenderer;
         setHorizontalAlignment(SwingConstants.CENTER);
         setHorizontalTextPosition(SwingConstants.CENTER);
      }

      @Override
      public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
              boolean hasFocus, int row, int column) {
         JLabel c = (JLabel) super.getTableCellRendererComponent(table, value, isSelected,
                 hasFocus, row, column);
         // The row index is converted from view to model order because the sorter may reorder the
         // rows.
         TraceSettingsModel.TableRow rowState = model.getRowState(table.convertRowIndexToModel(row));
         if (rowState != null) {
            switch (rowState.getStyle()) {
            // This renderer reuses the label returned by super (c is this object), so the error
            // text and the red colour replace the plain value text.
            case TCLERROR:
               setText("hw.tcl error: " + rowState.getError());
               c.setForeground(Color.RED);
               break;
            case BOOLEAN:
               // Boolean rows are drawn entirely by the default checkbox renderer instead of the
               // label.
               return booleanRenderer.getTableCellRendererComponent(table, value, isSelected,
                       hasFocus, row, column);
            default: {
               // The label is reused for every cell, so the colour is reset here; otherwise a red
               // error row would tint the rows drawn after it.
               c.setForeground(Color.BLACK);
            }
            }
         }
         return c;
      }
   }

   /**
    * Table cell editor for value column.
    * Determines the editor by inspecting the style of the row being edited.
    */
   static class SettingValueEditor implements TableCellEditor {
      private final TableCellEditor stringEditor;
      private final TableCellEditor booleanEditor;
      private final DefaultComboBoxModel comboModel;
      private final JComboBox comboBox;
      private final TableCellEditor comboEditor;
      /**
       * The editor chosen for the cell being edited; stopping, cancelling, value reads and
       * listener calls all go to it, and it starts as the string editor.
       */
      private TableCellEditor delegate;
      private final TraceSettingsModel model;

      SettingValueEditor(TraceSettingsModel model, TableCellEditor stringEditor,
              TableCellEditor booleanEditor) {
         this.model = model;
         this.stringEditor = stringEditor;
         this.booleanEditor = booleanEditor;
         // One combo box is shared by all enum rows and refilled each time editing starts.
         comboModel = new DefaultComboBoxModel();
         comboBox = new JComboBox(comboModel);
         comboEditor = new DefaultCellEditor(comboBox);
         delegate = stringEditor;
      }

      @Override
      public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
              int row, int column) {
         // The delegate is chosen again for each edit from the row's style, using the model index
         // of the row.
         TraceSettingsModel.TableRow rowState = model.getRowState(table.convertRowIndexToModel(row));
         switch (rowState.getStyle()) {
         case BOOLEAN:
            delegate = booleanEditor;
            break;
         default:
            delegate = stringEditor;
            // Non-boolean rows that have an enum map are edited with the combo box, which lists
            // the map's values in its iteration order.
            if (rowState.getEnumMap() != null) {
               delegate = comboEditor;
               // fill the combo box with the possible enums for this one
               comboModel.removeAllElements();
               for (String v : rowState.getEnumMap().values()) {
                  comboModel.addElement(v);
               }
               // The combo box accepts typed text only when the row has a range.
               comboBox.setEditable(rowState.getRange() != null);
            }
         }
         return delegate.getTableCellEditorComponent(table, value, isSelected, row, column);
      }

      @Override
      public Object getCellEditorValue() {
         return delegate.getCellEditorValue();
      }

      @Override
      public boolean isCellEditable(EventObject anEvent) {
         // The delegate still reflects the last row edited, so mouse clicks are judged by the
         // editor the clicked row would use: with Swing's defaults, a checkbox or combo box row
         // starts editing on one click and a text row needs two.
         if (anEvent instanceof MouseEvent && anEvent.getSource() instanceof JTable) {
            JTable table = (JTable) anEvent.getSource();
            int row = table.rowAtPoint(((MouseEvent) anEvent).getPoint());
            TraceSettingsModel.TableRow rowState =
                    row >= 0 ? model.getRowState(table.convertRowIndexToModel(row)) : null;
            if (rowState != null) {
               switch (rowState.getStyle()) {
               case BOOLEAN:
                  return booleanEditor.isCellEditable(anEvent);
               default:
                  return rowState.getEnumMap() != null ? comboEditor.isCellEditable(anEvent)
                          : stringEditor.isCellEditable(anEvent);
               }
            }
         }
         // Key-driven and programmatic edit requests, and clicks outside any row, are judged by
         // the current delegate.
         return delegate.isCellEditable(anEvent);
      }

      @Override
      public boolean shouldSelectCell(EventObject anEvent) {
         return delegate.shouldSelectCell(anEvent);
      }

      @Override
      public boolean stopCellEditing() {
         return delegate.stopCellEditing();
      }

      @Override
      public void cancelCellEditing() {
         delegate.cancelCellEditing();
      }

      @Override
      public void addCellEditorListener(CellEditorListener l) {
         // JTable registers its listener after getTableCellEditorComponent has picked the
         // delegate, so the listener lands on the editor actually in use for that edit.
         delegate.addCellEditorListener(l);
      }

      @Override
      public void removeCellEditorListener(CellEditorListener l) {
         delegate.removeCellEditorListener(l);
      }
   }

   private final TraceControlBar controlBar;
   /**
    * Used to queue the database load as a console task.
    */
   private final ISystemConsole sys;
   private JPanel pane;
   private JTable mainTable;
   private Color normalTableBackground;
   private SelectBoxModel selectBoxModel;
   private TraceSettingsModel model;

   private JButton openButton;
   private JButton closeButton;
   private JButton okButton;
   private JButton cancelButton;

   /**
    * Used as both the open button's tooltip and the file chooser's approve-button text.
    */
   private static final String OPEN = "Open";
   private static final String CLOSE = "Close";
   private static final String LOAD_DATABASE = "Load trace database";

   void doLoad() {
      JFileChooser fd = new JFileChooser();
      fd.setApproveButtonText(OPEN);
      // Shows only files with the tdb extension, compared without regard to case.
      fd.setFileFilter(new FileNameExtensionFilter("Trace Database Files (*.tdb)", "TDB"));
      fd.setDialogTitle(LOAD_DATABASE);
      fd.setVisible(true);
      // Any result other than approve, such as cancel or an error, ends the load without doing
      // anything.
      int status = fd.showOpenDialog(pane);
      if (status != JFileChooser.APPROVE_OPTION) {
         return;
      }
      final File selectedFile = fd.getSelectedFile();

      // A path that does not exist or is not a regular file is ignored.
      if (selectedFile == null || !selectedFile.isFile())
         return;

      // load the database as a task of the system console
      sys.addTask(new SystemTask(TaskPriority.MUTATOR) {
         @Override
         public void run() {
            try {
               ISystemNode node = new TraceStaticCommands(sys).loadDatabase(sys, selectedFile);
               // Makes the loaded node the selection in the shared select box, then moves focus to
               // OK so the user can confirm it.
               selectBoxModel.setSelectedNode(node);
               okButton.requestFocusInWindow();
            } catch (Exception e) {
               // Any exception from the load is reported in an error dialog over the pane, using
               // the exception's message.
               String message = e.getMessage();
               JOptionPane.showMessageDialog(pane, message, "Load failed", JOptionPane.ERROR_MESSAGE);
            }
         }
      });
   }
}
