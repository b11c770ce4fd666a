/*
 * Drives an SDI video and PRBS test through a JTAG memory master by writing and reading 32-bit
 * registers, and mirrors the results into Swing labels and radio buttons. initSDI must run first,
 * because every other method reuses the shared wBuff and rBuff buffers and the shared
 * sc_inf_Address field. The start and stop methods switch the mux, TDM and SDI registers. The
 * set_* methods do read-modify-write on the BIST_CONFIG register at 0x328. sdi_doTest and
 * video_doTest poll status and counters for display. prbs_change and prbs_read send command words
 * through the PRBS register at 0x578 and then the TX_BUS register.
 */
package velraLix;

import com.torrazo.jtaginterface.JTAGInterface;

import java.awt.Color;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

public class SDI_VIDEO extends BTS_COMMON_Q {

    public int slider;
    public int type;
    public int restrict;
    public boolean lbc_check_disable;
    public int port;
    public int ch;
    public int inserted_error_sdi, inserted_error_lvds, inserted_error_cmos, inserted_error_int;

    /**
     * Only stores the JTAG interface; the read and write buffers stay unset until initSDI runs.
     */
    public SDI_VIDEO(JTAGInterface jtaginf) {
        super();
        JtagInf = jtaginf;
    }

    /**
     * Writes are packed little-endian, while reads follow the memory master's byte order;
     * prbs_change and prbs_read later replace both buffers with ones in the master's order.
     */
    public void initSDI() throws Exception {
        wBuff = java.nio.ByteBuffer.allocate(4);
        wBuff.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        rBuff = java.nio.ByteBuffer.allocate(4);
        rBuff.order(JtagInf.memMaster.getByteOrder());
    }

    /**
     * The order of steps matters: TDM8 is cleared, MUXX8 is cleared, MUXX64 is set, and then MUXX8
     * is set again before the SDI timing register is touched.
     */
    public void sdi_prbs_start() throws Exception {
        sc_inf_Address = JtagInf.memMaster.createAddress(0x400);   //TDM8
        wBuff.putInt(0);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);

