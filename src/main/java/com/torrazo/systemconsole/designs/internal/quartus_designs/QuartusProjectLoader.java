/*
 * Desktop tool with a File menu action that picks a SOF or QPF file and queues a MUTATOR task to
 * build a design from it under the virtual filesystem's designs location. The static loadProject
 * overloads do the same from a file or a file finder without the GUI. They return false on any
 * exception and log its message only when verbose is set. The chooser starts in the project
 * directory from the launch arguments, when one is given, and afterwards in the last approved
 * directory.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.IFileFinder;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.designs.core.IDesignFactory;
import com.torrazo.systemconsole.designs.internal.hybrid.DeviceLinker;
import com.torrazo.systemconsole.gui.desktop.AbstractSystemConsoleTool;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.utilities.SystemConsoleArguments;
import com.torrazo.ui.components.ActionWithShortcuts;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.filechooser.FileNameExtensionFilter;

public class QuartusProjectLoader extends AbstractSystemConsoleTool {
  /**
   * Updated to the chooser's directory after each approved selection.
   */
  protected File currentDirectory;

  /**
   * Default constructor. Starts with the current directory.
   */
  public QuartusProjectLoader() {
    super("Project Loader");
    currentDirectory = new File(".");
    // If a project directory is in the launch args, start in that directory.
    ISystemConsole model = getModel();
    if (model != null) {
      ISystemFilesystem virtualFilesystem = model.getVirtualFilesystem();
      if (virtualFilesystem != null) {
        ISystemNode root = virtualFilesystem.getRoot();
        if (root != null) {
          // The launch arguments are read from a String[] interface on the filesystem root.
          String[] rootStrings = root.getInterface(String[].class);
          if (rootStrings != null) {
            SystemConsoleArguments arguments = new SystemConsoleArguments(rootStrings);
            String projectDir = arguments.getProjectDir();
            if (projectDir != null && !projectDir.isEmpty())
              currentDirectory = new File(projectDir);
          }
        }
      }
    }
  }

  @Override
  public List<JMenu> getMenus() {
    JMenu menu = new JMenu("File");
    menu.add(new ActionWithShortcuts("Load Design...", "L", "control O") {
      public void actionPerformed(java.awt.event.ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(currentDirectory);
        chooser.setFileFilter(new FileNameExtensionFilter("Quartus II SOF and Project Files (*.sof *.qpf)", "SOF", "QPF"));
        chooser.setDialogTitle("Load Design");
        chooser.setVisible(true);
        int status = chooser.showOpenDialog(null);
        if (status == JFileChooser.APPROVE_OPTION) {
          currentDirectory = chooser.getCurrentDirectory();
          final File selectedFile = chooser.getSelectedFile();
          // Loading is queued as a MUTATOR-priority task instead of running inside the menu
          // handler.
          getModel().addTask(new SystemTask(TaskPriority.MUTATOR) {
            @Override
            public void run() {
              loadProject(selectedFile);
            }
          });
        }
      }
    });
    return Collections.singletonList(menu);
  }

  void loadProject(File qpf) {
    loadProject(getModel(), qpf, true);
  }

  /**
   * Returns true only when the factory's create finishes without throwing; a missing factory also
   * ends in false.
   */
  public static boolean loadProject(ISystemConsole sys, File qpf, boolean verbose) {
    try {
      ISystemFilesystem fs = sys.getVirtualFilesystem();
      IDesignFactory designFactory = getDesignFactory(fs);
      ISystemNode designsNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.designs);
      designFactory.create(qpf, designsNode);
      return true;
    } catch (Exception e) {
      if (verbose)
        SystemConsole.logInfo(e.getMessage());
      return false;
    }
  }

  /**
   * Same as the file overload, but it passes a file finder and an empty list to the factory.
   */
  public static boolean loadProject(ISystemConsole sys, IFileFinder finder, boolean verbose) {
    try {
      ISystemFilesystem fs = sys.getVirtualFilesystem();
      IDesignFactory designFactory = getDesignFactory(fs);
      ISystemNode designsNode = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.designs);
      designFactory.create(finder, designsNode, Collections.emptyList());
      return true;
    } catch (Exception e) {
      if (verbose)
        SystemConsole.logInfo(e.getMessage());
      return false;
    }
  }

  /**
   * If several nodes offer a factory, the last one found in iteration order is used; none found
   * throws IllegalStateException.
   */
  private static IDesignFactory getDesignFactory(ISystemFilesystem fs) {
    IDesignFactory designFactory = null;
    for (ISystemNode n : fs.findDescendantsByType(null, IDesignFactory.class))
      designFactory = n.getInterface(IDesignFactory.class);
    if (designFactory == null)
      throw new IllegalStateException("couldn't find the design factory");
    return designFactory;
  }

  /**
   * The hopeful-link setting is applied through a MUTATOR task added by addTaskIfNecessary.
   */
  public static void setHopefulProjectLinking(final ISystemConsole sys, final boolean hopeful) {
    SystemExecutor.addTaskIfNecessary(sys, new SystemTask(TaskPriority.MUTATOR) {
      public void run() {
        DeviceLinker.setHopefulLink(sys, hopeful);
      }
    });
  }
}
