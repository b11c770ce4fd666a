/*
 * Shows one transceiver debug link as three property panels in a row: the link itself, its
 * transmit channel and its receive channel. The constructor first fetches both channels from the
 * link, then builds a panel for each and arranges them with GroupLayout.
 */
package com.torrazo.systemconsole.transceivers.internal;

import com.torrazo.systemconsole.transceivers.ITransceiverChannelRX;
import com.torrazo.systemconsole.transceivers.ITransceiverChannelTX;
import com.torrazo.systemconsole.transceivers.ITransceiverDebugLink;
import com.torrazo.ui.introspection.JPropertyPanel;

import java.awt.Component;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

public class IntrospectedLink extends JPanel
{
	ITransceiverDebugLink link;
	ITransceiverChannelTX tx;
	ITransceiverChannelRX rx;

	private JPropertyPanel linkPanel;
	private JPropertyPanel txPanel;
	private JPropertyPanel rxPanel;

	public IntrospectedLink(ITransceiverDebugLink debugLink)
	{
		super();

		link = debugLink;
		// Both channels are fetched in one try block, so a failure on the transmit call also skips
		// the receive call. The failure is only printed, construction continues, and any channel
		// not fetched stays null.
		try
		{
			tx = debugLink.getTransceiverDebugTX();
			rx = debugLink.getTransceiverDebugRX();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		initComponents();
	}

	private void initComponents()
	{

		try
		{
			linkPanel = new JPropertyPanel(link);
			txPanel = new JPropertyPanel(tx);
			rxPanel = new JPropertyPanel(rx);

		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

		GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Left to right: the link panel fixed at its 256-pixel preferred width, the transmit panel
        // at 384 and free to grow, the receive panel at 384, then a fixed 22-pixel right margin.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(linkPanel, GroupLayout.PREFERRED_SIZE, 256, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txPanel, GroupLayout.PREFERRED_SIZE, 384, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rxPanel, GroupLayout.PREFERRED_SIZE, 384, GroupLayout.PREFERRED_SIZE)
                .addGap(22, 22, 22))
        );

    	// Linking the transmit and receive panels gives both channel columns one common width.
    	layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {txPanel, rxPanel});

        // All three panels start at 314 pixels high and stretch together between the top and
        // bottom container gaps.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(linkPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 314, 32767)
                    .addComponent(rxPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 314, 32767)
                    .addComponent(txPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 314, 32767))
                .addContainerGap())
        );
    }

}
