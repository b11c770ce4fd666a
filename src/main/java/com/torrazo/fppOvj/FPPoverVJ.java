package com.torrazo.fppOvj;

import com.torrazo.jtagselect.JtagSelect;
import com.torrazo.systemconsole.core.services.IJtagChannel;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 *
 * This class is main GUI of this software<br>
 * This do communication with board and manage/send configuration data<br>
 */
public class FPPoverVJ extends javax.swing.JDialog {

    //Virtual JTAG object used for communicate with board
    public IJtagChannel vj_inf;
    //Compression rate used by the encoder
    public int compressionRate;

    /**
     * Timer to connect to board and will lunch JtagSelect
     */
    BootConnect2 boot2 = new BootConnect2();
    /**
     * Starts 10 ms after Main calls start(). BootConnect2 stops it on its first tick, so the board
     * search runs once per launch.
     */
    public Timer timer2 = new Timer(10, boot2);
    //JtagSelect in thread
    public jtagSelectThread2 jThread2 = new jtagSelectThread2();
    //Thread that sends and downloads data to board
    public downloadThread dt;
    //Encodes and downloads the configuration data
    //started from thread
    public VJ_Downloader vjd;
    /**
     * 1 when configuration succeeded, -1 when it failed, 0 otherwise.
     */
    public int complete;
    FPPoverVJ mainDialog = this;
    //Selected board
    public int selected_b;
    //selected file and path
    private Preferences prefs;

    /**
     * Replaced by a new JtagSelect on every jtagSelectThread2 run.
     */
    public JtagSelect js2;

    /**
     * Creates new form newFrame for non main dialog object Initial value is set
     * with given values.
     *
     * @param parent Parent frame
     * @param modal Modaless
     */
    public FPPoverVJ(java.awt.Frame parent, boolean modal) {
        // This constructor leaves selected_b at 0 and the board selector visible. Only the
        // no-argument constructor hides the selector and sets -1.
        super(parent, modal);
        initComponents();
        complete = 0;
        prefs = Preferences.userNodeForPackage(this.getClass());
        // A rate of 128 lets one encoded run cover up to 128 equal bytes, written with a repeat
        // count of 127.
        this.compressionRate = 128;//fixed compression rate
    }

    /**
     * Creates new form newFrame for main dialog object
     */
    public FPPoverVJ() {
        initComponents();
        this.jTextArea1.setText("Connecting to the target board...\n\r");
        complete = 0;
        selected_b = -1;
        this.jComboBox1.setVisible(false);
        prefs = Preferences.userNodeForPackage(this.getClass());
        // Used by Main. 0x1F (31) caps each encoded run at 31 equal bytes, so a 40-byte run
        // becomes runs of 31 and 9.
        this.compressionRate = 0x1F;//default compression rate
    }

