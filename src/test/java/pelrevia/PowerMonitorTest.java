package pelrevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrazo.testing.Launch;

import java.util.Collections;

import org.junit.Test;

/**
 * `rta` reads the two power-monitor chips of the stand-in board once and prints the eight currents
 * (needs a display: xvfb-run).
 */
public class PowerMonitorTest
{
   @Test
   public void rtaPrintsTheCurrentsWorkedOutFromTheChipsRegisters() throws Exception
   {
      // LINEAR11 words, exponent -10, signed 11-bit mantissa: 0xB600 = -512/1024 A, 0xB400 = -1 A,
      // 0xB200 = 0.5 A, 0xB100 = 0.25 A; 0xD320 = 800/64 A. Channel 3 is shown divided by 3.
      String regs = "92:1:0x8B=0xB600 92:3:0x8B=0xB600 92:5:0x8B=0xB400 92:7:0x8B=0xB200 "
         + "94:1:0x8B=0xD320 94:3:0x8B=0xB600 94:5:0x8B=0xB100 92:7:0x8D=0xE2D0";
      Launch r = Launch.run(null, Collections.singletonMap("JTAG_STANDIN_I2C", regs), pelreviaApp.class.getName(), "rta");
      assertTrue(r.out, r.out.contains("Dev1: -500mA, -166mA, -1000mA, 500mA \n\rDev2: 12500mA, -166mA, 250mA, 0mA\n"));
      assertEquals(r.out, 0, r.code);
   }
}
