/*
 * A Help menu action that opens an information dialog over the editor window. The dialog shows the
 * about text formatted from the program version and year, and the about label serves as both the
 * menu name and the dialog title.
 */
package com.torrazo.systemconsole.gui.desktop;

import com.torrazo.ui.app.base.BasicEditor;
import com.torrazo.utilities.StringResource;
import com.torrazo.version.AlteraVersion;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Help menu entry showing the program's version.
 */
class AboutAction extends AbstractAction {

    private final BasicEditor<?> editor;

    AboutAction(BasicEditor<?> editor) {
        super(DesktopStrings.ABOUT.toString());
        this.editor = editor;
    }

    public void actionPerformed(ActionEvent e) {
        // The editor's root pane parents the dialog, which is modal.
        JOptionPane.showMessageDialog(editor.getRootPane(),
                StringResource.format(DesktopStrings.ABOUT_TEXT_FORMAT, AlteraVersion.getAlteraVersion(),
                        AlteraVersion.YEAR.toString()),
                DesktopStrings.ABOUT.toString(), JOptionPane.INFORMATION_MESSAGE);
    }
}
