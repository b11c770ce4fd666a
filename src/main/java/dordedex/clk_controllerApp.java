package dordedex;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class clk_controllerApp extends SingleFrameApplication {

    /**
     * Shows the main frame; its timer0 connects to the board.
     */
    @Override
    protected void startup() {
        clk_controllerView view = new clk_controllerView(this);
        show(view);
        view.timer0.start();
    }

    public static clk_controllerApp getApplication() {
        return Application.getInstance(clk_controllerApp.class);
    }

    public static void main(String[] args) {
        launch(clk_controllerApp.class, args);
    }
}