    /**
     * Creates new form with the given configuration file already read
     *
     * @param parent Parent frame
     * @param modal Modaless
     * @param file_name selected file name and path
     */
    public FPPoverVJ(java.awt.Frame parent, boolean modal, String file_name) {
        // The file is read here, so the file button is hidden and jButton1 is enabled at once.
        super(parent, modal);
        initComponents();
        this.compressionRate = 128;//fixed compression rate
        URL filename = this.getClass().getResource("resources/favicon.PNG");
        if (filename != null) {
            this.setIconImage(new javax.swing.ImageIcon(filename, "Icon").getImage());
        }
        this.jTextArea1.setText("Connecting to the target board...\n\r");
        complete = 0;
        // readFile does not use prefs, which is assigned only below.
        this.readFile(file_name);
        this.jButton1.setEnabled(true);
        this.jButton2.setVisible(false);
        this.jButton3.setEnabled(false);
        prefs = Preferences.userNodeForPackage(this.getClass());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jButton2 = new javax.swing.JButton();
        jButton1 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        jProgressBar1 = new javax.swing.JProgressBar();
        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jLabel24 = new javax.swing.JLabel();
        jComboBox1 = new javax.swing.JComboBox<>();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance().getContext().getResourceMap(FPPoverVJ.class);
        setTitle(resourceMap.getString("Form.title")); // NOI18N
        setName("Form"); // NOI18N

        jButton2.setText(resourceMap.getString("jButton2.text")); // NOI18N
        jButton2.setMargin(new Insets(1, 1, 1, 1));
        jButton2.setName("jButton2"); // NOI18N
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jButton1.setText(resourceMap.getString("jButton1.text")); // NOI18N
        jButton1.setName("jButton1"); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton3.setText(resourceMap.getString("jButton3.text")); // NOI18N
        jButton3.setName("jButton3"); // NOI18N
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jProgressBar1.setName("jProgressBar1"); // NOI18N

        jLabel1.setName("jLabel1"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jTextArea1.setName("jTextArea1"); // NOI18N
        jScrollPane1.setViewportView(jTextArea1);

        jLabel24.setIcon(resourceMap.getIcon("jLabel24.icon")); // NOI18N
        jLabel24.setName("jLabel24"); // NOI18N

        jComboBox1.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"1", "2"}));
        jComboBox1.setName("jComboBox1"); // NOI18N

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addComponent(jLabel24, GroupLayout.PREFERRED_SIZE, 170, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createSequentialGroup()
                                .addGap(15, 15, 15)
                                .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                                .addGap(5, 5, 5)
                                .addComponent(jComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(8, 8, 8)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jButton1, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButton3, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.PREFERRED_SIZE)))
                        .addGroup(layout.createSequentialGroup()
                                .addGap(20, 20, 20)
                                .addComponent(jProgressBar1, GroupLayout.PREFERRED_SIZE, 220, GroupLayout.PREFERRED_SIZE))
                        .addGroup(layout.createSequentialGroup()
                                .addGap(20, 20, 20)
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGap(10, 10, 10)
                                .addComponent(jLabel24, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                                .addGap(5, 5, 5)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jButton2, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(5, 5, 5)
                                                .addComponent(jComboBox1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jButton1)
                                                .addGap(2, 2, 2)
                                                .addComponent(jButton3)))
                                .addGap(5, 5, 5)
                                .addComponent(jProgressBar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addGap(4, 4, 4)
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
        );

        pack();
    }

    // </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        //Start download and configure and set enable for both button 
        // if this button is pushed
        if (r_data == null) {
            jTextArea1.setText(jTextArea1.getText() + "\r\nNo configuration file read");
            return;
        }
        dt = new downloadThread();
        // vjd has to be assigned before dt.start(), because downloadThread.run dereferences vjd
        // when the thread begins. A new downloader and thread are made on every press.
        vjd = new VJ_Downloader(this, vj_inf, compressionRate);
        jButton1.setEnabled(false);
        jButton3.setEnabled(true);
        dt.start();
        jLabel1.setText("0%");
        // This appends to the log, but VJ_Downloader replaces the whole text when it reports a
        // result.
        String str = jTextArea1.getText();
        str += "\r\nConfiguration Started";
        jTextArea1.setText(str);

    }//GEN-LAST:event_jButton1ActionPerformed
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed

        JFileChooser filechooser;
        String pre = null;
        try {
            // If reading the preference fails, pre stays null and the chooser opens in its default
            // directory.
            pre = prefs.get("path", "");//load stored path
        } catch (Exception ex) {
        }
        if (pre != null) {//load stored path
            filechooser = new JFileChooser(pre);//load stored path
        } else {
            filechooser = new JFileChooser();
        }

        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                "configuration file(*.rbf, *.srle) ", "rbf", "srle");
        filechooser.addChoosableFileFilter(filter);

        int selected = filechooser.showOpenDialog(this);
        if (selected == JFileChooser.APPROVE_OPTION) {
            File file = filechooser.getSelectedFile();
            String file_name = file.getAbsolutePath();
            // readFile runs on the event thread, and the wait cursor covers the load.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            readFile(file_name);
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            //store path
            prefs.put("path", file_name);
            try {
                prefs.flush();
            } catch (Exception ex) {
            }
        }
    }//GEN-LAST:event_jButton2ActionPerformed

    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        jButton1.setEnabled(true);
        jButton2.setEnabled(true);
        jButton3.setEnabled(false);
        // Order matters here. The flag is set first and given 100 ms, so the download loop can see
        // it at the next chunk boundary before the thread is stopped.
        vjd.terminate = 1;
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            Logger.getLogger(FPPoverVJ.class.getName()).log(Level.SEVERE, null, ex);
        }
        dt.stop();
        try {
            dt.join(100);
        } catch (InterruptedException ex) {
            dt.stop();
        }
    }//GEN-LAST:event_jButton3ActionPerformed

    /**
     * Close thread
     */
    public void closethis() {
        // Waits at most 100 ms for a running download. vj_inf must be non-null here, and it is set
        // only after a successful connection.
        if (dt != null) {
            if (dt.isAlive()) {
                try {
                    dt.join(100);
                } catch (InterruptedException ex) {
                    dt.stop();
                }
            }
        }
        if (boot2 != null) {
            boot2 = null;
        }
        vj_inf.close();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    public JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    public JComboBox jComboBox1;
    public JLabel jLabel1;
    private JLabel jLabel24;
    public JProgressBar jProgressBar1;
    private JScrollPane jScrollPane1;
    public JTextArea jTextArea1;
    // End of variables declaration//GEN-END:variables

    /**
     * Read rbf file to internal buffer(array)
     *
     * @param file_name file name passed from jFileChooser(return val)
     */
    public void readFile(String file_name) {
        try {
            FileInputStream in = new FileInputStream(file_name);
            file_size = new java.io.File(file_name).length();
            // Files must stay below 2 GiB, because larger lengths do not survive the int cast.
            r_data = new byte[(int) file_size];
            in.read(r_data, 0, (int) file_size);
            in.close();
        } catch (IOException e) {
            System.out.println(e);
            // Drop the data of an earlier file, so that Start does not configure with it.
            r_data = null;
            jTextArea1.setText(jTextArea1.getText() + "\r\n" + e);
        }
    }

    /**
     * Read rbf file to internal buffer(array)<br> only for RTA mode<br> with
     * Exception if file failed to read
     *
     * @param file_name file name fed from command line
     */
    public void readFile_rta(String file_name) throws IOException {
        // Works like readFile, but the IOException reaches the caller.
        FileInputStream in = new FileInputStream(file_name);
        file_size = new java.io.File(file_name).length();
        r_data = new byte[(int) file_size];
        in.read(r_data, 0, (int) file_size);
        in.close();
    }

    /**
     * Reports an error if no jtag channel is connected
     */
    public void initializeGUI() {
        if (vj_inf == null) {
            String st = jTextArea1.getText();
            jTextArea1.setText(st + "Please check system\r\n and restart program");
            return;
        }
    }

    /**
     * Thread spawned from jButton1 press
     */
    public class downloadThread extends Thread {

        @Override
        public void run() {
            // Reads r_data and file_size when the thread starts, so a file must have been read
            // before jButton1 is pressed.
            vjd.start_encode_download(r_data, file_size);
        }
    }

    /**
     * Auto start for connect and lunch jtagselect to detect configuration board
     */
    class BootConnect2 implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ev) {
            // This runs on the Swing timer, that is, the event thread. The search goes to its own
            // thread, so the dialog stays responsive while the buttons are disabled.
            mainDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            jButton1.setEnabled(false);
            jButton2.setEnabled(false);
            jButton3.setEnabled(false);

            jtagSelectThread2 tr2 = new jtagSelectThread2();
            tr2.start();
            timer2.stop();
        }
    }

    /**
     * Thread for jtagselect started from auto timer
     */
    public class jtagSelectThread2 extends Thread {

        @Override
        public void run() {
            String str = "";
            IJtagChannel m = null;
            // A new JtagSelect is placed at the dialog's location and given selected_b, which is
            // -1 when built by Main.
            js2 = new JtagSelect();
            try {
                Point p = mainDialog.getLocation();
                js2.setPosition((int) p.getX(), (int) p.getY());
                js2.selected = selected_b;
                // Both calls take the same ID string, so keep the two identical.
                js2.autoDetect("0x020A40DD");

                m = js2.serachVJ_direct("0x020A40DD", "123");


            } catch (Exception ex) {
                str = jTextArea1.getText();
                str += ex + "\n\r";
                jTextArea1.setText(str);

            }
            // After an exception m stays null and vj_inf keeps its old value. The buttons below
            // are re-enabled either way.
            if (m != null) {
                vj_inf = m;
                jTextArea1.setText("Connected to the board!");
                initializeGUI();
            }
            jButton1.setEnabled(true);
            jButton2.setEnabled(true);
            jButton3.setEnabled(false);
            mainDialog.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * rbf byte array internal
     */
    public byte[] r_data = null;
    /**
     * rbf file size internal
     */
    public long file_size = 0;
}
