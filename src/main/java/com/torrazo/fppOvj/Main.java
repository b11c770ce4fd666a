package com.torrazo.fppOvj;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 *
 * Main class<br>
 */
public class Main {

    /**
     * Starts the GUI, or runs the "rta" mode when the first argument is
     * "rta" and exits afterwards.
     *
     * @param args the command line arguments
     */
    public static void main(String args[]) throws InterruptedException {
        FPPoverVJ fppovj = new FPPoverVJ();
        // Any first argument other than "rta" opens the GUI with the board selector shown and
        // editable. VJ_Downloader sends a device selection byte only when the selector is
        // editable.
        if (args.length == 0 || args[0].compareTo("rta") != 0) {
            fppovj.timer2.start();

            if (args.length > 0) {
                fppovj.jComboBox1.setVisible(true);
                fppovj.jComboBox1.setEditable(true);
            }
            fppovj.setVisible(true);

            fppovj.addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {
                    System.exit(0);
                }
            });
        } else {
            // The dialog is never shown in this mode, and the program exits when reconfig returns.
            rta rta_test = new rta(args, fppovj);
            //process start
            rta_test.reconfig();
            rta_test = null;
            System.exit(0);
        }
    }
}
