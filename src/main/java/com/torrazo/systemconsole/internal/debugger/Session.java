/*
 * Parses command-line arguments into an optional device programming file (the SOF) and a list of
 * per-program target configurations, then starts a debugging session from them. The start method
 * stores the debugger and system console, programs the device, then imports JDI data for each
 * configuration and starts it. The console handle and programmed device node are fields shared by
 * the lookup helpers, so getJDIDevice and findDeviceForSof need start to have run first. addTarget
 * needs the debugger, set either by start or by setDebugger.
 */
package com.torrazo.systemconsole.internal.debugger;

import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDeviceProgram;
import com.torrazo.systemconsole.core.services.IProcessor;
import com.torrazo.systemconsole.debugger.IDebugger;
import com.torrazo.systemconsole.debugger.ITarget;
import com.torrazo.systemconsole.elf.ELFProvider;
import com.torrazo.systemconsole.elf.IELF;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Session
{
   /**
    * Recognised argument prefixes; the text after a prefix is taken as a file path, so
    * "--elf=app.elf" yields the file app.elf.
    */
   static final String SOF_PREFIX="--sof=",ELF_PREFIX="--elf=";

   public void initializeFromArguments(String [] args)
   {
      // Arguments matching neither prefix are ignored; a repeated --sof keeps the last value,
      // while each --elf adds a further configuration in argument order.
      for (String arg : args)
      {
         if (arg.startsWith(SOF_PREFIX))
         {
            String sofname=arg.substring(SOF_PREFIX.length());
            setSof(new File(sofname));
         }
         else if (arg.startsWith(ELF_PREFIX))
         {
            String fname=arg.substring(ELF_PREFIX.length());

            addProgram(new File(fname));
         }
      }
   }

   /**
    * The target's processor interface is compared by identity with each configuration's processor,
    * and a configuration whose node offers no processor never matches.
    */
   public boolean isTargetAssociatedWith(ITarget t)
   {
      IProcessor tcpu=t.getNode().getInterface(IProcessor.class);

      for (TargetConfiguration tconfig : targetConfigurations)
      {
         IProcessor cpu=tconfig.getProcessorNode().getInterface(IProcessor.class);
         if (cpu!=null && cpu==tcpu)
            return true;
      }
      return false;
   }

   public java.util.List<ITarget> getTargets()
   {
      // Configurations that have not yet produced a target are skipped, so the result can be
      // shorter than the configuration list.
      List<ITarget> targets=new ArrayList(targetConfigurations.size());

      for (TargetConfiguration tconfig : targetConfigurations)
      {
         ITarget t=tconfig.getTarget();
         if (t!=null)
            targets.add(t);
      }

      return targets;
   }

   public void start(IDebugger dbg) throws Exception
   {
      debugger=dbg;
      // The console is stored before loadSof because device lookup goes through its virtual
      // filesystem.
      sysc=dbg.getNode().getInterface(ISystemConsole.class);

      // The device is programmed before any configuration starts, so getJDIDevice can prefer the
      // node just programmed.
      loadSof();

      for (TargetConfiguration tconf : targetConfigurations)
      {
         // JDI data for each program is imported just before its configuration is started with the
         // debugger.
         checkJDI(tconf);
         tconf.start(dbg);
      }
   }

   /**
    * The import happens only when the program file exists, opens as an ELF, names a JDI file and a
    * JTAG device is found; otherwise the import is silently skipped.
    */
   protected void checkJDI(TargetConfiguration tconf) throws Exception
   {
      File f=tconf.getProgram();

      if (f.exists())
      {
         IELF elf=ELFProvider.open(f);

         if (elf!=null)
         {
            File jdi=elf.getJdiFile();

            if (jdi!=null)
            {
               IJtagDevice jtagDevice=getJDIDevice();
               if (jtagDevice!=null)
                  jtagDevice.importJdiFile(jdi);
            }
         }
      }
   }

   /**
    * Returns the JTAG interface of the device programmed by loadSof when there is one; otherwise
    * it uses the first node under the connections location offering IJtagDevice, or null if none
    * exists.
    */
   protected IJtagDevice getJDIDevice()
   {
      if (deviceNode!=null)
         return deviceNode.getInterface(IJtagDevice.class);
      else
      {
         ISystemFilesystem fs=sysc.getVirtualFilesystem();
         java.util.Collection<ISystemNode> devices=
            fs.findDescendantsByType(fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections),IJtagDevice.class);

         if (devices.isEmpty())
            return null;
         else
            return devices.iterator().next().getInterface(IJtagDevice.class);
      }
   }

   public void setSof(File sof)
   {
      this.sof=sof;
   }

   public File getSof()
   {
      return sof;
   }

   public java.util.List<TargetConfiguration> getTargetConfigurations()
   {
      return targetConfigurations;
   }

   /**
    * Creation goes through the overridable factory, so a subclass can supply its own configuration
    * type.
    */
   public TargetConfiguration addProgram(File elf)
   {
      TargetConfiguration tconfig=createTargetConfiguration(elf);

      targetConfigurations.add(tconfig);
      return tconfig;
   }

   public void stop()
   {
   }

   /**
    * Does nothing when no SOF is set; otherwise the file must exist and a programmable device must
    * be found, or an exception stops start before any target is started.
    */
   protected void loadSof() throws Exception
   {
      if (sof!=null)
      {
         File sofFile=locateSofFile();

         deviceNode=findDeviceForSof(sofFile);
         if (deviceNode==null)
            throw new Exception("Unable to locate a device to program");

         IDeviceProgram pgmr=deviceNode.getInterface(IDeviceProgram.class);

         pgmr.programDevice(sofFile);
      }
   }

   protected File locateSofFile() throws Exception
   {
      File f=getSof();

      if (!f.exists())
            throw new Exception("File doesn't exist: "+f);

      return f;
   }

   /**
    * The file argument plays no part in the choice: the first node under the connections location
    * that offers IDeviceProgram is returned.
    */
   protected ISystemNode findDeviceForSof(File sofFile)
   {
      ISystemFilesystem fs=sysc.getVirtualFilesystem();
      java.util.Collection<ISystemNode> devices=
         fs.findDescendantsByType(fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections),
                                  IDeviceProgram.class);

      if (devices.isEmpty())
         return null;
      return devices.iterator().next();
   }

   /**
    * Opens the processor if needed, registers it with the debugger and loads symbols from exePath;
    * the configuration is recorded only if every step succeeds.
    */
   public TargetConfiguration addTarget(ISystemNode processorNode,File exePath) throws Exception
   {
      IProcessor processor=processorNode.getInterface(IProcessor.class);
      if (!processor.isOpen())
         processor.open();

      ITarget target=debugger.addTarget(processorNode.getInterface(IProcessor.class));

      target.loadSymbolInformation(exePath);

      TargetConfiguration tconfig=new TargetConfiguration(processorNode,target);
      targetConfigurations.add(tconfig);
      return tconfig;
   }

   public void setDebugger(IDebugger dbg)
   {
      this.debugger=dbg;
   }

   protected TargetConfiguration createTargetConfiguration(File filename)
   {
      return new TargetConfiguration(filename);
   }

   /**
    * Kept in insertion order; getTargetConfigurations hands out this live list rather than a copy.
    */
   private List<TargetConfiguration> targetConfigurations=new LinkedList();
   protected IDebugger debugger;
   protected ISystemConsole sysc;
   protected ISystemNode deviceNode;
   private File sof;
}
