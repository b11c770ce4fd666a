package com.torrazo.tcl.ui;

import com.torrazo.systemconsole.internal.plugin.gui.JConsole;
import com.torrazo.systemconsole.internal.plugin.gui.console.ConsoleDocument;
import com.torrazo.systemconsole.internal.plugin.gui.console.RegexpContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

/**
 * A Swing Tcl console: the typed commands run on the script engine, whose stdout and stderr are
 * shown in the console. Names of registered commands are highlighted in the input.
 */
public class GraphicalConsole extends JConsole {
	private static final String COMMAND_STYLE = "command";

	private final ITclScriptEngine engine;

	/** Opens a window holding a console on the engine; warnings of the logger appear in it. */
	public static void createFrame(final ITclScriptEngine engine, final Logger logger) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					GraphicalConsole console = new GraphicalConsole(engine);
					if (logger != null) {
						console.addLoggerToConsole(logger);
					}
					JFrame frame = new JFrame("Tcl Console");
					frame.getContentPane().add(console, BorderLayout.CENTER);
					frame.setSize(700, 500);
					frame.setVisible(true);
				} catch (Exception e) {
					if (logger != null) {
						logger.log(Level.WARNING, "Unable to create the Tcl console", e);
					}
				}
			}
		});
	}

	public GraphicalConsole(ITclScriptEngine engine) throws Exception {
		this.engine = engine;
		engine.getInterpreter().setStdout(getOutputStream());
		engine.getInterpreter().setStderr(getErrorStream());
		getDocument().setPrompt("% ");
		setAsnycCommandHandler(new TclCommandHandler(engine, getOutputStream()));
		updateSyntaxHighlighting();
	}

	/** Highlights the commands the interpreter has now. */
	public void updateSyntaxHighlighting() {
		List<String> commands = engine.getInterpreter().getRegisteredCommands();
		StringBuilder names = new StringBuilder();
		for (String c : commands) {
			names.append(names.length() == 0 ? "" : "|").append(Pattern.quote(c));
		}
		if (names.length() == 0) {
			return;
		}
		RegexpContext context = getStyleSettings();
		Style input = context.getStyle(ConsoleDocument.STDIN_STYLE);
		if (context.getStyle(COMMAND_STYLE) == null) {
			Style command = context.addStyle(COMMAND_STYLE, input);
			StyleConstants.setForeground(command, Color.BLUE);
			StyleConstants.setBold(command, true);
		}
		Pattern pattern = Pattern.compile("(?<![\\w:])(" + names + ")(?![\\w:])");
		context.addPattern(pattern, Arrays.asList(ConsoleDocument.STDIN_STYLE, COMMAND_STYLE));
		context.setPattern(input, pattern);
		getEditor().repaint();
	}
}
