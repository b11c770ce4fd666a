/*
 * Encodes configuration data with SRL_Encoder and sends it to the board over a virtual JTAG
 * channel, using overlay selects and data register scans. start_encode_download runs on the
 * dialog's download thread and reports back to the FPPoverVJ dialog through its text area, label,
 * progress bar and the complete field (1 on success, -1 on failure). The run has a fixed order:
 * encode, lock the channel, optionally select a device, pulse nConfig and check nStatus, then send
 * the data in 50 chunks with a status read after each. Last come the remainder and trailer
 * patterns and a final conf_done read. The terminate field is the only way to stop a run, and it
 * is checked only between chunks.
 */
package com.torrazo.fppOvj;

import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IJtagChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This class will encode and download data to configuration board<br>
 * input parameters are object of virtual jtag
 */
public class VJ_Downloader {

    /**
     * Shared with the dialog; every scan here runs between lock(100) and unlock().
     */
    public IJtagChannel vj_inf; //virtual jtag object from main
    public int compressionRate;//compression rate
    /**
     * Reset to 0 at the start of each run and written by the dialog's stop button from another
     * thread, so a stop takes effect only after the current chunk finishes.
     */
    public int terminate;  //set to 1 to stop the download
    /**
     * Dialog that receives all status text, progress and the complete result; its combo box also
     * decides whether a device select byte is sent.
     */
    public FPPoverVJ vjdv;
    /**
     * Two bytes; each 1-bit status read is tested through byte 0.
     */
    private ByteBuffer readBuff;
    /**
     * Starts at one byte for the 8-bit scans and is later reallocated to fit both a chunk and the
     * remainder.
     */
    private ByteBuffer writeBuff;
    private int sel;

    /**
     *
     * @param fppovj FPPoverVJ object (main class)
     * @param vj mean virtual jtag
     */
    public VJ_Downloader(FPPoverVJ fppovj, IJtagChannel vj, int compressionRate_in) {
        this.vj_inf = vj;
        this.vjdv = fppovj;
        this.readBuff = java.nio.ByteBuffer.allocate(2);
        this.writeBuff = java.nio.ByteBuffer.allocate(1);
        sel = 1;
        this.compressionRate = compressionRate_in;
    }

