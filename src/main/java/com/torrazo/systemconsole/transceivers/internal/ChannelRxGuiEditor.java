package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IEditor;
import com.torrazo.ui.app.base.AbstractDesktopEditorTool;

import javax.swing.JComponent;

/**
 * Parent tab editor holding ChannelRxGui. Initiates ChannelRxGui when
 * initialize is called. Mainly boilerplate.
 */
public class ChannelRxGuiEditor extends AbstractDesktopEditorTool<ISystemConsole>
{

    private ChannelRxGui gui = null;
    private TransceiverChannelRX channelRx = null;
    private final boolean isRemovable;

    @Override
    public JComponent getComponent()
    {
        return gui;
    }

    @Override
    public void initialize(IEditor<ISystemConsole> editor)
    {
        super.initialize(editor);
        // The gui exists only after initialize, so getComponent returns null before then.
        // super.initialize runs first because getModel is read here.
        this.gui = new ChannelRxGui(getModel(), channelRx, isRemovable);
    }

    /**
     * Default constructor
     *
     * @param name The name of this editor
     * @param channelRx The TransceiverChannelRX object being displayed
     * @param isRemovable Whether this channel is removable or not
     */
    public ChannelRxGuiEditor(String name, TransceiverChannelRX channelRx, boolean isRemovable)
    {
        super(name);
        // Kept until initialize, which passes it to the gui along with isRemovable.
        this.channelRx = channelRx;
        this.isRemovable = isRemovable;
    }

    @Override
    public IDesktopEditor.DockArea getPreferredDockArea()
    {
        return IDesktopEditor.DockArea.CENTER;
    }
}
