/*
 * Starts one system console with its desktop inside the test JVM, then checks the desktop by
 * finding its Swing components and driving them with a Robot and direct calls. The console,
 * desktop node, main frame and Robot are static, set once in the class setup, and every test and
 * helper that touches the frame or clicks relies on that setup having run first. Finding
 * components goes through a depth-first walk of the component tree, and anything that appears
 * later is reached by polling for up to 30 seconds. Some tests instead start separate shells
 * through ShellTest and judge them by exit code and files written.
 */
package com.torrazo.systemconsole.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemConsoleProvider;
import com.torrazo.systemconsole.gdbserver.gui.GDBServerDashboard;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.plugin.gui.ByteStreamConsole;
import com.torrazo.systemconsole.internal.plugin.gui.JConsole;
import com.torrazo.systemconsole.scripting.ScriptEngine;
import com.torrazo.tcl.ui.GraphicalConsole;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IDesktopEditorTool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop, started in this JVM as Shell starts it, driven through its Swing components.
 */
public class DesktopTest
{
   /**
    * Shared by every test; null until the class setup has run, and the setup returns early once it
    * is set.
    */
   static ISystemConsole sysc;
   static ISystemNode desktop;
   static JFrame frame;
   static Robot robot;

   @BeforeClass
   @SuppressWarnings("unchecked")
   public static void startDesktop() throws Exception
   {
      // Without a DISPLAY variable the assumption fails, so JUnit skips every test in the class
      // rather than failing on a headless machine.
      Assume.assumeTrue(System.getenv("DISPLAY") != null);
      if (sysc != null)
         return;
      sysc = SystemConsoleProvider.createDefault();
      // The root node gets a one-element string array as an interface before the desktop node is
      // looked up and its editor started.
      sysc.getVirtualFilesystem().getRoot().putInterface(String[].class, new String[] {"system-console"});
      desktop = sysc.getVirtualFilesystem().getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);
      final IDesktopEditor<ISystemConsole> editor = desktop.getInterface(IDesktopEditor.class);
      // The editor gets its model and starts on the event dispatch thread; invokeAndWait keeps the
      // console from starting until both calls have returned.
      SwingUtilities.invokeAndWait(() -> { editor.setModel(sysc); editor.start(); });
      sysc.start(true);
      // Waiting here lets the tasks queued by start finish before the desktop's script engine
      // runs.
      sysc.waitForCurrentTasksToComplete();
      desktop.getInterface(ScriptEngine.class).run();
      // The cast to JFrame assumes the first showing frame whose title starts with this text is a
      // Swing frame.
      frame = (JFrame) waitFor(() -> window("System Console"));
      // The Tcl console tool may register after the frame is shown, so the setup also waits for
      // it.
      waitFor(() -> desktop.getInterface(GraphicalConsole.class));
      robot = new Robot();
      // Each Robot event is followed by a 20 ms pause, which gives Swing time to handle one event
      // before the next.
      robot.setAutoDelay(20);
   }

   static <T> T waitFor(Callable<T> found) throws Exception
   {
      // 300 tries with 100 ms between them is the 30 s limit in the error message; any exception
      // thrown by the callable ends the wait at once.
      for (int i = 0; i < 300; i++)
      {
         T t = found.call();
         // Both null and Boolean.FALSE count as not found yet, so a Callable<Boolean> condition
         // works as well as a component lookup; the first other value is returned.
         if (t != null && !Boolean.FALSE.equals(t))
            return t;
         Thread.sleep(100);
      }
      throw new AssertionError("not found in 30 s");
   }

   static Window window(String title)
   {
      // The first match in the order Window.getWindows gives wins, and the title only has to start
      // with the text, so "System Console" also matches a frame titled "System Console - x".
      for (Window w : Window.getWindows())
         if (w.isShowing() && w instanceof Frame && ((Frame) w).getTitle().startsWith(title))
            return w;
      return null;
   }

   /** Every component of the kind under c, menus' items included. */
   static <T> List<T> all(Component c, Class<T> kind, List<T> into)
   {
      // Pre-order: c itself is added before its descendants, so the first match is the outermost
      // one and searches run top to bottom.
      if (kind.isInstance(c))
         into.add(kind.cast(c));
      // A JMenu keeps its items in a popup rather than as its own children, so its items come from
      // getMenuComponents; components that are not containers have no children.
      Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
      for (Component child : children)
         all(child, kind, into);
      return into;
   }

   static <T> T first(Component c, Class<T> kind)
   {
      List<T> found = all(c, kind, new ArrayList<T>());
      // Null when nothing of the kind is found, which lets first be polled through waitFor.
      return found.isEmpty() ? null : found.get(0);
   }

   /** Waits until the Messages tool lists the message. */
   static void shown(String message) throws Exception
   {
      waitFor(() -> {
         // Every JList in the frame is searched, and a row counts only if it holds a LogRecord
         // whose raw message equals the text exactly.
         for (JList<?> messages : all(frame, JList.class, new ArrayList<JList>()))
            for (int i = 0; i < messages.getModel().getSize(); i++)
               if (messages.getModel().getElementAt(i) instanceof LogRecord
                  && message.equals(((LogRecord) messages.getModel().getElementAt(i)).getMessage()))
                  return true;
         return false;
      });
   }

   /** Presses and releases the mouse buttons at the middle of the area r of c, or of all c. */
   static void click(Component c, Rectangle r, int buttons) throws Exception
   {
      Point p = new Point();
      // The size and screen position are read on the event dispatch thread; the Robot calls after
      // it run on the test thread, because invokeAndWait cannot be called from the event dispatch
      // thread.
      SwingUtilities.invokeAndWait(() -> {
         Rectangle a = r != null ? r : new Rectangle(c.getSize());
         p.setLocation(c.getLocationOnScreen());
         // The centre of r is measured from c's top-left corner: with r = (0, 40, 100, 20) the
         // mouse goes 50 px right and 50 px down of c's screen position.
         p.translate(a.x + a.width / 2, a.y + a.height / 2);
      });
      robot.mouseMove(p.x, p.y);
      robot.mousePress(buttons);
      robot.mouseRelease(buttons);
      // Waits until the events the Robot sent have been handled, so the caller sees their effect.
      robot.waitForIdle();
   }

   static void click(Component c) throws Exception
   {
      click(c, null, InputEvent.BUTTON1_DOWN_MASK);
   }

   /** Types keys: the text's characters (none needing shift), \n as Enter, \b as Backspace. */
   static void keys(String text)
   {
      for (char ch : text.toCharArray())
      {
         // Any other character maps to its extended key code with no modifier, so uppercase
         // letters and shifted symbols come out unshifted.
         int k = ch == '\n' ? KeyEvent.VK_ENTER : ch == '\b' ? KeyEvent.VK_BACK_SPACE : KeyEvent.getExtendedKeyCodeForChar(ch);
         robot.keyPress(k);
         robot.keyRelease(k);
      }
      robot.waitForIdle();
   }

   /** A connection to the port, or null if none is taken. */
   static Socket connect(int port)
   {
      try
      {
         return new Socket("127.0.0.1", port);
      }
      catch (IOException e)
      {
         // A refused or failed connection returns null, so waitFor(() -> connect(port)) retries
         // until the port accepts.
         return null;
      }
   }

   static String texts(Component c)
   {
      StringBuilder s = new StringBuilder();
      // All label texts come first and button texts after them, each followed by '|', so a frame
      // with a "Messages" label and a "Tcl Console" button yields "Messages|Tcl Console|".
      for (JLabel l : all(c, JLabel.class, new ArrayList<JLabel>()))
         s.append(l.getText()).append('|');
      for (AbstractButton b : all(c, AbstractButton.class, new ArrayList<AbstractButton>()))
         s.append(b.getText()).append('|');
      return s.toString();
   }

   static AbstractButton button(Component c, String text) throws Exception
   {
      return waitFor(() -> {
         // The text must match exactly, and the first matching button in pre-order is returned
         // once one appears.
         for (AbstractButton b : all(c, AbstractButton.class, new ArrayList<AbstractButton>()))
            if (text.equals(b.getText()))
               return b;
         return null;
      });
   }

   /** Once the last command is done, types a line into a console and presses Enter; waits for what is expected. */
   static void type(JConsole console, String line, String expected) throws Exception
   {
      // Per the method's note, the editor's input map being the command-execution bindings means
      // the last command is still running, so the method waits until the map has changed.
      waitFor(() -> console.getEditor().getInputMap() != console.getCommandExecutionBindings());
      SwingUtilities.invokeAndWait(() -> {
         // The caret moves to the end of the document so the line is added after any output, not
         // wherever the caret was left.
         console.getEditor().setCaretPosition(console.getDocument().getLength());
         console.getEditor().replaceSelection(line);
         // The insert-break action is fired directly, standing in for the Enter key, which submits
         // the typed line.
         console.getEditor().getActionMap().get(DefaultEditorKit.insertBreakAction)
            .actionPerformed(new ActionEvent(console.getEditor(), ActionEvent.ACTION_PERFORMED, ""));
      });
      // The expected text may be anywhere in the editor, so it has to be something earlier output
      // does not already contain.
      waitFor(() -> console.getEditor().getText().contains(expected));
   }

   /**
    * Checks the menu bar's menus and their order, one menu item, and the tool labels that appear
    * once the desktop has loaded.
    */
   @Test
   public void desktopOpensWithItsMenusAndTools() throws Exception
   {
      String menus = "";
      for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
         menus += frame.getJMenuBar().getMenu(i).getText() + "|";
      assertEquals("File|Tools|Help|", menus);
      assertTrue(texts(frame.getJMenuBar()), texts(frame.getJMenuBar()).contains("Execute Script..."));
      // The tools can appear after the frame does, so the label and button text is polled until
      // both "Messages" and "Tcl Console" are present.
      String tools = waitFor(() -> texts(frame).contains("Messages") && texts(frame).contains("Tcl Console") ? texts(frame) : null);
      assertTrue(tools, tools.contains("System Explorer"));
   }

   @Test
   public void tclConsoleEvaluatesTypedCommandsAndClassicOpensOne() throws Exception
   {
      GraphicalConsole console = desktop.getInterface(GraphicalConsole.class);
      // "\n1.0" requires the version to start a line of its own.
      type(console, "get_version", "\n1.0");
      type(console, "no_such_command", "invalid command name \"no_such_command\"");
      type(console, "puts \"after [expr {6 * 7}]\"", "after 42");

      // The classic option opens a separate "Tcl Console" window in this JVM; it is disposed at
      // the end so later window searches do not find it.
      new Shell(new String[] {"--classic"}).run();
      Window classic = waitFor(() -> window("Tcl Console"));
      type(first(classic, GraphicalConsole.class), "puts \"v=[get_version]\"", "v=1.0");
      classic.dispose();
   }

   /**
    * Covers two ways of running a script: the File menu's Execute Script item in this JVM, and the
    * desktop start-up script in a separate shell.
    */
   @Test
   public void executeScriptRunsTheChosenFileAndDesktopScriptRunsAtStart() throws Exception
   {
      // The script prints "chosen 42" only if Tcl evaluated the expression, so the match proves
      // the file ran rather than just being echoed.
      File f = File.createTempFile("chosen", ".tcl");
      f.deleteOnExit();
      Files.write(f.toPath(), "puts \"chosen [expr {6 * 7}]\"\n".getBytes(StandardCharsets.UTF_8));
      AbstractButton item = button(frame.getJMenuBar(), "Execute Script...");
      // invokeLater keeps the test thread free while any dialog the click opens is showing, so the
      // loop below can answer it.
      SwingUtilities.invokeLater(item::doClick);
      // Declines the offer to create the user scripts folder if it comes, then chooses the file.
      JFileChooser chooser = waitFor(() -> {
         for (Window w : Window.getWindows())
         {
            // A JOptionPane that is showing gets its second option chosen on the event dispatch
            // thread, and the search then goes on looking for the file chooser.
            JOptionPane offer = w.isShowing() ? first(w, JOptionPane.class) : null;
            if (offer != null)
               SwingUtilities.invokeLater(() -> offer.setValue(offer.getOptions()[1]));
            if (w.isShowing() && first(w, JFileChooser.class) != null)
               return first(w, JFileChooser.class);
         }
         return null;
      });
      // Setting the file and approving it through the chooser skips typing a path into it.
      SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(f); chooser.approveSelection(); });
      waitFor(() -> desktop.getInterface(GraphicalConsole.class).getEditor().getText().contains("chosen 42"));

      File out = File.createTempFile("started", ".txt");
      out.deleteOnExit();
      // The start-up script writes the version to a file and exits with 5, so the exit code and
      // the file together prove the script ran at start and could call console commands.
      ShellTest.Run r = ShellTest.shell(null, "--desktop_script=" + ShellTest.script(
         "set f [open {" + out + "} w]; puts $f \"v=[get_version]\"; close $f; exit 5\n"));
      assertEquals(r.out, 5, r.code);
      assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).startsWith("v=1.0"));
   }

   @Test
   public void desktopScriptInAFolderWithASpaceRuns() throws Exception
   {
      // The temporary folder's name contains a space, and the path is passed as is, unquoted.
      File f = new File(Files.createTempDirectory("a b").toFile(), "start.tcl");
      Files.write(f.toPath(), "exit 5\n".getBytes(StandardCharsets.UTF_8));
      ShellTest.Run r = ShellTest.shell(null, "--desktop_script=" + f);
      assertEquals(r.out, 5, r.code);
   }

   /**
    * Runs a shell whose start-up script connects to the desktop's JTAG server through this
    * machine's own non-loopback IPv4 address, expecting the connection to be refused.
    */
   @Test
   public void desktopsJtagServerTakesNoConnectionFromThisMachinesOwnAddress() throws Exception
   {
      InetAddress own = null;
      for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
         for (InetAddress a : Collections.list(n.getInetAddresses()))
            own = own == null && n.isUp() && !a.isLoopbackAddress() && a instanceof Inet4Address ? a : own;
      Assume.assumeNotNull(own);
      // The desktop's JTAG server publishes its port in the stand-in's records.
      ShellTest.Run r = ShellTest.shell(null, "--desktop_script=" + ShellTest.script(
         "set f [open {" + new File("target/native/standin_records.txt").getAbsolutePath() + "}]\n"
         + "regexp -line \"^[pid] \\\\d+ \\\\d+ (\\\\d+) .* JTAGSERVER \" [read $f] - port; close $f\n"
         + "exit [expr {[catch {close [socket " + own.getHostAddress() + " $port]}] ? 5 : 6}]\n"));
      // The script exits with 5 when opening the socket fails and 6 when it succeeds, so 5 means
      // the server turned the connection down.
      assertEquals(r.out, 5, r.code);
   }

   /**
    * Checks a standalone JConsole attached to a logger: the warning must appear and the info
    * message must not.
    */
   @Test
   public void consoleShowsItsLoggersWarningsButNotItsInfo() throws Exception
   {
      JConsole[] console = new JConsole[1];
      // The console is built on the event dispatch thread; the one-element array lets the lambda
      // hand it back.
      SwingUtilities.invokeAndWait(() -> console[0] = new JConsole());
      Logger logger = Logger.getAnonymousLogger();
      // With the logger at INFO the info record does reach its handlers, so its absence from the
      // text comes from the console and not the logger.
      logger.setLevel(Level.INFO);
      console[0].addLoggerToConsole(logger);
      logger.info("only informed");
      logger.warning("warned");
      waitFor(() -> console[0].getEditor().getText().contains("warned"));
      // The info message is checked only once the warning, logged after it, has shown up.
      assertFalse(console[0].getEditor().getText(), console[0].getEditor().getText().contains("only informed"));
   }

   @Test
   public void messagesShowTheLogAndARightClickedUartOpensAnEchoingBytestreamConsole() throws Exception
   {
      // Logs a warning, then waits until the Messages tool lists it, proving messages show the
      // log.
      SystemConsole.logWarning("seen in messages");
      shown("seen in messages");

      JTree tree = first(frame, JTree.class);
      TreePath uart = waitFor(() -> {
         // A breadth-first search of the explorer tree finds the first node whose system path
         // matches /devices/<anything>/jtaguart_0, retrying until the tree contains one.
         Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).breadthFirstEnumeration();
         while (e.hasMoreElements())
         {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            if (n.getUserObject() instanceof ISystemNode && ((ISystemNode) n.getUserObject()).getPath().matches("/devices/.*/jtaguart_0"))
               return new TreePath(n.getPath());
         }
         return null;
      });
      Rectangle[] r = new Rectangle[1];
      SwingUtilities.invokeAndWait(() -> {
         tree.scrollPathToVisible(uart);
         // The path is scrolled into view before its bounds are taken so that the right-click
         // lands on a visible row.
         r[0] = tree.getPathBounds(uart);
      });
      // A right-click in the middle of the row opens the context menu that holds the "Open
      // Bytestream Console" item.
      click(tree, r[0], InputEvent.BUTTON3_DOWN_MASK);
      click(button(frame, "Open Bytestream Console"));
      ByteStreamConsole console = waitFor(() -> first(frame, ByteStreamConsole.class));
      // Clicking the editor gives it keyboard focus so the Robot's keys reach it.
      click(console.getEditor());
      keys("echoed\n");
      // Only the typed text with "echo" after the Enter passes, so the typed line and the UART's
      // reply are both needed.
      waitFor(() -> console.getEditor().getText().contains("echoed\necho"));
   }

   /**
    * With three rows, selecting the non-adjacent rows 0 and 2 must read back as the same "0 2"
    * string.
    */
   @Test
   public void dashboardTableSelectsEveryListedRow() throws Exception
   {
      GDBServerDashboard dashboard = new GDBServerDashboard();
      dashboard.addWidget("servers", "table", "self");
      dashboard.setWidgetProperty("servers", "rowCount", "3");
      dashboard.setWidgetProperty("servers", "selectedRows", "0 2");
      assertEquals("0 2", dashboard.getWidgetProperty("servers", "selectedRows"));
   }

   /**
    * Drives the GDB Server Control Panel: a launch with no ELF is rejected, then a real launch
    * serves memory from the ELF over the GDB protocol, the session is saved as a script, and
    * stopping closes the port.
    */
   @Test
   public void gdbServerPanelServesTheLaunchedElfSavesTheSessionAndStops() throws Exception
   {
      Component panel = desktop.getChildByName("GDB Server Control Panel").getInterface(IDesktopEditorTool.class).getComponent();
      // Clicking the label with the panel's name brings the panel to the front before its
      // components are used.
      click(waitFor(() -> {
         for (JLabel l : all(frame, JLabel.class, new ArrayList<JLabel>()))
            if ("GDB Server Control Panel".equals(l.getText()))
               return l;
         return null;
      }));
      JList<?> processors = waitFor(() -> first(panel, JList.class));
      // The processor list must hold exactly one entry, "nios2_0".
      waitFor(() -> processors.getModel().getSize() == 1 && "nios2_0".equals(processors.getModel().getElementAt(0)));
      click(button(panel, "Launch Server"));
      // The ELF field is still empty, so the message has two spaces where the file name would go.
      shown("The ELF file  doesn't exist.");

      File elf = ElfDebugGdbTest.elf();
      int port;
      // Port 0 asks the system for a free port, which is read and then released so the server can
      // bind it.
      try (ServerSocket s = new ServerSocket(0))
      {
         port = s.getLocalPort();
      }
      List<JTextField> fields = all(panel, JTextField.class, new ArrayList<JTextField>());
      click(fields.get(0));
      keys(elf.getPath());
      click(fields.get(1));
      // Eight Backspaces clear the port field's existing text before the new port is typed.
      keys("\b\b\b\b\b\b\b\b" + port);
      click(button(panel, "Launch Server"));
      ByteBuffer b = ElfDebugGdbTest.bytes(elf);
      // In a 32-bit ELF header the program header table offset is stored at byte 28.
      int ph = b.getInt(28);
      Socket gdb = waitFor(() -> connect(port));
      // A 20 s read timeout makes a server that never answers fail the test instead of hanging it.
      gdb.setSoTimeout(20000);
      // Asks for 4 bytes at the first program header's physical address, stored 12 bytes into the
      // entry.
      ElfDebugGdbTest.send(gdb.getOutputStream(), String.format("m%x,4", b.getInt(ph + 12)));
      // The expected word is read from the file at that segment's offset, 4 bytes into the entry.
      // The buffer is little-endian and the reply lists bytes in memory order, so file bytes 01 02
      // 03 04 read as 0x04030201, reverse to 0x01020304 and are expected as "$01020304".
      assertEquals(String.format("$%08x", Integer.reverseBytes(b.getInt(b.getInt(ph + 4)))), ElfDebugGdbTest.receive(gdb.getInputStream()));
      gdb.close();

      File session = new File(Files.createTempDirectory("session").toFile(), "session.tcl");
      click(button(panel, "Save Session"));
      JFileChooser chooser = waitFor(() -> {
         for (Window w : Window.getWindows())
            if (w.isShowing() && first(w, JFileChooser.class) != null)
               return first(w, JFileChooser.class);
         return null;
      });
      click(first(chooser, JTextField.class));
      // The path is typed into the chooser's first text field and Enter approves it.
      keys(session.getPath() + "\n");
      shown("Session Tcl script saved at " + session + ". You can reload this session by sourcing the script.");
      String saved = new String(Files.readAllBytes(session.toPath()), StandardCharsets.UTF_8);
      // The saved script must name the ELF's absolute path and contain the add_service command for
      // the processor's GDB server.
      assertTrue(saved, saved.contains("} {" + elf.getAbsolutePath() + "} 1 1\n") && saved.contains("[ add_service gdbserver {nios2_0 GDB Server 0} {"));

      click(button(panel, "Stop Server"));
      // Once the server has stopped, connecting to the port fails; a socket that did connect is
      // closed before the next try.
      waitFor(() -> {
         Socket s = connect(port);
         if (s != null)
            s.close();
         return s == null;
      });
   }
}
