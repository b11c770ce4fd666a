package dordedex;

import com.torrazo.jtaginterface.JTAGInterface;
import com.torrazo.systemconsole.core.services.IJtagChannel;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Programs an Si570/Si571 programmable oscillator over I2C: fout = fxtal * RFREQ / (HS_DIV * N1),
 * with the DCO (fxtal * RFREQ) kept between 4850 and 5670 MHz.
 */
public class Si57x_controller extends JTAGInterface {

    static final int[] HS_DIVS = {11, 9, 7, 6, 5, 4};
    static final double FDCO_MIN = 4850.0;
    static final double FDCO_MAX = 5670.0;
    JLabel hs_div_label, n1_label, rfreq_label, fxtal_label;
    /** Start-up frequency (MHz) the part recalls from its NVM. */
    double f_start;
    double fxtal;
    int hs_div, n1;
    double rfreq;
    /** First of the six HS_DIV/N1/RFREQ registers: 13 on 7 ppm parts, 7 otherwise. */
    int reg_base;

    /**
     * Recalls the start-up frequency and works out fxtal from it.
     */
    public void Si57x_ctonroller_init(IJtagChannel vj_inf_in, int dev_addr, int sopc_addr,
            JLabel hs_div_in, JLabel n1_in, JLabel rfreq_in, JLabel fxtal_in, double f_start_in, int stability_ppm) {
        JTAGInterface_init(vj_inf_in, dev_addr, sopc_addr);
        hs_div_label = hs_div_in;
        n1_label = n1_in;
        rfreq_label = rfreq_in;
        fxtal_label = fxtal_in;
        f_start = f_start_in;
        reg_base = (stability_ppm == 7) ? 13 : 7;
        try {
            clear_57x();
        } catch (Exception ex) {
            Logger.getLogger(Si57x_controller.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sets the output to freq (MHz) with the lowest DCO frequency that reaches it.
     */
    public void set_new_freq_Si57x(double freq) {
        try {
            if (fxtal <= 0) {
                clear_57x();
            }
            int best_hs = 0, best_n1 = 0;
            double best_fdco = FDCO_MAX;
            for (int hs : HS_DIVS) {
                for (int n = 1; n <= 128; n = (n == 1) ? 2 : n + 2) {
                    double fdco = freq * hs * n;
                    if (fdco >= FDCO_MIN && fdco <= best_fdco) {
                        best_fdco = fdco;
                        best_hs = hs;
                        best_n1 = n;
                    }
                }
            }
            if (best_hs == 0) {
                throw new Exception("Frequency " + freq + "MHz is out of range");
            }
            hs_div = best_hs;
            n1 = best_n1;
            rfreq = best_fdco / fxtal;
            long rf = Math.round(rfreq * (1L << 28));
            int n1_reg = n1 - 1;
            int[] regs = {((hs_div - 4) << 5) | (n1_reg >> 2), ((n1_reg & 3) << 6) | (int) (rf >> 32),
                (int) (rf >> 24) & 0xff, (int) (rf >> 16) & 0xff, (int) (rf >> 8) & 0xff, (int) rf & 0xff};
            vj_write(137, 0x10); // freeze DCO
            for (int i = 0; i < 6; i++) {
                vj_write(reg_base + i, regs[i]);
            }
            vj_write(137, 0x00); // unfreeze DCO
            vj_write(135, 0x40); // NewFreq
            show_values();
        } catch (Exception ex) {
            Logger.getLogger(Si57x_controller.class.getName()).log(Level.SEVERE, null, ex);
            JOptionPane.showMessageDialog(null, ex.getMessage());
        }
    }

    /**
     * Returns the part to its start-up frequency (RECALL) and shows the registers read back.
     */
    public void clear_57x() throws Exception {
        vj_write(135, 0x01); // RECALL
        int[] r = new int[6];
        for (int i = 0; i < 6; i++) {
            r[i] = vj_read(reg_base + i) & 0xff;
        }
        hs_div = (r[0] >> 5) + 4;
        n1 = (((r[0] & 0x1f) << 2) | (r[1] >> 6)) + 1;
        long rf = ((long) (r[1] & 0x3f) << 32) | ((long) r[2] << 24) | (r[3] << 16) | (r[4] << 8) | r[5];
        rfreq = rf / (double) (1L << 28);
        fxtal = f_start * hs_div * n1 / rfreq;
        show_values();
    }

    void show_values() {
        hs_div_label.setText(Integer.toString(hs_div));
        n1_label.setText(Integer.toString(n1));
        rfreq_label.setText(String.format("%3.6f", rfreq));
        fxtal_label.setText(String.format("%3.6f MHz", fxtal));
    }
}
