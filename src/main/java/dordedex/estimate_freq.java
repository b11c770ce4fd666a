package dordedex;

/**
 * Frequencies in MHz worked out from the clock generator's registers by clkSet.read_values and
 * shown by the view.
 */
public class estimate_freq {

    public double ddr3_F_vco;
    public double ddr3_clk0e;
    public double ddr3_clk1e;
    public double ddr3_clk2e;
    public double ddr3_clk3e;
}
