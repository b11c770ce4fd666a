package com.torrazo.systemconsole.plugin.pli;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IByteStreamChannelFactory;
import com.torrazo.systemconsole.internal.utilities.BaseByteStreamChannelFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Byte stream over a TCP connection to localhost. The port comes from the node's ISocketInfo, or
 * is 50000 if the node has none.
 */
public class PliService extends BaseByteStreamChannelFactory implements IByteStreamChannelFactory {

	private int serverPort = 50000;
	private Socket client;
	
	/**
	 * Output stream is created on demand by getOutput.
	 */
	private OutputStream outputStream;
	
	/**
	 * Input stream is created on demand by getInput.
	 */
	private InputStream inputStream;
	private static final String LOCALHOST = "localhost";
	
	/**
	 * Constructor for the pli byte stream service.
	 * @param node
	 */
	public PliService(ISystemNode node) {
	  ISocketInfo socketInfo = node.getInterface( ISocketInfo.class );
	  if( socketInfo != null )
	    this.serverPort = socketInfo.getPort();
	}

    protected void openDriver() throws Exception {
	  // Each open sends the zero-timeout message right after connecting, before any caller data.
	  client = new Socket(LOCALHOST, serverPort); // connect the socket
	  outputStream = null;
	  inputStream = null;
	  setZeroTimeout();
	}

    protected void closeDriver() {
	  try {
		client.close();
	    } catch (IOException e) {
		  // Close failures are printed, not thrown.
		  e.printStackTrace();
	    }
	}

    public OutputStream getOutput() throws Exception {
		// Wrapped once per open and then reused. The client is set only by openDriver, so openDriver must
		// run first.
		if (outputStream == null)
			outputStream = new PliOutputStream( client.getOutputStream() );
		return outputStream;
	}

	public InputStream getInput() throws Exception {
		if (inputStream == null)
			inputStream = new PliInputStream( client.getInputStream() );

		return inputStream;
	}

    private void setZeroTimeout() throws Exception {
    // Ten bytes: Pli.addHeader fills the header, then bytes 8 and 9 are set to zero. This goes to
    // the raw socket stream, bypassing PliOutputStream.
    byte[] timeout = new byte[10];
    
    Pli.addHeader( timeout, timeout.length, Pli.SET_TIMEOUT );

  	timeout[8] = 0;
  	timeout[9] = 0;
  	client.getOutputStream().write(timeout);
    }
}