        sc_inf_Address = JtagInf.memMaster.createAddress(0x700);  //MUXX8
        wBuff.putInt(0);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);

        sc_inf_Address = JtagInf.memMaster.createAddress(0x70c);  //MUXX64
        wBuff.putInt(1);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);

        sc_inf_Address = JtagInf.memMaster.createAddress(0x700);  //MUXX8
        wBuff.putInt(1);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);

        // SDI REGS

        sc_inf_Address = JtagInf.memMaster.createAddress(0x304);  //SDI8*TIMING_CITYKY
        // Bit 31 is written alone first; after the 100 ms pause, bit 1 is added to it
        // (0x80000002).
        wBuff.putInt(0x80000000);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);

        Thread.sleep(100);

        sc_inf_Address = JtagInf.memMaster.createAddress(0x304);  //SDI8*TIMING_CITYKY
        wBuff.putInt(0x80000002);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
    }

    /**
     * Writing 0 clears both bits that sdi_prbs_start sets in the timing register.
     */
    public void sdi_prbs_stop() throws Exception {
        sc_inf_Address = JtagInf.memMaster.createAddress(0x304);  //SDI8*TIMING_CITYKY
        wBuff.putInt(0);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
    }

    /**
     * Identical to sdi_video_stop except that TDM8 at 0x400 receives 1 instead of 0.
     */
    public void sdi_video_start() throws Exception {
        sc_inf_Address = JtagInf.memMaster.createAddress(0x200); //timestamp_rst
        wBuff.putInt(0);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);

        sc_inf_Address = JtagInf.memMaster.createAddress(0x100); //video_start_stop
        wBuff.putInt(0);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);

        sc_inf_Address = JtagInf.memMaster.createAddress(0x400);  //TDM8
        wBuff.putInt(1);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
    }

    public void sdi_video_stop() throws Exception {
        sc_inf_Address = JtagInf.memMaster.createAddress(0x200); //timestamp_rst
        wBuff.putInt(0);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);

        sc_inf_Address = JtagInf.memMaster.createAddress(0x100); //video_start_stop
        wBuff.putInt(0);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);

        sc_inf_Address = JtagInf.memMaster.createAddress(0x400);  //TDM8
        wBuff.putInt(0);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
    }

    /**
     * Bits 0-1 of BIST_CONFIG hold the rate field (0 SD, 1 HD, others shown as 3G), bit 2 is set
     * by set_patho, and bit 3 marks 75 (clear means 100), as video_doTest reads them back.
     */
    public void set_color_bar() throws Exception {
        sc_inf_Address = JtagInf.memMaster.createAddress(0x328);  //SDI8(TX)*BIST_CONFIG
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        int tmp = rBuff.getInt();
        // The mask 0xB keeps the rate field and bit 3 and clears bit 2 and every higher bit, for
        // example 0xD becomes 0x9.
        tmp = (tmp & (0x0000000B));
        wBuff.putInt(tmp);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
    }

    public void set_patho() throws Exception {
        sc_inf_Address = JtagInf.memMaster.createAddress(0x328);  //SDI8(TX)*BIST_CONFIG
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        int tmp = rBuff.getInt();
        tmp = (tmp | (0x00000004));
        wBuff.putInt(tmp);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
    }

    public void set_75() throws Exception {
        sc_inf_Address = JtagInf.memMaster.createAddress(0x328);  //SDI8(TX)*BIST_CONFIG
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        int tmp = rBuff.getInt();
        tmp = (tmp | (0x00000008));
        wBuff.putInt(tmp);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
    }

    public void set_100() throws Exception {
        sc_inf_Address = JtagInf.memMaster.createAddress(0x328);  //SDI8(TX)*BIST_CONFIG
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        int tmp = rBuff.getInt();
        // The mask 0x7 clears bit 3 and every bit above it, for example 0xB becomes 0x3.
        tmp = (tmp & (0x00000007));
        wBuff.putInt(tmp);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
    }

    public void set_sd() throws Exception {
        sc_inf_Address = JtagInf.memMaster.createAddress(0x328);  //SDI8(TX)*BIST_CONFIG
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        int tmp = rBuff.getInt();
        // Clears the rate field to 0 and keeps bits 2-3, for example 0xB becomes 0x8.
        tmp = (tmp & (0x0000000C));
        wBuff.putInt(tmp);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
    }

    public void set_hd() throws Exception {
        sc_inf_Address = JtagInf.memMaster.createAddress(0x328);  //SDI8(TX)*BIST_CONFIG
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        int tmp = rBuff.getInt();
        // The field is cleared before bit 0 is set, so a previous 3G value of 3 becomes exactly 1,
        // for example 0xB becomes 0x9.
        tmp = (tmp & (0x0000000C));
        tmp = (tmp | (0x00000001));
        wBuff.putInt(tmp);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
    }

    public void set_3g() throws Exception {
        sc_inf_Address = JtagInf.memMaster.createAddress(0x328);  //SDI8(TX)*BIST_CONFIG
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        int tmp = rBuff.getInt();
        // ORing 3 sets the rate field to 3 whatever it held before, for example 0x9 becomes 0xB.
        tmp = (tmp | (0x00000003));
        wBuff.putInt(tmp);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
    }

    /**
     * Each call triggers one hardware error insertion and counts it only in inserted_error_sdi, a
     * software tally that the hardware error count read in sdi_doTest does not update.
     */
    public void sdi_insertError(JLabel lable) throws Exception {
        sc_inf_Address = JtagInf.memMaster.createAddress(0x108);  //TDM8*SDI8
        wBuff.putInt(1);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
        inserted_error_sdi++;
        lable.setText("Inserted errors: " + Integer.toString(inserted_error_sdi));
    }

    public void sdi_clearError(JLabel lable) throws Exception {
        sc_inf_Address = JtagInf.memMaster.createAddress(0x304);  //SDI8*TIMING_CITYKY
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        int tmp = rBuff.getInt();
        // Read-modify-write keeps the other timing bits and sets bit 1, the same bit that
        // sdi_prbs_start adds in its second write.
        tmp = (0x00000002 | tmp);
        wBuff.putInt(tmp);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
        inserted_error_sdi = 0;
        lable.setText("Inserted errors: 0");
    }

    public void sdi_doTest(JLabel lable_MBp, JLabel lable_err, JLabel lable_freq, JLabel lable_total, JLabel jL_sdi_plllock, JLabel jL_sdi_sync, JLabel ber) throws Exception {

        double tmp = 0;
        //sdi8 status

        sc_inf_Address = JtagInf.memMaster.createAddress(0x300);    //SDI8*STATUS
        // Each register in this method is read twice before its value is taken from rBuff.
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        int status = rBuff.getInt();

        // Status bit 5 (0x20) drives the PLL-lock label and bit 4 (0x10) drives the sync label;
        // get_status returns the same raw word.
        if ((status & (0x0020)) != 0) {
            jL_sdi_plllock.setForeground(Color.BLACK);
            jL_sdi_plllock.setText("Yes");
        } else {
            jL_sdi_plllock.setForeground(Color.RED);
            jL_sdi_plllock.setText("No");
        }

        if ((status & (0x0010)) != 0) {
            jL_sdi_sync.setForeground(Color.BLACK);
            jL_sdi_sync.setText("Yes");
        } else {
            jL_sdi_sync.setForeground(Color.RED);
            jL_sdi_sync.setText("No");
        }

        //sdi8 data rate MBps
        sc_inf_Address = JtagInf.memMaster.createAddress(0x314);    //SDI8RX*SYNC_MB/s
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        int total_MBps = rBuff.getInt();
        // The raw count is in hundredths, so 12345 is shown as 123.45MBps.
        tmp = (total_MBps / 100.0);
        lable_MBp.setText(String.format("Data rate: %6.2fMBps", tmp));

        sc_inf_Address = JtagInf.memMaster.createAddress(0x208);    //DT*resettotal_errro
        // Writing 1 to 0x208 comes before the total error counter at 0x324 is read.
        wBuff.putInt(1);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);

        sc_inf_Address = JtagInf.memMaster.createAddress(0x324);    //DT*total_error
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        int total_error = rBuff.getInt();
        lable_err.setText(String.format("Detected errors: %d", total_error));

        sc_inf_Address = JtagInf.memMaster.createAddress(0x318);    //SDI8RX FREQ_MEASURE
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        double freq = rBuff.getInt();
        // Dividing by 1000 turns, for example, 148500 into 148.50MHz.
        freq = (freq / 1000);
        lable_freq.setText(String.format("Freq: %6.2fMHz", freq));

        sc_inf_Address = JtagInf.memMaster.createAddress(0x30c);    //DT*TOTAL_BYTE_COUTERLOW
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        long bitsLow = rBuff.getInt();
        // A negative int is masked back to its unsigned 32-bit value, for example -1 becomes
        // 4294967295.
        if (bitsLow < 0) {
            bitsLow = bitsLow & 0x00000000ffffffffL;
        }

        sc_inf_Address = JtagInf.memMaster.createAddress(0x310);    //DT*TOTAL_BYTE_COUTERHIGH
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        long bitsHigh = rBuff.getInt();
        if (bitsHigh < 0) {
            bitsHigh = bitsHigh * (-1);
        }

        // The high word moves to bits 32-63, so a high word of 1 and a low word of 0 give
        // 4294967296 bits.
        bitsHigh = (bitsHigh << 32);
        double bits = bitsLow + bitsHigh;

        lable_total.setText(String.format("bits: %e", bits));

        // This is double division, so zero counted bits give Infinity when errors were found and
        // NaN when none were.
        double final_rate = total_error / bits;
        ber.setText(String.format("BER: %e", final_rate));
    }

    public void video_doTest(JRadioButton jRadio_75, JRadioButton jRadio_100, JRadioButton jRadio_sd, JRadioButton jRadio_hd, JRadioButton jRadio_3g) throws Exception {

        sc_inf_Address = JtagInf.memMaster.createAddress(0x328);  //SDI8(TX)*BIST_CONFIG
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        int tmp = rBuff.getInt();

        if ((tmp & (0x00000008)) != 0) {
            jRadio_100.setSelected(false);
            jRadio_75.setSelected(true);
        } else {
            jRadio_100.setSelected(true);
            jRadio_75.setSelected(false);
        }

        // Only rate value 0 selects SD and only 1 selects HD; values 2 and 3 both select the 3G
        // button.
        if ((tmp & (0x00000003)) == 0) //SD
        {
            jRadio_sd.setSelected(true);
            jRadio_hd.setSelected(false);
            jRadio_3g.setSelected(false);
        } else if ((tmp & (0x00000003)) == 1) //HD
        {
            jRadio_sd.setSelected(false);
            jRadio_hd.setSelected(true);
            jRadio_3g.setSelected(false);
        } else     //3G
        {
            jRadio_sd.setSelected(false);
            jRadio_hd.setSelected(false);
            jRadio_3g.setSelected(true);
        }
    }

    public void hsmc_loopbackcard_check(int connector) throws Exception {
        // When the user has turned the check off, no register is read and no dialog is shown.
        if (lbc_check_disable) {
            //do nothing because of user selection
        } else {
            sc_inf_Address = JtagInf.memMaster.createAddress(0x600014);
            JtagInf.readData(sc_inf_Address, rBuff, 4);
            // Only bits 6 and 7 of the first byte in the read buffer are kept; a set bit means the
            // loopback connector for that port is not detected.
            int bits = rBuff.get(0) & 0xC0;

            // Connector numbers other than 1 and 2 read the register but show nothing.
            if (connector == 1) {//PHY1
                if ((bits & 0x40) != 0) {
                    JFrame frame = new JFrame();
                    JOptionPane.showMessageDialog(frame,
                            "Could not detect loopback connector.\r\n Please install HSMC loopback connector in J1");
                }
            } else if (connector == 2) {
                if ((bits & 0x80) != 0) {
                    JFrame frame = new JFrame();
                    JOptionPane.showMessageDialog(frame,
                            "Could not detect loopback connector.\r\n Please install HSMC loopback connector in J2");
                }
            }
        }
    }

    /**
     * PRBS is stopped before the one-hot selection is written to both the TX control (0x104) and
     * the RX config (0x204), and restarted afterwards. Exceptions are logged and not rethrown.
     */
    public void sdi_data_set(int selection) {
        try {
            sdi_prbs_stop();
            Thread.sleep(100);

            int tmp = 0x00000001;
            // For example, selection 3 gives 0x8; Java masks the shift count to its low 5 bits, so
            // selection 32 gives 1.
            tmp = tmp << selection;

            sc_inf_Address = JtagInf.memMaster.createAddress(0x104);  //TDM8* SDI8 CTRL
            wBuff.putInt(tmp);
            JtagInf.writeData(sc_inf_Address, wBuff, 4);

            sc_inf_Address = JtagInf.memMaster.createAddress(0x204);  //DT*RX CONFIG
            wBuff.putInt(tmp);
            JtagInf.writeData(sc_inf_Address, wBuff, 4);

            Thread.sleep(100);

            sdi_prbs_start();
            Thread.sleep(100);

        } catch (Exception ex) {
            Logger.getLogger(SDI_VIDEO.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void prbs_change(int value) throws Exception {
        // Both buffers are reallocated in the master's byte order, so wBuff stops being
        // little-endian from here on.
        wBuff = java.nio.ByteBuffer.allocate(4);
        wBuff.order(JtagInf.memMaster.getByteOrder());
        rBuff = java.nio.ByteBuffer.allocate(4);
        rBuff.order(JtagInf.memMaster.getByteOrder());
        
        /*****flush the prbs_reg******/
        sc_inf_Address = JtagInf.memMaster.createAddress(0x578);  //PRBS_REG*PRBS_BIST
        // The command word goes to 0x578 first, the value to 0x574 next, and 0x41 to TX_BUS last;
        // no response is awaited, unlike the XCVR version.
        int WPRT=0x57505254;  //'W''P''R''T'
        wBuff.putInt(WPRT);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
        
        sc_inf_Address = JtagInf.memMaster.createAddress(0x574);  //PRBS_CTRL*PRBS_BIST
        wBuff.putInt(value);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
                
        sc_inf_Address = JtagInf.memMaster.createAddress(0x40c);  //TX_BUS
        wBuff.putInt(0x41);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
    }
    
    public int prbs_read() throws Exception {
        wBuff = java.nio.ByteBuffer.allocate(4);
        wBuff.order(JtagInf.memMaster.getByteOrder());
        rBuff = java.nio.ByteBuffer.allocate(4);
        rBuff.order(JtagInf.memMaster.getByteOrder());
                
        /*******request the error_cnt-********/
        sc_inf_Address = JtagInf.memMaster.createAddress(0x578);  //PRBS_REG*PRBS_BIST
        // After the request command and the TX_BUS write, 0x588 is read at once, with no
        // waitforresponse as in the XCVR version.
        int RPRT=0x52505254;  //'R''P''R''T'
        wBuff.putInt(RPRT);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
        
        sc_inf_Address = JtagInf.memMaster.createAddress(0x40c);  //TX_BUS
        wBuff.putInt(0x41);
        JtagInf.writeData(sc_inf_Address, wBuff, 4);
       
        /*****get the read_count_from_writed_address*****/
        sc_inf_Address = JtagInf.memMaster.createAddress(0x588);  //PRBS_REG*PRBS_BIST
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        return rBuff.getInt();
    }

    /**
     * Returns the raw STATUS word, whose bits 5 and 4 sdi_doTest shows as PLL lock and sync.
     */
    public int get_status() throws Exception {
        sc_inf_Address = JtagInf.memMaster.createAddress(0x300);    //SDI8*STATUS
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        JtagInf.readData(sc_inf_Address, rBuff, 4);
        return rBuff.getInt();
    }
}
