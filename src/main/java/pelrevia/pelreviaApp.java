/*
 * Entry point: main stores the arguments statically and then launches the framework. Its startup
 * either runs the one-shot rta check and quits, or shows the monitor window, starts its timer,
 * fixes its size and title, and initializes it.
 */
package pelrevia;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

public class pelreviaApp extends SingleFrameApplication {
    
    public static String[] args2;

    protected void startup() {

       // main must set args2 before launch; an empty array, or a first argument other than exactly
       // rta, opens the window.
       if((args2.length != 0) && (args2[0].compareTo("rta") == 0)){

            rta rta_test = new rta(args2, this);
            rta_test.rta_test_start();
            quit(null);
                        
        }else{

            pelreviaView pvv = new pelreviaView(this); 
            show(pvv);
            pvv.timer0.start();
            pvv.getFrame().setResizable(false);
            pvv.getFrame().setSize(820, 650);
            pvv.getFrame().setTitle("LTC2978 Monitor");
            pvv.pelreviaView_init();
        }
    }
    
    @Override protected void configureWindow(Window root) {

    }
    
    public static pelreviaApp getApplication() {
        return Application.getInstance(pelreviaApp.class);
    }
        
    
    public static void main(String[] args) {

        args2 = args;
        launch(pelreviaApp.class, args);
        
    }
    
    
}
