/*
 * Wraps a byte stream console for one system node as a desktop tool docked in the center. The
 * constructor fetches the node's channel factory once and keeps the node. The panel holding the
 * console is built only in initialize, so getComponent returns null until initialize has run.
 */
package com.torrazo.systemconsole.gui.desktop;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.internal.plugin.gui.ByteStreamConsole;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IEditor;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class  BytestreamViewer extends AbstractSystemConsoleTool {


    /**
     * @param bytestreamNode node providing the byte stream channel factory
     */
    public BytestreamViewer(ISystemNode bytestreamNode) {
        super("Bytestream Console");
        // The factory is read a single time here, so a factory put on the node later is never seen
        // by this viewer.
        this.factory=(IByteStreamChannelFactory) bytestreamNode.getInterface(IByteStreamChannelFactory.class);
        this.node=bytestreamNode;
    }
    private JPanel panel;
    private IByteStreamChannelFactory factory;
    private ISystemNode node;

    public IDesktopEditor.DockArea getPreferredDockArea() {
        return IDesktopEditor.DockArea.CENTER;
    }

    @Override
    public void initialize(IEditor<ISystemConsole> editor) {
        super.initialize(editor);
        panel=new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        // The console is labelled with the node's short name, while getName below uses the node's
        // full path.
        panel.add(new ByteStreamConsole(factory, node.getName()),BorderLayout.CENTER);
    }

    public JComponent getComponent() {
        return panel;
    }

    public String getName() {
        return "Bytestream -- "+node.getPath();
    }
}