    /**
     * configuration starting called from thread<br>with buffer of rbf data and
     * its size
     *
     * @param rbf_data byte array for rbf data
     * @param rbf_size size of rbf data
     */
    public void start_encode_download(byte[] rbf_data, long rbf_size) {
        // Timing covers the chunk loop, the trailer and the conf_done read.
        long start, stop;
        terminate = 0;
        byte[] r_data = null;
        /*
         * NOW starting srle
         */
        SRL_Encoder srle = new SRL_Encoder(rbf_size, this.compressionRate);


        try {
            // If the first byte is 0x01 the input array comes back unchanged, otherwise the
            // encoder's larger buffer does; either way only srle.buff_length bytes are valid,
            // which is why the length below comes from the encoder and not from the array.
            r_data = srle.start_encode(rbf_data);
        } catch (IOException ex) {
            Logger.getLogger(VJ_Downloader.class.getName()).log(Level.SEVERE, null, ex);
            vjdv.complete = -1;
            return;
        }

        int file_size = srle.buff_length;
        // Tracks whether the lock is held, so the catch block unlocks only when needed.
        boolean locked = false;

        try {
            ByteBuffer output = null;
            vj_inf.lock(100);
            locked = true;

            vj_inf.accessOverlay(6, false);
            vj_inf.accessOverlay(6, false);
            // Main makes the combo box editable only when it was given command line arguments;
            // index 0 sends 0x00 and any other index sends 0xFF in one 8-bit scan.
            if (vjdv.jComboBox1.isEditable()) {
                writeBuff.rewind();
                writeBuff = java.nio.ByteBuffer.allocate(1);
                writeBuff.rewind();
                byte devID;
                int selection = vjdv.jComboBox1.getSelectedIndex();
                if (selection == 0) {
                    devID = (byte) 0;
                } else {
                    devID = (byte) 0xff;
                }
                writeBuff.put(devID);

                writeBuff.rewind();
                vj_inf.accessDr(8, writeBuff, null);
                writeBuff.rewind();
            }



            vj_inf.accessOverlay(7, false);// conf_done should go down

            vj_inf.accessOverlay(7, false);

            readBuff.rewind();
            writeBuff.rewind();
            writeBuff = java.nio.ByteBuffer.allocate(1);
            writeBuff.rewind();
            // An 8-bit scan of 0xFF that also captures data; if captured byte 0 is 1, a 1-bit
            // re-read must then show 0, or the run ends with "nStatus did not go Lo".
            byte devID = (byte) 0xFF;
            byte[] bitvals = new byte[1];
            bitvals[0] = devID;
            writeBuff.put(bitvals);
            writeBuff.rewind();
            //nConfig は、Set
            vj_inf.accessDr(8, writeBuff, readBuff);

            //check nStatus
            readBuff.rewind();
            if (readBuff.get(0) == 1) {
                readBuff.rewind();

                vj_inf.accessDr(1, null, readBuff);
                readBuff.rewind();
                byte[] vals = new byte[2];
                vals[0] = readBuff.get(0);
                vals[1] = readBuff.get(1);
                if (vals[0] == 1) {
                    vjdv.jTextArea1.setText("nStatus did not go Lo");
                    System.out.println("nStatus did not go Lo");
                    vj_inf.unlock();
                    vjdv.complete = -1;
                    return;
                }
            }

            Thread.sleep(500);

            vj_inf.accessOverlay(5, false);//set nCS Lo
            Thread.sleep(200);
            vj_inf.accessOverlay(5, false);//set nCS Lo twice
            Thread.sleep(200);


            readBuff.rewind();
            // After nCS goes low, nStatus must read 1; a 0 gets one retry after 200 ms before the
            // run fails.
            vj_inf.accessDr(1, null, readBuff);

            //check nStatus
            readBuff.rewind();
            if (readBuff.get(0) == 0) {
                Thread.sleep(200);
                vj_inf.accessDr(1, null, readBuff);
                if (readBuff.get(0) == 0) {
                    vjdv.jTextArea1.setText("nStatus did not come back to high");
                    System.out.println("nStatus did not come back to high");
                    vj_inf.unlock();
                    vjdv.complete = -1;
                    return;
                }
            }

            /*
             * send by separate bit while watching statuscheck
             */

            int div_by = 50;
            // Chunk size is file_size/50 rounded down to a multiple of 3; for 1000 bytes, 1000/50
            // = 20 and 20 % 3 = 2, so rem = 18. Below 150 bytes rem is 0, so every chunk is empty
            // and all data goes in the final remainder.
            int rem = file_size / div_by;


            int remOf3 = rem % 3;
            if (remOf3 != 0) {
                rem = rem - remOf3;
            }
            int rest_length = 0;


            writeBuff.rewind();
            // Holds one chunk plus the remainder: for 1000 bytes, 1000 - 18*49 = 118 = 18 + (1000
            // - 18*50).
            writeBuff = java.nio.ByteBuffer.allocate(file_size - rem * (div_by - 1));
            int l = 0;
            int i = 0;


            start = System.currentTimeMillis();
            for (l = 0; l < div_by; l++) {
                if (terminate == 1) {
                    break;
                }
                writeBuff.rewind();
                for (i = rem * l; i < rem * (l + 1); i++) {
                    writeBuff.put(r_data[i]);
                }

                // Each chunk selects overlay 4, scans rem*8 bits, waits 2 ms, selects overlay 5,
                // then reads one status bit.
                vj_inf.accessOverlay(4, false);

                writeBuff.rewind();
                vj_inf.accessDr(rem * 8, writeBuff, null);

                Thread.sleep(2);

                vj_inf.accessOverlay(5, false);


                /*
                 * status check
                 */

                readBuff.rewind();
                vj_inf.accessDr(1, null, readBuff);

                readBuff.rewind();
                // A 0 status bit is re-read once; a second 0 aborts and reports the chunk index l.
                if (readBuff.get(0) == 0) {
                    readBuff.rewind();

                    vj_inf.accessDr(1, null, readBuff);


                    readBuff.rewind();
                    byte[] vals = new byte[2];
                    vals[0] = readBuff.get(0);
                    vals[1] = readBuff.get(1);
                    if (vals[0] == 0) {
                        vjdv.jTextArea1.setText("Config failed on " + l + " times of iteration");
                        System.out.println("Config failed on " + l + " times of iteration");
                        vj_inf.unlock();
                        vjdv.complete = -1;
                        return;
                    }
                } else {

                    double d;
                    // Progress is (l+1)/50 as a percentage, so l = 9 gives 20; the label stops at
                    // 99 until success sets "100%", and a console line appears only when l+1 is a
                    // multiple of 10.
                    d = (double) (l + 1) / (double) div_by;

                    d = (double) 100 * d;
                    if (d < 100) {
                        vjdv.jLabel1.setText("" + (int) d + "%");
                    }
                    vjdv.jProgressBar1.setValue((int) d);
                    if (d % 20 == 0) {
                        System.out.println("" + (int) d + "%");
                    }

                }


                // The lock is released and taken again between chunks; locked is kept in step, so
                // a failing relock is not unlocked twice in the catch block.
                vj_inf.unlock();
                locked = false;
                vj_inf.lock(100);
                locked = true;


                // On the last chunk, bytes from rem*50 up to file_size go out in a single scan;
                // with 1000 bytes that is bytes 900 to 999, rest_length 100.
                if (l == div_by - 1) {
                    rest_length = file_size - rem * (l + 1);

                    if (rest_length != 0) {
                        rest_length = 0;
                        writeBuff.rewind();
                        for (i = rem * (l + 1); i < file_size; i++) {
                            writeBuff.put(r_data[i]);
                            rest_length += 1;
                        }

                        vj_inf.accessOverlay(4, false);
                        writeBuff.rewind();
                        vj_inf.accessDr(rest_length * 8, writeBuff, null);



                        // Up to three 24-bit scans of 01 FF 1F, stopping as soon as captured byte
                        // 0 is 1; all of these trailer scans run only when the remainder is not
                        // empty.
                        for (int s = 0; s < 3; s++) {
                            writeBuff.rewind();
                            writeBuff.put((byte) 1);
                            writeBuff.put((byte) 0xff);
                            writeBuff.put((byte) 0x1f);
                            writeBuff.rewind();
                            readBuff.rewind();

                            vj_inf.accessDr(24, writeBuff, readBuff);

                            readBuff.rewind();
                            if (readBuff.get(0) == 1) {
                                break;
                            }
                        }
                        //exit pattern
                        writeBuff.rewind();
                        writeBuff.put((byte) 1);
                        writeBuff.put((byte) 0xff);
                        writeBuff.put((byte) 0x00);
                        writeBuff.rewind();
                        vj_inf.accessDr(24, writeBuff, null);
                    }
                }
            }
            // A stop seen during the chunk loop ends the run here with complete = -1 and no
            // message text.
            if (terminate == 1) {
                vjdv.complete = -1;
                vj_inf.unlock();
                return;
            }
            //bit out complete

            vj_inf.accessOverlay(6, false);
            vj_inf.accessOverlay(6, false);


            //check conf_done
            readBuff.rewind();
            // A 1-bit read whose byte 0 is 0 counts as conf_done low and fails the run, even
            // though the label shows 100%.
            vj_inf.accessDr(1, null, readBuff);

            readBuff.rewind();
            //readBuff.get(0) is buffered status conf_done
            if (readBuff.get(0) == 0) {
                vjdv.jTextArea1.setText("failed to configure\n\rconf_done did not go high");
                vjdv.jLabel1.setText("100%");
                System.out.println("failed to configure\n\rconf_done did not go high");
                vjdv.complete = -1;
                vj_inf.unlock();
                return;
            }


            stop = System.currentTimeMillis();

            // terminate is checked again because the stop button can set it while the trailer and
            // conf_done read run.
            if (terminate == 1) {
                vjdv.jTextArea1.setText("Configuration Stopped");
                System.out.println("Configuration Stopped");
                vjdv.complete = -1;
            } else {
                vjdv.jTextArea1.setText("Configuration : " + (stop - start) + " msec");
                System.out.println("Configuration : " + (stop - start) + " msec");
                vjdv.complete = 1;
            }


            vj_inf.unlock();
            locked = false;
            if (vjdv.complete == 1) {
                vjdv.jLabel1.setText("100%");
            }
        } catch (Exception ex) {
            // Covers channel errors and interrupted sleeps alike; the early return paths above
            // unlock on their own, so this block unlocks only when locked is still true.
            Logger.getLogger(VJ_Downloader.class.getName()).log(Level.SEVERE, null, ex);
            if (locked) {
                try {
                    vj_inf.unlock();
                } catch (Exception ex2) {
                    Logger.getLogger(VJ_Downloader.class.getName()).log(Level.SEVERE, null, ex2);
                }
            }
            vjdv.complete = -1;
        }
    }

    /**
     * check conf_done internal
     *
     * @return true if conf_done goes high, false if conf_done is Lo
     *
     * @throws ChannelException if the jtag access fails
     */
    public boolean check_conf_done() throws ChannelException {
        // Does one 1-bit read; a 0 in byte 0 writes the failure text, sets complete to -1 and
        // returns false, while any other value returns true and leaves complete unchanged.
        readBuff.rewind();
        vj_inf.accessDr(1, null, readBuff);
        readBuff.rewind();

        readBuff.rewind();
        //readBuff.get(0) is buffered status of conf_done
        if (readBuff.get(0) == 0) {
            vjdv.jTextArea1.setText("failed to configure\n\rconf_done did not go high");
            System.out.println("failed to configure\n\rconf_done did not go high");

            vjdv.complete = -1;
            return false;
        }
        return true;

    }
}
