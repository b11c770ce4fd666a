/*
 * Passive holder that OpenCoresI2C_controller.read_2978 fills with formatted readings in the
 * labels and raw numbers in the fields for two devices; nothing here creates the labels or arrays,
 * so another object must create them before a read.
 */
package pelrevia;

import javax.swing.JLabel;

class LTC2978_c5SoC {
 

    JLabel dev1_ch1_a, dev1_ch3_a, dev1_ch5_a, dev1_ch7_a, dev1_temp;
    JLabel dev2_ch1_a, dev2_ch3_a, dev2_ch5_a, dev2_ch7_a,  dev2_temp;
    JLabel dev1_ch0_v, dev1_ch2_v, dev1_ch4_v, dev1_ch6_v, dev2_ch0_v, dev2_ch2_v, dev2_ch4_v, dev2_ch6_v;

    

    /**
     * read_2978 writes only index 0, so each of these arrays needs a length of at least one.
     */
    int data_dev1_ch1[];
    int data_dev1_ch3[];
    int data_dev1_ch5[];
    int data_dev1_ch7[];
    int data_dev2_ch1[];
    int data_dev2_ch3[];
    int data_dev2_ch5[];
    int data_dev2_ch7[];

    int dev1_ch1_max, dev1_ch3_max, dev1_ch5_max, dev1_ch7_max;
    int dev2_ch1_max, dev2_ch3_max, dev2_ch5_max, dev2_ch7_max;


    
    double data_dev1_ch1_v, data_dev1_ch3_v, data_dev1_ch5_v, data_dev1_ch7_v;
    double data_dev2_ch1_v, data_dev2_ch3_v, data_dev2_ch5_v, data_dev2_ch7_v;
    double total_power_dev1, total_power_dev2;

    
}
