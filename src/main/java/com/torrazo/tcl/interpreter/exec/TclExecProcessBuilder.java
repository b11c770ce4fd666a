package com.torrazo.tcl.interpreter.exec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Runs the program of a Tcl "exec" as a separate process and keeps what it wrote. As with exec,
 * one trailing newline is dropped from standard output, and a non-zero exit status is a Tcl error.
 */
public class TclExecProcessBuilder {
	private String stdoutOutput = "";
	private String stderrOutput = "";
	private String tclErrorInfo = "";

	/** Returns the Tcl code: 0 on success, 1 on error. */
	public int evalTclExec(String workingDirectory, List<String> args) {
		try {
			Process p = new ProcessBuilder(args).directory(new File(workingDirectory)).start();
			p.getOutputStream().close();
			final ByteArrayOutputStream err = new ByteArrayOutputStream();
			final InputStream errIn = p.getErrorStream();
			Thread errReader = new Thread(new Runnable() {
				public void run() {
					try {
						errIn.transferTo(err);
					} catch (IOException ignored) {
					}
				}
			});
			errReader.start();
			stdoutOutput = new String(p.getInputStream().readAllBytes());
			if (stdoutOutput.endsWith("\n")) {
				stdoutOutput = stdoutOutput.substring(0, stdoutOutput.length() - 1);
			}
			int status = p.waitFor();
			errReader.join();
			stderrOutput = err.toString();
			if (status != 0) {
				tclErrorInfo = "child process exited abnormally";
				return 1;
			}
			return 0;
		} catch (IOException e) {
			tclErrorInfo = "couldn't execute \"" + (args.isEmpty() ? "" : args.get(0)) + "\": " + e.getMessage();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			tclErrorInfo = "interrupted";
		}
		return 1;
	}

	public String getStdoutOutput() {
		return stdoutOutput;
	}

	public String getStderrOutput() {
		return stderrOutput;
	}

	public String getTclErrorInfo() {
		return tclErrorInfo;
	}
}
