package dordedex;

import com.torrazo.jtaginterface.JTAGInterface;
import com.torrazo.systemconsole.core.services.IJtagChannel;

import java.math.BigInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Programs the four-output I2C clock generator (Si5338 register map): the VCO is f_pfd times the
 * feedback MultiSynth (registers 97-106), each output is f_vco / (MultiSynth * R) with the
 * MultiSynths at 53, 64, 75 and 86 and the R dividers in registers 31-34.
 */
public class clkSet extends JTAGInterface {

    static final double F_VCO_MIN = 2200.0;
    static final double F_VCO_MAX = 2840.0;
    static final int MS_MAX = 567;
    /** Registers kept from the first access, written back by clear_setting. Register 51 first. */
    static final int[] IMAGE_REGS = new int[58];

    static {
        int n = 0;
        IMAGE_REGS[n++] = 51;
        for (int r = 28; r <= 34; r++) {
            IMAGE_REGS[n++] = r;
        }
        for (int base = 53; base <= 97; base += 11) {
            for (int r = base; r < base + 10; r++) {
                IMAGE_REGS[n++] = r;
            }
        }
    }
    /** Register 51: MultiSynth high-speed bits 0x10-0x80 for clk0-clk3. */
    public int reg51 = 0x07;
    /** Register 230: output disable bits 0-3 for clk0-clk3, bit 4 for all. */
    int reg230 = 0;
    double f_vco;
    /** MultiSynth ratio a + b / c from the last getParameter. */
    long a, b, c;
    int[] msn_p;
    int[] start_image;
    estimate_freq e_freq;

    public clkSet(IJtagChannel vj_inf_in, int dev_addr, int sopc_addr, estimate_freq e_freq_in) {
        JTAGInterface_init(vj_inf_in, dev_addr, sopc_addr);
        e_freq = e_freq_in;
    }

    /**
     * Bit 1: 350-366.67 MHz, bit 2: 473.33-550 MHz, bit 4: above 710 MHz (no VCO/MultiSynth reaches them).
     */
    public int check_frq_range(double freq) {
        int error = 0;
        if (freq > 350 && freq < F_VCO_MIN / 6) {
            error |= 1;
        }
        if (freq > F_VCO_MAX / 6 && freq < F_VCO_MIN / 4) {
            error |= 2;
        }
        if (freq > F_VCO_MAX / 4) {
            error |= 4;
        }
        return error;
    }

    /**
     * Disables the outputs and pauses loss-of-lock detection while the new setting is written.
     */
    public void pause_LOL() throws Exception {
        keep_start_image();
        vj_write(230, reg230 | 0x10);
        vj_write(241, 0xE5);
    }

    /**
     * 25 MHz crystal as PFD reference, internal feedback.
     */
    public void ref_clk_select() throws Exception {
        vj_write(28, 0x16);
        vj_write(29, 0x90);
        vj_write(30, 0xB0);
    }

    /**
     * Picks the VCO from the highest output: 4x or 6x (integer MultiSynth) above 350 MHz, else
     * the first multiple from 8x reaching 2200 MHz.
     */
    public void find_f_vco(double freq) {
        reg51 &= 0x0f;
        if (freq >= F_VCO_MIN / 4) {
            f_vco = freq * 4;
        } else if (freq > 350) {
            f_vco = freq * 6;
        } else {
            f_vco = freq * Math.max(8, Math.ceil(F_VCO_MIN / freq));
        }
    }

    /**
     * Works out f_vco / freq as a + b / c.
     */
    public void getParameter(double freq) {
        double ratio = f_vco / freq;
        a = (long) Math.floor(ratio);
        c = 1000000;
        b = Math.round((ratio - a) * c);
        if (b == c) {
            a++;
            b = 0;
        }
        long g = BigInteger.valueOf(b).gcd(BigInteger.valueOf(c)).longValue();
        b /= g;
        c /= g;
    }

    public void get_f_vco_setting() {
        msn_p = p_values();
    }

    public void write_f_vco_setting() throws Exception {
        write_ms(97, msn_p);
    }

    /**
     * Writes the MultiSynth at reg and its R divider (halving until the ratio fits 567).
     */
    public void write_new_setting(double freq, int reg) throws Exception {
        int r = 0;
        while (f_vco / (freq * (1 << r)) > MS_MAX && r < 5) {
            r++;
        }
        if (r > 0) {
            getParameter(freq * (1 << r));
        }
        int r_reg = 31 + (reg - 53) / 11;
        vj_write(r_reg, (vj_read(r_reg) & 0xe3) | (r << 2));
        write_ms(reg, p_values());
    }

