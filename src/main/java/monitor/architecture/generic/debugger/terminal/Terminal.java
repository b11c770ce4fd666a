package monitor.architecture.generic.debugger.terminal;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

import monitor.architecture.generic.debugger.Debugger;

/**
 * The program's character terminal. A back end supplies the streams; the text it sends is kept
 * until a display is set and passed on as it arrives.
 */
public abstract class Terminal {

	/** Receives the text sent by the terminal back end. */
	public interface Display {
		public void onTerminalText(String text);
	}

	protected final Debugger debugger;
	private Display display;
	private final StringBuilder pending = new StringBuilder();
	private Thread reader;

	public Terminal(Debugger debugger) {
		this.debugger = debugger;
	}

	/** Starts the back end and a thread that reads what it sends. */
	public boolean launch() {
		if (!launchBackend())
			return false;
		final BufferedInputStream in = getInputStream();
		reader = new Thread("terminal") {
			@Override
			public void run() {
				byte[] buf = new byte[1024];
				try {
					int n;
					while ((n = in.read(buf)) > 0)
						deliver(new String(buf, 0, n, "ISO-8859-1"));
				} catch (IOException e) {
					// the back end has gone
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		return true;
	}

	public void stop() {
		if (reader != null)
			stopBackend();
		reader = null;
	}

	/** Sends typed text to the back end. */
	public void sendText(String text) {
		OutputStream out = getOutputStream();
		if (out == null)
			return;
		try {
			out.write(text.getBytes("ISO-8859-1"));
			out.flush();
		} catch (IOException e) {
			// the back end has gone
		}
	}

	public synchronized void setDisplay(Display display) {
		this.display = display;
		if (display != null && pending.length() > 0) {
			display.onTerminalText(pending.toString());
			pending.setLength(0);
		}
	}

	private synchronized void deliver(String text) {
		if (display != null)
			display.onTerminalText(text);
		else
			pending.append(text);
	}

	protected abstract boolean launchBackend();

	protected abstract BufferedInputStream getInputStream();

	protected abstract OutputStream getOutputStream();

	protected abstract void stopBackend();
}
