package com.torrazo.systemconsole.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Chooser filter for the CSV files reports are exported to.
 */
public class ExportFileFilter extends FileFilter {

    @Override
    public boolean accept(File f) {
        return f.isDirectory() || f.getName().toLowerCase().endsWith(".csv");
    }

    @Override
    public String getDescription() {
        return "CSV (Comma delimited) (*.csv)";
    }
}
