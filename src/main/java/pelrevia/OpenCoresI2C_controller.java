/*
 * Reads two devices, at addresses 92 and 94, through the inherited JTAG channel and publishes
 * currents, voltages, temperatures and power into a shared LTC2978_c5SoC container.
 * OpenCoresI2C_ctonroller_init must run first to bind the channel, addresses and container. Every
 * register access goes through read_reg or write_reg, which first copy device_address and
 * system_address into the inherited address fields, so changing device_address redirects the next
 * access.
 */
package pelrevia;

import com.torrazo.jtaginterface.JTAGInterface;
import com.torrazo.systemconsole.core.services.IJtagChannel;

public class OpenCoresI2C_controller extends JTAGInterface {

    public int device_address;
    public long system_address;
    LTC2978_c5SoC c5SoC_container;


    /**
     * The superclass receives sys_addr narrowed to int, but system_address keeps the full long;
     * set_address narrows it again on each access.
     */
    public void OpenCoresI2C_ctonroller_init(IJtagChannel vj_inf_in, int dev_addr, long sys_addr, LTC2978_c5SoC c5SoC_container_in) {
        JTAGInterface_init(vj_inf_in, dev_addr , (int)sys_addr);
   
        device_address = dev_addr;
        system_address = sys_addr;
        c5SoC_container = c5SoC_container_in;
    }


public int read_2978() throws Exception{
    
    int ret = 0;

    double tmp[] = new double[20];
    int read_data = 0, sleep_time = 1;

    // Overrides the address stored by init; all accesses target this device until the switch to 94
    // below.
    device_address = 92;

    // Each step writes a page number to register 0 and then reads that page: even pages are
    // decoded by conv_16L into millivolts (tmp[10..13]), odd pages by conv_11L times 1000 into
    // milliamps (tmp[0..3]).
    write_reg(0, 0);
    // Only the first read after a device switch waits 50 ms; later page switches wait sleep_time
    // of 1 ms, on top of the 1 ms inside each register call.
    Thread.sleep(50);
    read_data = read_reg(0x8B);
    tmp[10] = conv_16L(read_data);
    write_reg(0, 1);
    Thread.sleep(sleep_time);
    read_data = read_reg(0x8B);
    tmp[0] = conv_11L(read_data) * 1000;
    write_reg(0, 2);
    Thread.sleep(sleep_time);
    read_data = read_reg(0x8B);
    tmp[11] = conv_16L(read_data);
    write_reg(0, 3);
    Thread.sleep(sleep_time);
    read_data = read_reg(0x8B);
    // The page 3 reading alone is divided by 3, e.g. a decoded 0.6 gives 200 mA.
    tmp[1] = 1000 * conv_11L(read_data) / 3;
    write_reg(0, 4);
    Thread.sleep(sleep_time);
    read_data = read_reg(0x8B);
    tmp[12] = conv_16L(read_data);
    write_reg(0, 5);
    Thread.sleep(sleep_time);
    read_data = read_reg(0x8B);
    tmp[2] = conv_11L(read_data) * 1000;
    write_reg(0, 6);
    Thread.sleep(sleep_time);
    read_data = read_reg(0x8B);
    tmp[13] = conv_16L(read_data);
    write_reg(0, 7);
    Thread.sleep(sleep_time);
    read_data = read_reg(0x8B);
    tmp[3] = conv_11L(read_data) * 1000;
    // Register 0x8D is decoded without the factor 1000, and its label shows degrees C.
    write_reg(0, 7);
    Thread.sleep(sleep_time);
    read_data = read_reg(0x8D);
    tmp[4] = conv_11L(read_data);

   
    device_address = 94;
    write_reg(0, 0);
    Thread.sleep(50);
    read_data = read_reg(0x8B);
    tmp[15] = conv_16L(read_data);
    write_reg(0, 1);
    Thread.sleep(sleep_time);
    read_data = read_reg(0x8B);
    tmp[5] = conv_11L(read_data) * 1000;
    write_reg(0, 2);
    Thread.sleep(sleep_time);
    read_data = read_reg(0x8B);
    tmp[16] = conv_16L(read_data);
    write_reg(0, 3);
    Thread.sleep(sleep_time);
    read_data = read_reg(0x8B);
    tmp[6] = 1000 * conv_11L(read_data) / 3;
    write_reg(0, 4);
    Thread.sleep(sleep_time);
    read_data = read_reg(0x8B);
    tmp[17] = conv_16L(read_data);
    write_reg(0, 5);
    Thread.sleep(sleep_time);
    read_data = read_reg(0x8B);
    tmp[7] = conv_11L(read_data) * 1000;
    // No fourth pair is read for the second device, so zeroing tmp[8] and tmp[18] drops that term
    // from total_power_dev2, and data_dev2_ch7 is never written.
    tmp[18] = 0;
    tmp[8] = 0;

    write_reg(0, 7);
    Thread.sleep(sleep_time);
    read_data = read_reg(0x8D);
    tmp[9] = conv_11L(read_data);

 
    
    // The int cast truncates toward zero, e.g. 123.9 mA is stored as 123.
    c5SoC_container.dev1_ch1_a.setText(String.format("%5.3fmA",(tmp[0])));c5SoC_container.data_dev1_ch1[0] = (int)tmp[0];
    c5SoC_container.dev1_ch3_a.setText(String.format("%5.3fmA",(tmp[1])));c5SoC_container.data_dev1_ch3[0] = (int)tmp[1];
    c5SoC_container.dev1_ch5_a.setText(String.format("%5.3fmA",(tmp[2])));c5SoC_container.data_dev1_ch5[0] = (int)tmp[2];
    c5SoC_container.dev1_ch7_a.setText(String.format("%5.3fmA",(tmp[3])));c5SoC_container.data_dev1_ch7[0] = (int)tmp[3];
    c5SoC_container.dev1_temp.setText(String.format("%3.2fC",(tmp[4])));

    c5SoC_container.dev2_ch1_a.setText(String.format("%5.3fmA",(tmp[5])));c5SoC_container.data_dev2_ch1[0] = (int)tmp[5];
    c5SoC_container.dev2_ch3_a.setText(String.format("%5.3fmA",(tmp[6])));c5SoC_container.data_dev2_ch3[0] = (int)tmp[6];
    c5SoC_container.dev2_ch5_a.setText(String.format("%5.3fmA",(tmp[7])));c5SoC_container.data_dev2_ch5[0] = (int)tmp[7];
    c5SoC_container.dev2_temp.setText(String.format("%3.2fC",(tmp[9])));
    

    c5SoC_container.dev1_ch0_v.setText(String.format("%5.2fmV", (tmp[10]) ));
    c5SoC_container.dev1_ch2_v.setText(String.format("%5.2fmV", (tmp[11]) ));
    c5SoC_container.dev1_ch4_v.setText(String.format("%5.2fmV", (tmp[12]) ));
    c5SoC_container.dev1_ch6_v.setText(String.format("%5.2fmV", (tmp[13]) ));
    
    c5SoC_container.dev2_ch0_v.setText(String.format("%5.2fmV", (tmp[15])));
    c5SoC_container.dev2_ch2_v.setText(String.format("%5.2fmV", (tmp[16])) );
    c5SoC_container.dev2_ch4_v.setText(String.format("%5.2fmV", (tmp[17])) );

    // Milliamps times millivolts gives microwatts, so dividing by 1000 yields milliwatts; e.g. 500
    // mA at 1000 mV adds 500.
    c5SoC_container.total_power_dev1 = (tmp[0] * tmp[10] + tmp[1] * tmp[11] + tmp[2] * tmp[12] + tmp[3] * tmp[13]) / 1000;
    c5SoC_container.total_power_dev2 = (tmp[5] * tmp[15] + tmp[6] * tmp[16] + tmp[7] * tmp[17] + tmp[8] * tmp[18]) / 1000;
    
    return ret;
}

