package tcl.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A channel based on an InputStream or OutputStream
 * The channel has type or kind "tty"
 */
public class ChannelStream extends Channel {
   
   private InputStream in;
   private PrintStream out;
   
   public static final String STDOUT = "stdout";
   public static final String STDERR = "stderr";
   public static final String STDIN = "stdin";

   /**
    * Constructor for an output channel.
    * This channel is immediately opened for writing.
    * @param out
    */
   public ChannelStream( OutputStream out ) {
      // Wrapped in a PrintStream; getOutputStream returns this wrapper, not the stream passed in.
      this.out = new PrintStream( out );
      open();
   }

   /**
    * Constructor for an input channel.
    * This channel is immediately opened for reading.
    * @param in
    */
   public ChannelStream( InputStream in ) {
      this.in = in;
      open();
   }

   private void open() {
      setBuffering( 1 ); // line buffering by default
      if (in == null && out != null) {
         mode = 2; // write only
      }
      else if (in != null && out == null) {
         mode = 1; // read only
      }
      else if (in != null && out != null) {
         mode = 4; // read and write
      }
      else {
         throw new RuntimeException("no input nor output streams defined for the channel");
      }
   }

   void write( Interp interp, TclObject outData ) throws IOException, TclException {
      // Fails with a TclException before anything is printed if the channel was not opened for
      // writing.
      checkWrite( interp );

      String s = outData.toString();
      out.print( s );
      // flush at once when unbuffered, or at end of line when line buffered
      if (buffering == 2 ||
         (buffering == 1 && s.endsWith( "\n" ) ) )
      {
         out.flush();
      }
   }

   void close() throws IOException {
      super.close();
      if (out != null) {
         out.flush();
      }
   }

   String getChanType() {
      return "tty";
   }

   protected InputStream getInputStream() {
      return in;
   }

   protected OutputStream getOutputStream() {
      return out;
   }


   /**
    * The old channel is unregistered before the replacement takes its name, and returned so a
    * caller can put it back with another replaceChannel.
    */
   public static Object replaceChannel(Interp interp, Channel replacement, String name) {
      Channel oldChannel = TclIO.getChannel( interp, name );
      TclIO.unregisterChannel( interp, oldChannel );
      replacement.setChanName( name );
      TclIO.registerChannel( interp, replacement );
      return oldChannel;
   }


   /**
    * Same as replaceChannel, but takes the replacement channel as an Object.
    * @param interp
    * @param replacementO
    * @param name
    * @return the replaced channel
    */
   public static Object replaceChannel2(Interp interp, Object replacementO, String name) {
      // Throws ClassCastException before any channel is touched if the object is not a Channel.
      Channel replacement = (Channel) replacementO;
      Channel oldChannel = TclIO.getChannel( interp, name );
      TclIO.unregisterChannel( interp, oldChannel );
      replacement.setChanName( name );
      TclIO.registerChannel( interp, replacement );
      return oldChannel;
   }

}
