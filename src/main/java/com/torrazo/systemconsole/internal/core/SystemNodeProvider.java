/*
 * Sets up the console's startup node tree when the provider is handed the filesystem root. It puts
 * a desktop editor on the filesystem's desktop location and adds two tool nodes under it: a
 * message viewer and a system explorer. It then installs the startup services and the debug marker
 * commands. The filesystem interface read from the root is the single handle used for the desktop
 * lookup, the service install and both command installs.
 */
package com.torrazo.systemconsole.internal.core;

import com.torrazo.systemconsole.core.ICablePart;
import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IService;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemNodeProvider;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugChannelFactory;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IJTAGDebug;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.core.services.ILoopbackChannelFactory;
import com.torrazo.systemconsole.core.services.IMasterChannelFactory;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IPacketChannelFactory;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.core.services.IProcessorChannelFactory;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.core.services.ISlaveChannelFactory;
import com.torrazo.systemconsole.gui.desktop.Desktop;
import com.torrazo.systemconsole.gui.desktop.LoggerViewer;
import com.torrazo.systemconsole.gui.desktop.SystemExplorer;
import com.torrazo.systemconsole.internal.core.services.DebugMarkerDecorator;
import com.torrazo.systemconsole.internal.utilities.AnnotationParser;
import com.torrazo.systemconsole.internal.utilities.CommandManager;
import com.torrazo.systemconsole.internal.utilities.ServiceManager;
import com.torrazo.ui.app.IDesktopEditor;
import com.torrazo.ui.app.IDesktopEditorTool;

import java.util.logging.Logger;

public class SystemNodeProvider implements ISystemNodeProvider
{
  @Override
  public void addInitialNodes(ISystemNode filesystemRoot)
  {
    // The root must expose ISystemFilesystem, since every later step in this method goes through
    // fs.
    ISystemFilesystem fs = filesystemRoot.getInterface(ISystemFilesystem.class);
    ISystemNode desktop = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.desktop);
    // The Desktop editor is given the same node it is attached to.
    desktop.putInterface(IDesktopEditor.class, new Desktop(desktop));
    SystemNode messages = new SystemNode("Messages");
    // The viewer is fed the Logger found on the root node, not one on the new Messages node.
    messages.putInterface(IDesktopEditorTool.class, new LoggerViewer(filesystemRoot.getInterface(Logger.class)));
    desktop.addChild(messages);
    SystemNode explorer = new SystemNode("System Explorer");
    // The explorer is handed the root so it can browse from the top of the tree rather than from
    // the desktop.
    explorer.putInterface(IDesktopEditorTool.class, new SystemExplorer(filesystemRoot));
    desktop.addChild(explorer);
    
    // Services are installed first; the commands below are
    // installed against one of these services.
    ServiceManager.installServicesAtStartup(fs, IDebugMarker.class,IJtagChannelFactory.class,IPacketChannelFactory.class,IJTAGDebug.class,IDebugChannelFactory.class,IByteStreamChannelFactory.class,ICablePart.class,IDevice.class,ISystemPlugin.class,ILoopbackChannelFactory.class,IMemoryService.class,IMasterChannelFactory.class,ISlaveChannelFactory.class,IProcessorService.class,IProcessorChannelFactory.class,IProcessor.class);

    // Commands for the debug marker service are installed explicitly.
    
    try
    {
      // The parsed service is the object both introspection passes bind their commands to; if
      // parsing throws, neither pass runs.
      IService markerService = AnnotationParser.parseService(IDebugMarker.class);
      
      // Install the commands annotated in the IDebugMarker interface.
      CommandManager.introspectAndInstallCommands(fs,IDebugMarker.class, markerService);
      // Install the commands annotated in the decorator class, matched
      // against the methods of markerService.
      CommandManager.introspectAndInstallCommands(fs,DebugMarkerDecorator.class, markerService);
    }
    catch (Exception e)
    {
      // Failures are logged and not rethrown, so startup keeps the desktop nodes and services
      // already installed. If only the decorator pass fails, the commands from the interface pass
      // stay installed.
      SystemConsole.logSevere("Could not install commands for class " + IDebugMarker.class.getSimpleName(),e);
    }
  }

}