 // Decodes a LINEAR11 value: upper 5 bits exponent, lower 11 bits mantissa
 public double conv_11L(int tmp){
    // The shifts sign-extend bits 15 to 11, and negating turns the exponent into a count of
    // halvings. For 0xF80A the exponent is -1, so n is 1; the mantissa is 10, giving 10 × 0.5 = 5.
    // A positive exponent makes the second loop double instead.
    int n = (tmp << 16) >> 27;
    n = -n;  
    int y = (tmp << 21) >> 21;

    double flac = 1;
    for (int i = 0; i < n; i++)
        flac = flac / 2;
    for (int i = 0; i > n; i--)
        flac = flac * 2;

    double bb = flac * y;
    if (bb > 50)
        System.out.print("OMG!");

    return flac * y;    
     
 }   

 
 /**
  * 0.1220703125 equals 1000/8192, so 0x2000 maps to 1000.0; the mask drops sign-extended upper
  * bits, so the input counts as unsigned.
  */
 public double conv_16L(int tmp){
   
    double flac = 0.1220703125;
    tmp = tmp & 0xFFFF;
    return flac * (double) tmp;  
     
 }
 
  private double check_data(double tmp, int read_data){

    if ((read_data != 0xFFFF) && (read_data != 0)) {
        if (tmp  > (c5SoC_container.data_dev1_ch1_v * 2)) {
            double keep = tmp;
            tmp = c5SoC_container.data_dev1_ch1_v;
            c5SoC_container.data_dev1_ch1_v = keep;
        }
        if (tmp < (c5SoC_container.data_dev1_ch1_v / 2)) {
            double keep;
            keep = tmp;
            tmp = c5SoC_container.data_dev1_ch1_v;
            c5SoC_container.data_dev1_ch1_v = keep;
        }
    } else {
        tmp = c5SoC_container.data_dev1_ch1_v;
    }

      return tmp;  
 }

    public void test(){
    try {
        
      
        device_address = 0x28;
       int read_data = read_reg(0x1);
         read_data += 1;
        write_reg(0x1, 0);
        read_data = read_reg(0x1);
         read_data += 1;
      
      
    } catch (Exception ex) {
        System.out.print(ex);
    }
    
    }  
    
  private int read_reg(int reg_addr) throws Exception{
      
        set_address();
        int reg = vj_read(reg_addr);
        Thread.sleep(1);
        return reg;  
 }    

 private void write_reg(int reg_addr, int data) throws Exception{
      
        set_address();
        vj_write(reg_addr, data);
        Thread.sleep(1);
      
 }     
   private void set_address(){
        this.dev_address = this.device_address;
        this.sopc_address = (int)this.system_address;
        
    }
 
}