    /**
     * Locks the PLL on the new setting, copies its calibration and enables the outputs.
     */
    public void apply_new_clk() throws Exception {
        vj_write(51, reg51);
        vj_write(49, vj_read(49) & 0x7f);
        vj_write(246, 0x02);
        Thread.sleep(25);
        vj_write(241, 0x65);
        int tried = 0;
        while ((vj_read(218) & 0x15) != 0) {
            if (++tried > 100) {
                throw new Exception("PLL did not lock");
            }
            Thread.sleep(10);
        }
        vj_write(45, vj_read(235) & 0xff);
        vj_write(46, vj_read(236) & 0xff);
        vj_write(47, (vj_read(237) & 0x03) | 0x14);
        vj_write(49, (vj_read(49) & 0xff) | 0x80);
        vj_write(230, reg230);
    }

    /**
     * Fills e_freq from the registers (DDR3 tab only).
     */
    public void read_values(int tab) throws Exception {
        if (tab != 2) {
            return;
        }
        e_freq.ddr3_F_vco = clk_controllerView.f_pfd * read_ratio(97);
        e_freq.ddr3_clk0e = read_output(53);
        e_freq.ddr3_clk1e = read_output(64);
        e_freq.ddr3_clk2e = read_output(75);
        e_freq.ddr3_clk3e = read_output(86);
    }

    /**
     * Returns the generator to the setting it had before this program first changed it.
     */
    public void clear_setting() throws Exception {
        pause_LOL();
        for (int i = 0; i < IMAGE_REGS.length; i++) {
            vj_write(IMAGE_REGS[i], start_image[i]);
        }
        reg51 = start_image[0];
        apply_new_clk();
    }

    public void disable_all_check(boolean disable) {
        set_oeb(0x10, disable);
    }

    public void disable_clk0_check(boolean disable) {
        set_oeb(0x01, disable);
    }

    public void disable_clk1_check(boolean disable) {
        set_oeb(0x02, disable);
    }

    public void disable_clk2_check(boolean disable) {
        set_oeb(0x04, disable);
    }

    public void disable_clk3_check(boolean disable) {
        set_oeb(0x08, disable);
    }

    void set_oeb(int bit, boolean disable) {
        reg230 = disable ? (reg230 | bit) : (reg230 & ~bit);
        try {
            vj_write(230, reg230);
        } catch (Exception ex) {
            Logger.getLogger(clkSet.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    void keep_start_image() throws Exception {
        if (start_image == null) {
            int[] image = new int[IMAGE_REGS.length];
            for (int i = 0; i < IMAGE_REGS.length; i++) {
                image[i] = vj_read(IMAGE_REGS[i]) & 0xff;
            }
            start_image = image;
        }
    }

    /** MultiSynth P1, P2, P3 of a + b / c. */
    int[] p_values() {
        long p1 = (a * c + b) * 128 / c - 512;
        long p2 = (b * 128) % c;
        return new int[]{(int) p1, (int) p2, (int) c};
    }

    void write_ms(int reg, int[] p) throws Exception {
        int[] v = {p[0] & 0xff, (p[0] >> 8) & 0xff, ((p[0] >> 16) & 0x03) | ((p[1] & 0x3f) << 2),
            (p[1] >> 6) & 0xff, (p[1] >> 14) & 0xff, (p[1] >> 22) & 0xff,
            p[2] & 0xff, (p[2] >> 8) & 0xff, (p[2] >> 16) & 0xff, (p[2] >> 24) & 0x3f};
        for (int i = 0; i < 10; i++) {
            vj_write(reg + i, v[i]);
        }
    }

    double read_ratio(int reg) throws Exception {
        int[] v = new int[10];
        for (int i = 0; i < 10; i++) {
            v[i] = vj_read(reg + i) & 0xff;
        }
        long p1 = v[0] | (v[1] << 8) | ((v[2] & 0x03) << 16);
        long p2 = (v[2] >> 2) | (v[3] << 6) | (v[4] << 14) | ((long) v[5] << 22);
        long p3 = v[6] | (v[7] << 8) | (v[8] << 16) | ((long) (v[9] & 0x3f) << 24);
        return (p1 + 512 + (double) p2 / p3) / 128;
    }

    double read_output(int reg) throws Exception {
        int r = (vj_read(31 + (reg - 53) / 11) >> 2) & 0x07;
        return e_freq.ddr3_F_vco / (read_ratio(reg) * (1 << r));
    }
}
