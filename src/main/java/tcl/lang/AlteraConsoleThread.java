package tcl.lang;

import com.torrazo.tcl.interpreter.ITclInterpreter;
import com.torrazo.tcl.interpreter.SimpleTCLInterpreter;
import com.torrazo.utilities.AltString;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jline.ArgumentCompletor;
import jline.ConsoleReader;
import jline.SimpleCompletor;

/*Ex
 * Prompt thread for interactive tcl console
 * Supports multiline input, so a command (e.g. a Tcl list) does not
 * have to be typed all on one line
 */
public class AlteraConsoleThread extends Thread {
   final ITclInterpreter interp;
   SimpleTCLInterpreter simpleInterpreter;

   StringBuffer sbuf;

   private Channel out, err, in;

   private ConsoleReader reader;

   private SimpleCompletor completor;

   private static final boolean debug = false;

   private static boolean sysInAvailableWorks = false;

   private boolean done = false;

   static {
      // Probe once per class load whether available() works on System.in; if it throws, getLine
      // reads with blocking reads until a newline instead of polling.
      try {
         System.in.available();
         sysInAvailableWorks = true;
      }
      catch (Exception ex) {
         // System.in.available() is not supported here
      }
      // Forced off on Windows whatever the probe returned, so getLine never polls there.
      if (Util.isWindows()) {
         // System.in.available() is not used on Windows
         sysInAvailableWorks = false;
      }
   }

   public interface ITclScriptMonitor {
      void startScript();
      void endScript();
   }

   final ITclScriptMonitor monitor;

   /*Ex
    * Constructor
    * Create new Console thread
    * @param interpreter  The text based tcl interpreter
    * @param useConsole  Set to true to read input with a jline console reader
    *                    (history and command completion)
    */
   public AlteraConsoleThread( ITclInterpreter interpreter, boolean useConsole ) {
      this( interpreter, useConsole, null );
   }

   public AlteraConsoleThread( ITclInterpreter interpreter, boolean useConsole, ITclScriptMonitor scriptMonitor ) {
      interp = interpreter;
      monitor = scriptMonitor;

      setName( "ConsoleThread" );
      sbuf = new StringBuffer( 100 );

      // output goes through the interpreter's Tcl channels

      out = TclIO.getChannel( interp.getJaclInterpreter(), "stdout" );
      err = TclIO.getChannel( interp.getJaclInterpreter(), "stderr" );
      in = TclIO.getChannel( interp.getJaclInterpreter(), "stdin" );

      if (useConsole) {
         try {
            reader = new ConsoleReader();
            // Add command completor to reader
            List<String> registeredCommands = interpreter.getRegisteredCommands();

            completor = new SimpleCompletor(registeredCommands.toArray(new String[0]));

            reader.addCompletor(new ArgumentCompletor(completor));
            reader.setUseHistory(true);
         }
         catch (IOException e) {
            // fall back to reading from the stdin channel
         }
      }
   }

   /*Ex
    * Routine to run a thread
    * This routine prints out the "%", receives the command from the keyboard
    * and evaluates the command using the text based tcl interpeter
    */
   public synchronized void run() {
      /*Ex
       * This private class define an event processor object to process a
       * TclEvent (in this case all we're doing is displaying the prompt.)
       */
      interp.getJaclInterpreter().getNotifier().queueEvent(new TclEvent() {
         // The first prompt is printed by a queued event, so it goes through the same notifier
         // queue as every evaluation and stays in order with their output.
         public int processEvent(int flags) {
            interp.evalScript( "puts -nonewline {% }" );
            return 1;
         }
      }, TCL.QUEUE_TAIL);
      while (true) {
         // Read this in from the command line screen
         if ( reader != null ) {
            jLineGetLine();
         }
         else {
            getLine();
         }
         // at end of input, exit with the last result as the exit code
         int returnVal = AltString.stringToInt( interp.getResult().toString() );
         if (done) System.exit(returnVal);
         /*
          * Event that evaluates the command typed by the user once it is
          * complete, or shows the continuation prompt otherwise.
          */
         final String command = sbuf.toString();
         TclEvent event = new TclEvent() {
            public int processEvent(int flags) {

               // An incomplete command leaves sbuf as is, so the next line read is appended to it
               // and the whole text is tested again.
               if (Interp.commandComplete(command)) {

                  boolean eval_exception = true;

                  if ( monitor != null ) {
                     monitor.startScript();
                  }

                  interp.evalScript( command );

                  if ( monitor != null ) {
                     monitor.endScript();
                  }

                  // Success is checked after endScript, so the monitor is notified whether or not
                  // the script failed.
                  eval_exception = !interp.isSuccess();

                  if (!eval_exception) {
                     String evalResult = interp.getResult().toString();
                     // Empty results print nothing, not a blank line.
                     if ( evalResult.length() > 0 ) {
                        putLine( out, evalResult );
                     }
                  }
                  else {
                     putLine(err, interp.getErrorString());
                  }
                  // Cleared only after a complete command has run; sbuf is shared with the console
                  // thread, which waits in sync() while this runs.
                  sbuf.setLength( 0 );
                  TclObject prompt;
                  try {
                     // A global tcl_prompt1 is evaluated as a script to draw the prompt; if it is
                     // unset or its script fails, "% " is printed instead.
                     prompt = interp.getJaclInterpreter().getVar
                           ("tcl_prompt1", TCL.GLOBAL_ONLY);
                  }
                  catch (TclException ex2) {
                     prompt = null;
                  }
                  if (prompt != null) {
                     try {
                        interp.getJaclInterpreter().eval(prompt.toString(),
                                                         TCL.EVAL_GLOBAL);
                     }
                     catch (TclException e) {
                        put(out, "% ");
                     }
                  }
                  else {
                     put(out, "% ");
                  }
               } else {
                  TclObject prompt;
                  try {
                     // The continuation prompt comes from tcl_prompt2; without it, nothing is
                     // written, but the channel is still flushed.
                     prompt = interp.getJaclInterpreter().getVar
                           ("tcl_prompt2", TCL.GLOBAL_ONLY);
                  }
                  catch (TclException ex2) {
                     prompt = null;
                  }
                  if (prompt != null) {
                     try {
                        interp.getJaclInterpreter().eval(prompt.toString(),
                                                         TCL.EVAL_GLOBAL);
                     }
                     catch (TclException e) {
                        put(out, "");
                     }
                  }
                  else {
                     put(out, "");
                  }
               }
               return 1;
            }
         };
         interp.getJaclInterpreter().getNotifier().queueEvent(event, TCL.QUEUE_TAIL);
         /*
          * The sync() method makes the console thread wait until the
          * script completes before next displaying the prompt, which keeps
          * output to the out/err channels in sequence.
          */
         event.sync();
      }
   }



