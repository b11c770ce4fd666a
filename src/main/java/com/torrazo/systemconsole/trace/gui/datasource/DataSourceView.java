/*
 * Swing panel that lets a user set the synthetic trace rate and payload size, start and stop
 * generation, and watch the measured sleep time and write latency. The constructor creates its
 * DataSource, lays out labels, fields and buttons with a GroupLayout, and starts the producer
 * thread last; that thread stays blocked until Start is pressed. Edits in the two input fields
 * reach the DataSource through propertyChange and button presses through actionPerformed. The
 * DataSource sends averages back through update on the event dispatch thread.
 */
package com.torrazo.systemconsole.trace.gui.datasource;

import com.torrazo.systemconsole.core.ISystemConsole;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * GUI for the Trace DataSource.
 * 
 */
public class DataSourceView extends JPanel implements ActionListener, PropertyChangeListener {
    
    /**
     * Created by this panel with a back reference to it, so the producer can call update.
     */
    private DataSource dataSource;

    private static final long serialVersionUID = 1L;

    private final JButton startButton;
    private final JButton stopButton;
    
    private JFormattedTextField numPacketsPerSecField;
    private JFormattedTextField packetSizeInBytesField;
    private JFormattedTextField writeLatencyField;
    private JFormattedTextField sleepTimeField;
    
    /**
     * Constructor.
     *
     * @param sys a System Console instance
     */
    public DataSourceView(ISystemConsole sys) {
        super(new BorderLayout());
        // Must exist before the fields are created, because their initial setValue calls below
        // already reach propertyChange, which uses it.
        dataSource = new DataSource(this, sys);
        
        JPanel controlPanel = new JPanel();
        add(controlPanel, BorderLayout.CENTER);
        
        GroupLayout layout = new GroupLayout(controlPanel);
        controlPanel.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        int numColumns = 10;
        
        numPacketsPerSecField = new JFormattedTextField(NumberFormat.getIntegerInstance());
        numPacketsPerSecField.setColumns(numColumns);
        numPacketsPerSecField.addPropertyChangeListener(this);
        // The listener is registered before setValue, so this initial value is forwarded at once
        // and sets 10000 packets/s. The payload field's initial 10 bytes is applied the same way.
        numPacketsPerSecField.setValue(new Integer(DataSource.NUM_PACKETS_PER_SEC_DEFAULT));
        
        packetSizeInBytesField = new JFormattedTextField(NumberFormat.getIntegerInstance());
        packetSizeInBytesField.setColumns(numColumns);
        packetSizeInBytesField.addPropertyChangeListener(this);
        packetSizeInBytesField.setValue(new Integer(10));
        
        writeLatencyField = new JFormattedTextField(NumberFormat.getIntegerInstance());
        writeLatencyField.setColumns(numColumns);
        writeLatencyField.addPropertyChangeListener(this);
        // Output only. Changes to it also notify this listener, but propertyChange ignores them by
        // comparing the event source.
        writeLatencyField.setEditable(false);
        
        sleepTimeField = new JFormattedTextField(NumberFormat.getIntegerInstance());
        sleepTimeField.setColumns(numColumns);
        sleepTimeField.addPropertyChangeListener(this);
        sleepTimeField.setEditable(false);
        
        startButton = new JButton("Start");
        startButton.setActionCommand("START");
        startButton.addActionListener(this);
        
        stopButton = new JButton("Stop");
        stopButton.setActionCommand("STOP");
        stopButton.addActionListener(this);
        // Stop starts disabled because the producer is idle until Start. Each press then leaves
        // exactly one of the two buttons enabled.
        stopButton.setEnabled(false);

        JLabel label1 = new JLabel("Packets/s");
        
        JLabel label2 = new JLabel("Packet Size");
        
        JLabel label3 = new JLabel("bytes");
        
        JLabel writeLatencyLabel = new JLabel("Write Latency (ns)");
        
        JLabel sleepTimeLabel = new JLabel("Sleep Time (ns)");
        
        // Columns: labels with the Start button, fields with the Stop button, then the bytes unit
        // label.
        layout.setHorizontalGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(label1)
                .addComponent(label2)
                .addComponent(writeLatencyLabel)
                .addComponent(sleepTimeLabel)
                .addComponent(startButton))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(numPacketsPerSecField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(packetSizeInBytesField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(writeLatencyField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(sleepTimeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(stopButton))
            .addComponent(label3));
        
        // Rows: one baseline-aligned row per label and field, with the bytes label beside the
        // packet size field and both buttons on the last row.
        layout.setVerticalGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(label1)
                .addComponent(numPacketsPerSecField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(label2)
                .addComponent(packetSizeInBytesField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(label3))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(writeLatencyLabel)
                .addComponent(writeLatencyField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(sleepTimeLabel)
                .addComponent(sleepTimeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(startButton)
                .addComponent(stopButton)));

        // Started once the layout is built. The producer loop has no exit and waits on its start
        // lock until Start is pressed.
        new Thread(dataSource).start();
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Chosen by the action command strings set on the two buttons above.
        if (e.getActionCommand().equals("START")) {
            dataSource.start();
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
        }
        if (e.getActionCommand().equals("STOP")) {
            dataSource.stop();
            startButton.setEnabled(true);
            stopButton.setEnabled(false);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Any property change from the field re-reads its current value, not only value changes.
        // The integer format yields a Number, which is narrowed with intValue before DataSource
        // clamps it to at least 1.
        if (evt.getSource() == numPacketsPerSecField) {
            Number v = ((Number)numPacketsPerSecField.getValue()); 
            dataSource.setPacketsPerSec(v.intValue());
        } else if (evt.getSource() == packetSizeInBytesField) {
            Number v = ((Number)packetSizeInBytesField.getValue());
            dataSource.setPayloadSize(v.intValue());
        }
    }
    
    /**
     * Update the GUI with the latest latency measurement.
     *
     * @param sleepTime Desired sleep time
     * @param writeLatency Actual write to trace sink latency
     */
    public void update(long sleepTime, long writeLatency) {
        // Reached on the event dispatch thread through DataSource.updateView. Both values are in
        // nanoseconds.
        sleepTimeField.setValue(new Long(sleepTime));
        writeLatencyField.setValue(new Long(writeLatency));
    }
    
}
