/*
 * Desktop editor tool that hosts a ChannelTxGui for one transmitter channel in the center dock
 * area. The channel is stored at construction, but the GUI is built only in initialize, after the
 * base class has been initialized with the editor.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IEditor;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;

import javax.swing.JComponent;

public class ChannelTxGuiEditor  extends AbstractDesktopEditorTool<ISystemConsole> {

    private ChannelTxGui gui = null;
    private TransceiverChannelTX channelTx = null;

    public ChannelTxGuiEditor(String name, TransceiverChannelTX  channelTx) {
        super(name);
        this.channelTx = channelTx;
     }

    @Override
    public JComponent getComponent() {
        // Returns null if called before initialize.
        return gui;
    }

    @Override
    public void initialize(IEditor<ISystemConsole> editor) {
        super.initialize(editor);
        gui = new ChannelTxGui(channelTx);
    }

    @Override
    public IDesktopEditor.DockArea getPreferredDockArea() {
         return IDesktopEditor.DockArea.CENTER;
    }

}
