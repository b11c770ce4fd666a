/*
 * Runs a transceiver throughput test and PRBS control through a JTAG memory master. initHSMC
 * creates the shared buffers and then calls factoryTest. doTest picks per-port constants, lets
 * getTestStatus fill the Performance labels, and then rescales the write and read figures.
 * prbs_change and prbs_read send the same PRBS command sequence as SDI_VIDEO but wait for a
 * response, and all failures are logged instead of thrown.
 */
package velraLix;

import com.torrazo.jtaginterface.JTAGInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class XCVR extends BTS_COMMON {

    public int slider;
    public int type;
    public int restrict;
    public int port;

    public XCVR(JTAGInterface jtaginf) {
        super();
        JtagInf = jtaginf;
    }

    /**
     * The buffers must exist before factoryTest runs, since that call comes after they are
     * allocated.
     */
    public void initHSMC() {
        wBuff = java.nio.ByteBuffer.allocate(4);
        wBuff.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        rBuff = java.nio.ByteBuffer.allocate(4);
        rBuff.order(JtagInf.memMaster.getByteOrder());

        factoryTest();
    }

    public void doTest(Performance performance, double transPerCount_in) {
        double maximum_possible_rate = 78.125;
        double transPerCount = 5;
        double clock_period = 0.02;

        // Ports other than 0-2 keep the initial values, the same as port 0: 78.125, 5 and clock
        // period 0.02.
        switch (current_port) {
            case 0:
                maximum_possible_rate = 78.125;
                transPerCount = 5;
                break;
            case 1:
                maximum_possible_rate = 100;
                transPerCount = 1;
                break;
            case 2:
                maximum_possible_rate = 50;
                transPerCount = 0.125;
                break;
        }
        getTestStatus(performance.jLabel_w, performance.jLabel_r, performance.jLabel_e, performance.jProgressBar_w, performance.jProgressBar_r, transPerCount, maximum_possible_rate, clock_period, performance.jLabel_e_rate, performance);

        double d_w, d_r;
        // The labels must hold plain numbers after getTestStatus; other text makes Double.valueOf
        // throw NumberFormatException.
        d_w = Double.valueOf(performance.jLabel_w.getText());
        d_r = Double.valueOf(performance.jLabel_r.getText());
        // For example, on port 1 a write label of 2.5 becomes 42.5 and is shown as 42.5000.
        switch (current_port) {
            case 0:
                d_w = d_w * 4;
                d_r = d_r * 4;
                break;
            case 1:
                d_w = d_w * 17;
                d_r = d_r * 17;
                break;
            case 2:
                d_w = d_w * 3;
                d_r = d_r * 3;
                break;
            default:
                d_w = d_w * 1;
                d_r = d_r * 1;
                break;

        }
        performance.jLabel_w.setText(String.format("%4.4f", d_w));
        performance.jLabel_r.setText(String.format("%4.4f", d_r));

    }

    public void hsmc_loopbackcard_check(int connector) {
        try {
            // The address works out to 0x500; unlike SDI_VIDEO there is no disable flag, so the
            // check always reads the register.
            sc_inf_Address = JtagInf.memMaster.createAddress(0x500 | 0x000);
            JtagInf.readData(sc_inf_Address, rBuff, 4);
            int bits = rBuff.get(0) & 0xC0;

            if (connector == 1) {//PHY1
                if ((bits & 0x40) != 0) {
                    JFrame frame = new JFrame();
                    JOptionPane.showMessageDialog(frame,
                            "Could not detect loopback connector.\r\n Please install HSMC loopback connector in J1");
                }
            } else if (connector == 2) {        //PHY2
                if ((bits & 0x80) != 0) {
                    JFrame frame = new JFrame();
                    JOptionPane.showMessageDialog(frame,
                            "Could not detect loopback connector.\r\n Please install HSMC loopback connector in J2");
                }
            }
        } catch (Exception ex) {
            Logger.getLogger(XCVR.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Sends the same command sequence as SDI_VIDEO.prbs_change, then blocks in waitforresponse and
     * reruns factoryTest. Failures are only logged.
     */
    public void prbs_change(int value) {
        try {   
            wBuff = java.nio.ByteBuffer.allocate(4);
            wBuff.order(JtagInf.memMaster.getByteOrder());
            rBuff = java.nio.ByteBuffer.allocate(4);
            rBuff.order(JtagInf.memMaster.getByteOrder());
            
            /*****flush the prbs_reg******/
            sc_inf_Address = JtagInf.memMaster.createAddress(0x578);  //PRBS_REG*PRBS_BIST
            int WPRT=0x57505254;  //'W''P''R''T'
            wBuff.putInt(WPRT);
            JtagInf.writeData(sc_inf_Address, wBuff, 4);
            
            
            //try to send write signal to prbs_bist
            sc_inf_Address = JtagInf.memMaster.createAddress(0x574); //PRBS_CTRL *PRBS_BIST
            wBuff.putInt(value);
            JtagInf.writeData(sc_inf_Address, wBuff, 4);
            
            sc_inf_Address = JtagInf.memMaster.createAddress(0x40c);  //TX_BUS
            wBuff.putInt(0x41);
            JtagInf.writeData(sc_inf_Address, wBuff, 4);
            
            waitforresponse();
            factoryTest();
        } catch (Exception ex) {
            Logger.getLogger(XCVR.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public int prbs_read() {
        int res=0;
        try {
            wBuff = java.nio.ByteBuffer.allocate(4);
            wBuff.order(JtagInf.memMaster.getByteOrder());
            rBuff = java.nio.ByteBuffer.allocate(4);
            rBuff.order(JtagInf.memMaster.getByteOrder());
            
            /*******request the error_cnt-********/
            sc_inf_Address = JtagInf.memMaster.createAddress(0x578);  //PRBS_REG*PRBS_BIST
            int RPRT=0x52505254;  //'R''P''R''T'
            wBuff.putInt(RPRT);
            JtagInf.writeData(sc_inf_Address, wBuff, 4);
            
            sc_inf_Address = JtagInf.memMaster.createAddress(0x40c);  //TX_BUS
            wBuff.putInt(0x41);
            JtagInf.writeData(sc_inf_Address, wBuff, 4);
           
            // The wait lets the requested count be ready before 0x588 is read.
            waitforresponse();
            /*****get the read_count_from_writed_address*****/
            sc_inf_Address = JtagInf.memMaster.createAddress(0x588);  //PRBS_REG*PRBS_BIST
            JtagInf.readData(sc_inf_Address, rBuff, 4);
            res=rBuff.getInt();
        } catch (Exception ex) {
            Logger.getLogger(XCVR.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Returns 0 when any step threw, so a failure looks the same as a zero error count.
        return res;
    }
}
