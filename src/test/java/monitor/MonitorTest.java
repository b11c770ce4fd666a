/*
 * Each JUnit test calls job, which launches this class's main as its own process. main copies the
 * design and program resources into the job's directory, starts the program on a thread and waits
 * for its main window. It then runs a chain of steps chosen by the job name. The steps rely on
 * each other's state: the project is made first, and run control and breakpoints need Compile &
 * Load. check prints each result and counts failures, and that count becomes the exit code.
 * Helpers find windows and components, read private fields by reflection, and fire the program's
 * actions by their event names.
 */
package monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torrazo.testing.Launch;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import monitor.architecture.generic.debugger.Debugger;
import monitor.project.Nios2;
import monitor.ui.EventNames;
import monitor.ui.view.MessageView;
import monitor.ui.windows.MainWindow;

import org.junit.Test;

/**
 * The debugger GUI's jobs. Each test runs this class's main as its own program in the stand-in
 * tree, as the README starts monitor.Main; main starts the program and drives it through its
 * actions (needs a display: xvfb-run). Checks print PASS or FAIL.
 */
public class MonitorTest
{
   @Test
   public void mainWindowOpensWithMenusToolbarAndViews() throws Exception
   {
      job("window");
   }

   @Test
   public void newProjectIsSavedOpenedAndListedAsRecent() throws Exception
   {
      job("project");
   }

   @Test
   public void compileAndLoadFillsSymbolsAndDisassembly() throws Exception
   {
      job("compile");
   }

   @Test
   public void runControlBreakpointRegisterAndMemoryEdits() throws Exception
   {
      job("run");
   }

   @Test
   public void doubleClickInTheBreakpointColumnSetsABreakpoint() throws Exception
   {
      job("dblclick");
   }

   @Test
   public void downloadSystemDisconnectAndReconnect() throws Exception
   {
      job("download");
   }

   @Test
   public void terminalShowsWhatTheTerminalProgramPrints() throws Exception
   {
      job("terminal");
   }

   private static void job(String name) throws Exception
   {
      // Each job gets its own directory under target, and the files left there by an earlier run
      // are deleted first.
      File stubs = new File("stubs/quartus"), dir = new File("target/monitor-" + name);
      dir.mkdirs();
      for (File f : dir.listFiles())
         f.delete();
      // The working directory and QUARTUS_ROOTDIR both point into the stubs tree. main receives
      // the job name as args[0] and the directory as args[1].
      Launch r = Launch.run(new File(stubs, "University_Program/Monitor_Program"),
         Collections.singletonMap("QUARTUS_ROOTDIR", new File(stubs, "quartus").getAbsolutePath()),
         MonitorTest.class.getName(), name, dir.getAbsolutePath());
      // The job fails on any FAIL line or on a non-zero exit, and the whole output goes into the
      // message.
      assertFalse(r.out, r.out.contains("FAIL"));
      assertEquals(r.out, 0, r.code);
   }

   /**
    * Set from args[1] before any step runs. Every step reads and writes its files here.
    */
   static File dir;
   /**
    * Incremented by each failed check, and used as the exit code.
    */
   static int failures;