   private void jLineGetLine() {
      try {
         // readLine returns null at end of input, which makes run() exit with the last result as
         // the exit code.
         String line = reader.readLine();
         // keep the line break so multiline commands stay separated
         if (line != null) sbuf.append( line ).append( '\n' );
         else done = true;
      }
      catch (IOException e) {
         // A read error is treated like end of input, so run() exits.
         e.printStackTrace();
         done = true;
      }
   }

   /*Ex
    * Private routine to receive a command from the keyboard
    */
   private void getLine() {
      int c, n;
      char c1='?', c2='?';
      n = -1;
      InputStream input = null;
      try {
         input = in.getInputStream();
      } catch (IOException e1) {
         e1.printStackTrace();
      }
      // Poll every 100 ms until input is waiting; n then caps how many characters the loop below
      // reads, so it can return before a newline and the rest is appended on the next call.
      if ( sysInAvailableWorks ) {
         try {
            n = 0;
            while (n == 0) {
               n = input.available();
               Thread.sleep( 100 );
            }
         }
         catch ( InterruptedException ex ) {
            // Interruption or a read error while polling ends the process with status 0.
            System.exit(0);
         }
         catch ( EOFException ex ) {
            System.exit(0);
         }
         catch ( IOException ex ) {
            ex.printStackTrace();
            System.exit(0);
         }
      }

      // When polling is off, n starts at -1 and only goes further negative, so only a newline or
      // end of input ends the loop.
      while (n != 0) { // not all stream input will support available() so if it
         // is not supported or we're not done reading the line, we loop until
         // we've read in a carriage return
         try {
            c = input.read();
            // At end of input a partly read line is still returned; with nothing buffered the
            // process exits with status 0.
            if (c == -1) {
               if (sbuf.length() != 0)
                  break;
               System.exit(0);
            }
            c1 = (char) c;
            n--;
            // "\r\n" becomes a single '\n'; a lone '\r' is kept and the character after it is
            // processed as the current one.
            if (c1 == '\r') {
               c = input.read();
               if (c == -1) {
                  if (sbuf.length() != 0)
                     break;
                  System.exit(0);
               }
               c2 = (char) c;
               if (c2 == '\n') {
                  c1 = c2;
               } else {
                  sbuf.append(c1);
                  c1 = c2;
               }
            }
         }
         catch (IOException ex2) {
            ex2.printStackTrace();
            System.exit(0);
         }
         sbuf.append(c1);
         // The newline stays in sbuf, which keeps lines of a multiline command apart.
         if (c1 == '\n') break;
      }
   }

   /*Ex
    * Routine to put a message with a new line character to the
    * out or err channels
    * @param channel
    * @param s
    */
   private void putLine( Channel channel, String s ) {
      // Write errors are only reported on System.err, never passed to the caller.
      try {
         channel.write( interp.getJaclInterpreter(), s );
         channel.write( interp.getJaclInterpreter(), "\n" );
         channel.flush( interp.getJaclInterpreter() );
      }
      catch (IOException ex) {
         System.err.println( "IOException in Shell.putLine()" );
         ex.printStackTrace( System.err );
      }
      catch (TclException ex) {
         System.err.println( "TclException in Shell.putLine()" );
         ex.printStackTrace( System.err );
      }
   }

   /*Ex
    * Routine to put a message without a new line character to the
    * out or err channels
    * @param channel
    * @param s
    */
   private void put(Channel channel, String s) {
      try {
         channel.write(interp.getJaclInterpreter(), s);
         channel.flush( interp.getJaclInterpreter() );
      }
      catch (IOException ex) {
         System.err.println("IOException in Shell.put()");
         ex.printStackTrace(System.err);
      }
      catch (TclException ex) {
         System.err.println("TclException in Shell.put()");
         ex.printStackTrace(System.err);
      }
   }
}
