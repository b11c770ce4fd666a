/*
 * Runs a single headless measurement: it builds a pelreviaView, initializes it for this mode,
 * connects, calls read_2978 once and prints the index 0 current of each channel for both devices.
 * Errors are only logged, and startup quits afterwards either way.
 */
package pelrevia;

import java.util.logging.Level;
import java.util.logging.Logger;

public class rta {

    public static String[] args2;
    pelreviaApp main_app;

    public rta(String[] arg, pelreviaApp main_app_in){
        args2 = arg;
        main_app = main_app_in;
    }
    public void rta_test_start(){

        if((args2.length != 0) && (args2[0].compareTo("rta") == 0)){
            pelreviaView mainView_class = null;

            try {
                mainView_class =  new pelreviaView(main_app);
                
                mainView_class.pelreviaView_init_rta();
                System.out.println("Connecting now...\n");
                // A direct call, so the connection step returns before the read starts.
                mainView_class.boot_rta.run();
                System.out.println("Connected\n");
                mainView_class.i2c_cont.read_2978();
                         
                 String str = null;
                 // The printed values are int-truncated milliamps; read_2978 never writes a device
                 // 2 channel 7 value, so that entry shows whatever the array already held.
                 str = "Dev1: " + mainView_class.data_dev1_ch1[0] + "mA, " + mainView_class.data_dev1_ch3[0] + "mA, " + 
                         mainView_class.data_dev1_ch5[0] + "mA, "  + mainView_class.data_dev1_ch7[0] + "mA " + 
                         "\n\r"+ "Dev2: " + mainView_class.data_dev2_ch1[0] + "mA, " +  mainView_class.data_dev2_ch3[0] + 
                         "mA, " +  mainView_class.data_dev2_ch5[0] + "mA, "  + mainView_class.data_dev2_ch7[0]+"mA"+"\n";                   

		 System.out.println(str);

            } catch (Exception ex) {
                Logger.getLogger(pelreviaApp.class.getName()).log(Level.SEVERE, null, ex);
            }

        


        }
    }
    
}