   public static void main(String[] args) throws Exception
   {
      dir = new File(args[1]);
      for (String f : new String[] { "nios_system.sopcinfo", "prog.s" })
         try (InputStream in = MonitorTest.class.getResourceAsStream(f))
         {
            Files.copy(in, new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
         }
      // A small file is written so that the .sof path given to the wizard exists.
      Files.write(new File(dir, "nios_system.sof").toPath(), "sof\n".getBytes());
      // Main runs on a thread of its own, so this thread can drive the GUI while the program runs.
      new Thread(() -> Main.main(new String[0])).start();
      waitFor(() -> window(MainWindow.class) != null, "main window");
      // A fixed pause after the window appears, before the first step starts.
      Thread.sleep(1500);
      try
      {
         // An unknown job name runs no step and exits with 0.
         switch (args[0])
         {
         case "window": mainWindow(); break;
         case "project": newProject(); saveOpenRecent(); break;
         case "compile": newProject(); compileLoad(); break;
         case "run": newProject(); compileLoad(); runControl(); break;
         case "dblclick": newProject(); compileLoad(); doubleClickBreakpoint(); break;
         case "download": newProject(); download(); compileLoad(); sessions(); break;
         case "terminal": newProject(); compileLoad(); terminal(); break;
         }
      }
      catch (Throwable t)
      {
         t.printStackTrace();
         // Any exception or error counts as one failure, after its stack trace is printed.
         check(false, "no exception");
      }
      // Ends the process with the failure count, which Launch reports as the exit code.
      System.exit(failures);
   }

   static void check(boolean ok, String what)
   {
      System.out.println((ok ? "PASS " : "FAIL ") + what);
      failures += ok ? 0 : 1;
   }

   static void waitFor(BooleanSupplier s, String what) throws Exception
   {
      // Polls every 100 ms for up to 60 seconds, then throws with the awaited thing in the
      // message.
      for (long end = System.currentTimeMillis() + 60000; !s.getAsBoolean(); Thread.sleep(100))
         if (System.currentTimeMillis() > end)
            throw new RuntimeException("timed out waiting for " + what);
   }

   static Window window(Class<?> type)
   {
      // Returns the first showing window that either is of the type itself, or is a dialog that
      // holds a component of the type, such as a message box pane or a file chooser.
      for (Window w : Window.getWindows())
         if (w.isShowing() && (type.isInstance(w) || w instanceof JDialog && find(w, type) != null))
            return w;
      return null;
   }

   static <T> T find(Container c, Class<T> type)
   {
      // Depth-first search of the children, returning the first match. The container passed in is
      // not tested itself.
      for (Component k : c.getComponents())
      {
         T r = type.isInstance(k) ? type.cast(k) : k instanceof Container ? find((Container) k, type) : null;
         if (r != null)
            return r;
      }
      return null;
   }

   static Object field(Object o, String name)
   {
      // Walks up the superclasses so that private fields declared in a parent class are found too.
      // Any other reflection error is rethrown as unchecked.
      for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
         try
         {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
         }
         catch (NoSuchFieldException e)
         {
            continue;
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      throw new RuntimeException("no field " + name);
   }

   static void edt(Runnable r) throws Exception
   {
      SwingUtilities.invokeAndWait(r);
   }

   static void act(Object event)
   {
      // The action is looked up on this thread and run with invokeLater, so a dialog it opens does
      // not block the step that is waiting for it.
      Action a = Globals.gUIManager.getEventAction(event);
      SwingUtilities.invokeLater(() -> a.actionPerformed(new ActionEvent(a, 0, "")));
   }

   /** Waits for a message box, presses one of its buttons and returns its message. */
   static String answer(String button) throws Exception
   {
      waitFor(() -> window(JOptionPane.class) != null, "a message box");
      JOptionPane pane = find(window(JOptionPane.class), JOptionPane.class);
      // The message is taken before the button is pressed, since pressing it closes the box.
      String message = String.valueOf(pane.getMessage());
      System.out.println("message box: " + message);
      edt(() -> press(pane, button));
      return message;
   }

   static void press(Container c, String button)
   {
      // Clicks every button in the tree whose text matches. A matched button is not searched
      // further.
      for (Component k : c.getComponents())
         if (k instanceof JButton && button.equals(((JButton) k).getText()))
            ((JButton) k).doClick();
         else if (k instanceof Container)
            press((Container) k, button);
   }

   static Debugger dbg()
   {
      return Globals.gArch.getDebugger();
   }

   static BigInteger pc()
   {
      // Register 32 of the debugger's register set is the value these steps compare as pc.
      return dbg().getRegisters().getValue(32);
   }

   static void waitIdle() throws Exception
   {
      // The first pause lets an action that was just queued start before idleness is tested. A
      // missing debugger counts as idle, and the last pause gives the views time to refresh.
      Thread.sleep(300);
      waitFor(() -> !Globals.gArch.getUserInterface().isCompilingLoading() && (dbg() == null || !dbg().areDebugActionsInProgress()), "idle");
      Thread.sleep(500);
   }

   static Container view(String id)
   {
      return (Container) Globals.gUIManager.getComponentFactory().getComponent(id);
   }

   static String info()
   {
      // The info and errors text is read through the view's private msgView field.
      return ((MessageView) field(view("info_and_errors"), "msgView")).getText();
   }

   static void mainWindow() throws Exception
   {
      MainWindow w = Globals.gUIManager.getMainWindow();
      // Requires at least 5 menus and 12 toolbar components. The counts go into the check text.
      check(w.getMainMenuBar().getMenuCount() >= 5, w.getMainMenuBar().getMenuCount() + " menus");
      check(w.getMainToolBar().getComponentCount() >= 12, w.getMainToolBar().getComponentCount() + " toolbar items");
      for (String v : new String[] { "disassembly", "registers", "terminal", "info_and_errors" })
         check(view(v).isShowing(), v + " view docked and shown");
      File shot = new File(dir, "main-window.png");
      // Captures the frame's bounds on screen into a PNG in the job directory, and the file must
      // not be empty.
      ImageIO.write(new Robot().createScreenCapture(new Rectangle(w.getFrame().getLocationOnScreen(), w.getFrame().getSize())), "png", shot);
      check(shot.length() > 0, "screenshot " + shot);
   }

   static void newProject() throws Exception
   {
      // Goes through the wizard pages in order: project location and name, then the system file
      // and .sof, then program type, then source file. Fields are set through private fields on
      // the event thread.
      act(EventNames.EVENT_CONFIG_NEW);
      waitFor(() -> window(JDialog.class) != null, "the wizard");
      Window wiz = window(JDialog.class);
      Runnable next = () -> ((JButton) field(wiz, "btnNext")).doClick();
      edt(() -> {
         ((JTextField) field(wiz, "txtProjectDir")).setText(dir.getPath());
         ((JTextField) field(wiz, "txtProjectName")).setText("demo");
      });
      edt(next);
      edt(() -> {
         ((JComboBox<?>) field(wiz, "cmbSelectSystem")).setSelectedItem("<Custom System>");
         ((JTextField) field(wiz, "txtSysInfoFile")).setText(new File(dir, "nios_system.sopcinfo").getPath());
         ((JTextField) field(wiz, "txtSOF")).setText(new File(dir, "nios_system.sof").getPath());
      });
      edt(next);
      edt(() -> ((JComboBox<?>) field(wiz, "cmbProgramType")).setSelectedItem("Assembly Program"));
      edt(next);
      // After adding the source file straight into the list model, this runs the wizard's private
      // validateProgDetailsCard, as the page would after adding a file itself.
      edt(() -> {
         ((DefaultListModel<String>) field(wiz, "sourceFilesListModel")).addElement(new File(dir, "prog.s").getPath());
         try
         {
            java.lang.reflect.Method m = wiz.getClass().getDeclaredMethod("validateProgDetailsCard");
            m.setAccessible(true);
            m.invoke(wiz);
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }
      });
      edt(next);
      Thread.sleep(2000);
      edt(next);
      // Finish is queued, since it leads to a Yes question and then an OK box whose message must
      // say the download was successful.
      SwingUtilities.invokeLater(() -> ((JButton) field(wiz, "btnFinish")).doClick());
      answer("Yes");
      check(answer("OK").contains("successful"), "New Project downloaded the system");
   }

   static void saveOpenRecent() throws Exception
   {
      File ncf = new File(dir, "demo.ncf");
      check(ncf.isFile(), "New Project wrote " + ncf);
      // The file written by New Project is deleted first, so the file that appears afterwards can
      // only come from Save.
      ncf.delete();
      act(EventNames.EVENT_CONFIG_SAVE);
      waitFor(ncf::isFile, "Save");
      Thread.sleep(500);
      String saved = new String(Files.readAllBytes(ncf.toPath()));
      act(EventNames.EVENT_CONFIG_LOAD);
      waitFor(() -> window(JFileChooser.class) != null, "the file chooser");
      JFileChooser fc = find(window(JFileChooser.class), JFileChooser.class);
      edt(() -> {
         fc.setSelectedFile(ncf);
         fc.approveSelection();
      });
      // Answers No to the question that Open raises after the file is chosen.
      answer("No");
      Thread.sleep(500);
      Nios2 arch = (Nios2) Globals.gArch;
      check(arch.getConfigurationFileName().equals(ncf.getPath()) && "cpu".equals(arch.getSystemConfig().getCPUDevice())
         && arch.getProgramConfig().getSourceFiles()[0].endsWith("prog.s"), "Open read the project back");
      ncf.delete();
      act(EventNames.EVENT_CONFIG_SAVE);
      waitFor(ncf::isFile, "Save");
      Thread.sleep(500);
      // A Save after Open must give the same bytes as the first Save, so Open read every saved
      // setting back.
      check(saved.equals(new String(Files.readAllBytes(ncf.toPath()))), "Save after Open gives the same file");
      // The first recent-project entry must name this file and be enabled.
      Action recent = Globals.gUIManager.getEventAction(EventNames.EVENT_CONFIG_LOAD_RECENT.get(0));
      check(ncf.getPath().equals(recent.getValue(Action.NAME)) && recent.isEnabled(), "Open Recent lists " + recent.getValue(Action.NAME));
   }

   static void compileLoad() throws Exception
   {
      act(EventNames.EVENT_PROG_COMPILE_LOAD);
      Thread.sleep(1000);
      waitIdle();
      check(dbg() != null && dbg().isInSession(), "Compile & Load started a session");
      // loop and delay are labels that the program source must define.
      check(dbg().getSymbols().getAddress("loop") != null && dbg().getSymbols().getAddress("delay") != null,
         "symbols loop=" + dbg().getSymbols().getAddress("loop") + " delay=" + dbg().getSymbols().getAddress("delay"));
      JTable t = find(view("disassembly"), JTable.class);
      StringBuilder rows = new StringBuilder();
      // Joins columns 1 and 3 of up to 12 rows, so "_start:" and the first instruction can be
      // found in one string.
      for (int r = 0; r < Math.min(12, t.getRowCount()); r++)
         rows.append(t.getValueAt(r, 1)).append(' ').append(t.getValueAt(r, 3)).append(" | ");
      check(rows.indexOf("_start:") >= 0 && rows.indexOf("movi r2, 0") >= 0, "disassembly: " + rows);
   }

   static void runControl() throws Exception
   {
      BigInteger start = pc();
      act(EventNames.EVENT_DBG_SINGLE_STEP);
      waitIdle();
      act(EventNames.EVENT_DBG_SINGLE_STEP);
      waitIdle();
      // Two single steps from the start must move pc by 8.
      check(pc().equals(start.add(BigInteger.valueOf(8))), "two single steps: pc=" + pc());
      act(EventNames.EVENT_DBG_CONTINUE);
      Thread.sleep(1500);
      // After Continue, debug actions are in progress and Stop is enabled.
      check(dbg().areDebugActionsInProgress() && Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_STOP).isEnabled(), "Continue runs");
      act(EventNames.EVENT_DBG_STOP);
      waitIdle();
      check(info().contains("Program stopped @"), "Stop halted at " + pc());
      act(EventNames.EVENT_DBG_RESTART);
      waitIdle();
      check(pc().equals(start), "Restart back to " + pc());
      // a breakpoint set by clicking the disassembly view's row of "delay"
      BigInteger delay = dbg().getSymbols().getAddress("delay");
      JTable t = find(view("disassembly"), JTable.class);
      for (int r = 0; r < t.getRowCount(); r++)
         if (String.format("%08x", delay.longValue()).equals(t.getValueAt(r, 1)))
         {
            Rectangle rc = t.getCellRect(r, 0, true);
            edt(() -> t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, rc.x + 2, rc.y + 2, 1, false)));
         }
      Thread.sleep(500);
      act(EventNames.EVENT_DBG_CONTINUE);
      waitIdle();
      // Continue must stop at delay, with the breakpoint set there and a break message in the info
      // view.
      check(dbg().getBreakpoints().hasBreakpoint(0, delay) && pc().equals(delay) && info().contains("Program break @"), "breakpoint hit at " + pc());
      JTable regs = find(view("registers"), JTable.class);
      // The register table's rows are not in register order, so r5's row is looked up from the
      // model.
      int r5 = ((monitor.ui.view.register.TableModel) regs.getModel()).mapRegIdToRowIndex(5);
      edt(() -> regs.getModel().setValueAt("1234abcd", r5, 1));
      Thread.sleep(300);
      check(dbg().readRegisterValue(5).equals(new BigInteger("1234abcd", 16)), "register edit: r5=" + dbg().readRegisterValue(5).toString(16));
      Object goTo = ((monitor.ui.view.memory.MemoryView) Globals.gArch.getUserInterface().getMemoryDisplay()).getGotoAddressPanel();
      edt(() -> {
         ((JTextField) field(goTo, "txtAddress")).setText("20");
         ((JButton) field(goTo, "btnGo")).doClick();
      });
      Thread.sleep(800);
      JTable mem = find(view("memory"), JTable.class);
      // Row 0 starts at 0x20. Data columns step by 4 bytes from column 1, so column 4 is 0x20 + 12
      // = 0x2c, and that is the word the edit must change.
      check("00000020".equals(mem.getValueAt(0, 0)) && "f800283a".equals(mem.getValueAt(0, 3)), "memory goto 0x20: " + mem.getValueAt(0, 3));
      edt(() -> mem.getModel().setValueAt("cafef00d", 0, 4));
      Thread.sleep(800);
      check(dbg().readMemoryValues(BigInteger.valueOf(0x2c), 1, 4)[0].equals(new BigInteger("cafef00d", 16)), "memory edit wrote 0x2c");
   }

   static void doubleClickBreakpoint() throws Exception
   {
      BigInteger delay = dbg().getSymbols().getAddress("delay");
      JTable t = find(view("disassembly"), JTable.class);
      // A one-element array lets the lambda pass the cell rectangle back to this thread.
      Rectangle[] rc = new Rectangle[1];
      edt(() -> {
         for (int r = 0; r < t.getRowCount(); r++)
            if (String.format("%08x", delay.longValue()).equals(t.getValueAt(r, 1)))
               rc[0] = t.getCellRect(r, 0, true);
         t.scrollRectToVisible(rc[0]);
      });
      Thread.sleep(300);
      // The screen point is the table's screen location plus the cell offset, which puts the
      // pointer 4 pixels into column 0 at the row's middle. The row is scrolled into view first so
      // the point is on screen.
      java.awt.Point p = t.getLocationOnScreen();
      Robot robot = new Robot();
      robot.mouseMove(p.x + rc[0].x + 4, p.y + rc[0].y + rc[0].height / 2);
      // Two real press and release pairs from Robot make the double click, rather than a synthetic
      // event.
      for (int i = 0; i < 2; i++)
      {
         robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
         robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
      }
      Thread.sleep(800);
      check(dbg().getBreakpoints().hasBreakpoint(0, delay), "double click in the breakpoint column set a breakpoint at " + delay.toString(16));
   }

   static void download() throws Exception
   {
      act(EventNames.EVENT_DOWNLOAD_SYSTEM);
      waitFor(() -> window(JDialog.class) != null, "Download System");
      Window d = window(JDialog.class);
      // The Download button is queued, since it leads to an OK box that answer presses.
      SwingUtilities.invokeLater(() -> ((JButton) field(d, "btnDownload")).doClick());
      answer("OK");
      check(info().contains("Programmer was successful"), "Download System ran the programmer");
   }

   static void sessions() throws Exception
   {
      act(EventNames.EVENT_DBG_END_SESSION);
      waitIdle();
      // After Disconnect there is no session, and Reconnect is enabled.
      check(!dbg().isInSession() && Globals.gUIManager.getEventAction(EventNames.EVENT_DBG_RESTART_SESSION).isEnabled(), "Disconnect ended the session");
      act(EventNames.EVENT_DBG_RESTART_SESSION);
      Thread.sleep(1000);
      waitIdle();
      check(dbg().isInSession(), "Reconnect started a session again");
   }

   static void terminal() throws Exception
   {
      JTextArea ta = find(view("terminal"), JTextArea.class);
      // Waits for the terminal program's connected line before typing.
      waitFor(() -> ta.getText().contains("nios-monitor-terminal: connected"), "the terminal program");
      edt(() -> {
         // Each character is sent as a KEY_TYPED event on the event thread. The check needs the
         // text area to end with what was typed, shown back by the terminal program.
         for (char c : "hi\n".toCharArray())
            ta.dispatchEvent(new KeyEvent(ta, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
      });
      Thread.sleep(800);
      check(ta.getText().endsWith("hi\n"), "terminal shows: " + ta.getText().trim());
   }
}
