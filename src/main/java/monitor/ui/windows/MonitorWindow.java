package monitor.ui.windows;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import org.flexdock.docking.DockingPort;
import org.flexdock.docking.defaults.DefaultDockingPort;
import org.jdesktop.layout.GroupLayout;

/**
 * Main window of Altera Monitor Program
 */
public class MonitorWindow extends JFrame implements MainWindow {
    private DockingPort dockingPort;

    private JToolBar toolBar;

    private String status;

    private JMenuBar menuBar;

    /**
     * Constructs new monitor window
     *
     * @param id ID of main window
     */
    public MonitorWindow(String id) {
        setIconImage(new ImageIcon(MonitorWindow.class.getResource("/monitor/ui/icons/chip.gif")).getImage());

        // Order matters: the pack in initLayout sets the final size, and centerOnScreen reads it
        // through getBounds, so centering must come last.
        initComponents();
        initLayout();
        centerOnScreen();
    }

    public DockingPort getDockingPort() {
        return dockingPort;
    }

    public JMenuBar getMainMenuBar() {
        return menuBar;
    }

    public JToolBar getMainToolBar() {
        return toolBar;
    }

    public JFrame getFrame() {
        return this;
    }

    public void setTitleText(String title) {
        setTitle(title);
    }

    @Override
    public void dispose() {
        // Disposing the main window ends the whole process, so any caller of dispose exits the
        // program.
        super.dispose();
        // exit program (terminate all threads)
        System.exit(0);
    }

    /**
     * Ensures that main window will be displayed on center of primary screen
     */
    private void centerOnScreen() {
        // get screen size
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        // get this frame's rect
        Rectangle thisRect = getBounds();
        // center it on screen
        thisRect.x = (screenSize.width - thisRect.width) / 2;
        // Example: a 1920x1080 screen and an 800x600 frame give x=560, y=240; a frame larger than
        // the screen gets negative coordinates.
        thisRect.y = (screenSize.height - thisRect.height) / 2;
        setBounds(thisRect);
    }

    private void initLayout() {
        // default docking Port
        DefaultDockingPort defDockingPort = new DefaultDockingPort();
        dockingPort = defDockingPort;

        // toolbar
        toolBar = new JToolBar();
        toolBar.setRollover(true);
        toolBar.setFloatable(false);

        // toolbar above docking port
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup()
                .add(toolBar)
                .add(defDockingPort)
                .add(0, 800, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup()
                .add(layout.createSequentialGroup()
                        .add(toolBar, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(defDockingPort)
                )
                .add(0, 600, Short.MAX_VALUE)
        );

        pack();
    }

    /**
     * Sets content pane layout manager to null & initializes components
     */
    private void initComponents() {
        menuBar = new JMenuBar();

        // initialize main window
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Altera Monitor Program");
        getContentPane().setLayout(null);

        setJMenuBar(menuBar);

        pack();
    }
}
