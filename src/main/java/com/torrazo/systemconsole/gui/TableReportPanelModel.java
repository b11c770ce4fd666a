/*
 * Holds a table report's title, its table model and an optional row sorter. It writes the table to
 * CSV in the order and filtering the sorter currently shows, mapping each view row back to its
 * model row. Nested comparators let a sorter order columns of dates, numbers or numeric text,
 * placing cells of any other kind before the typed ones.
 */
package com.torrazo.systemconsole.gui;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Comparator;
import java.util.Date;

import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Data of a table report: its title, its table, the sorter of the table and the CSV export of the
 * rows as the sorter shows them.
 */
public class TableReportPanelModel {

    /**
     * Starts empty rather than null, so a report without a title still has text.
     */
    private String title = "";
    private TableModel tableContent;
    private TableRowSorter<TableModel> tableContentSorter;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TableModel getTableContent() {
        return tableContent;
    }

    public void setTableContent(TableModel tableContent) {
        this.tableContent = tableContent;
    }

    public TableRowSorter<TableModel> getTableContentSorter() {
        return tableContentSorter;
    }

    public void setTableContentSorter(TableRowSorter<TableModel> tableContentSorter) {
        this.tableContentSorter = tableContentSorter;
    }

    /**
     * Writes the column names, then the rows in the sorter's order (all rows without a sorter).
     */
    public void export_to_csv(File file) throws IOException {
        try (Writer out = new FileWriter(file)) {
            int columns = tableContent.getColumnCount();
            for (int c = 0; c < columns; c++) {
                out.write((c > 0 ? "," : "") + csv(tableContent.getColumnName(c)));
            }
            out.write("\n");
            // With a sorter, rows filtered out of the view are not written.
            int rows = tableContentSorter != null ? tableContentSorter.getViewRowCount() : tableContent.getRowCount();
            for (int r = 0; r < rows; r++) {
                // getValueAt takes model indices, so each view row is translated first; without a
                // sorter the two are the same.
                int row = tableContentSorter != null ? tableContentSorter.convertRowIndexToModel(r) : r;
                for (int c = 0; c < columns; c++) {
                    Object value = tableContent.getValueAt(row, c);
                    // A null cell becomes an empty field.
                    out.write((c > 0 ? "," : "") + csv(value == null ? "" : value.toString()));
                }
                out.write("\n");
            }
        }
    }

    private static String csv(String text) {
        // Fields holding a comma, quote or newline are wrapped in quotes, with inner quotes
        // doubled: say "hi", ok becomes "say ""hi"", ok". Any other text is written as it is.
        if (text.contains(",") || text.contains("\"") || text.contains("\n")) {
            return "\"" + text.replace("\"", "\"\"") + "\"";
        }
        return text;
    }

    /**
     * Orders cells holding values of one type; other cells (such as "N/A") come first, by text.
     */
    abstract static class TypedComparator<V extends Comparable<V>> implements Comparator<Object> {
        public int compare(Object a, Object b) {
            V x = value(a);
            V y = value(b);
            // Untyped against typed: "N/A" against 5 gives x null and y 5, so the result is -1 and
            // "N/A" sorts first. Two untyped cells compare by their text, with null read as
            // "null".
            if (x == null || y == null) {
                return x != null ? 1 : y != null ? -1 : String.valueOf(a).compareTo(String.valueOf(b));
            }
            return x.compareTo(y);
        }

        abstract V value(Object cell);
    }

    public static class ComparatorDate extends TypedComparator<Date> {
        Date value(Object cell) {
            return cell instanceof Date ? (Date) cell : null;
        }
    }

    public static class ComparatorInteger extends TypedComparator<Integer> {
        Integer value(Object cell) {
            // Any Number is cut to an int, so 2.7 orders as 2.
            return cell instanceof Number ? ((Number) cell).intValue() : null;
        }
    }

    public static class ComparatorLong extends TypedComparator<Long> {
        Long value(Object cell) {
            return cell instanceof Number ? ((Number) cell).longValue() : null;
        }
    }

    public static class ComparatorDouble extends TypedComparator<Double> {
        Double value(Object cell) {
            return cell instanceof Number ? ((Number) cell).doubleValue() : null;
        }
    }

    /** For numbers held as text. */
    public static class ComparatorStringNumber extends TypedComparator<Double> {
        Double value(Object cell) {
            try {
                // Surrounding spaces are trimmed, so " 12 " reads as 12.0. Text that is not a
                // number yields null and sorts with the untyped cells.
                return cell == null ? null : Double.valueOf(cell.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
