package com.torrazo.systemconsole.internal.plugin.gui;

import com.torrazo.systemconsole.core.ISystemTask;
import com.torrazo.systemconsole.internal.core.SystemExecutor;
import com.torrazo.systemconsole.internal.core.SystemTask;
import com.torrazo.systemconsole.internal.core.TaskPriority;
import com.torrazo.systemconsole.internal.plugin.gui.console.ConsoleDocument;
import com.torrazo.systemconsole.internal.plugin.gui.console.ConsoleKit;
import com.torrazo.systemconsole.internal.plugin.gui.console.IConsoleCommandHandler;
import com.torrazo.systemconsole.internal.plugin.gui.console.RegexpContext;

import java.awt.BorderLayout;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Provides a simple console service for taking commands and printing results.
 * 
 * The console widget is activated by a call to {@link JConsole#setCommandHandler(IConsoleCommandHandler)}
 * or {@link JConsole#setAsnycCommandHandler(IConsoleCommandHandler)}.
 */
public class JConsole extends JPanel {
    /**
     * Specialized logging handler for logging warning and errors to the
     * output error stream associated with the console module.
     */
    public class ConsoleLogHandler extends Handler {
        public ConsoleLogHandler() {
            // Only WARNING and SEVERE records reach the console.
            setLevel(Level.WARNING);
        }

        public void close() throws SecurityException {
        }

        public void flush() {
            getErrorStream().flush();
        }

        public void publish(LogRecord record)
        {
            // Only the raw message is printed: parameters are not substituted, and the level and
            // logger name are not shown.
            if (!isLoggable(record))
                return;
            String msg = record.getMessage();
            getErrorStream().println(msg);
        }
    }

    /**
     * A task that executes a command using a command handler.
     */
    public class Command extends SystemTask {
        /** The command */
        private final String command;

        /** The handler */
        private final IConsoleCommandHandler handler;

        /**
         * Constructs an execution task.
         * 
         * @param command the command
         * @param handler the handler
         */
        public Command(String command, IConsoleCommandHandler handler) {
            super(TaskPriority.MUTATOR);
            this.command = command;
            this.handler = handler;
        }

        public void run() {
            // The evaluation runs on the executor's thread, while beginCommand and endCommand are
            // queued on the event thread in that order. The evaluation may start before
            // beginCommand has run.
            SwingUtilities.invokeLater(new Runnable() { public void run() { beginCommand(); } });
            handler.evaluateCommand(command);
            SwingUtilities.invokeLater(new Runnable() { public void run() { endCommand(); } });
        }
    }

    /**
     * This class handles the queuing of commands entered into the console document.
     */
    public class AsyncCommandHandler extends SystemExecutor implements IConsoleCommandHandler {
        private IConsoleCommandHandler handler;

        /**
         * Creates a new queued command handler.
         * 
         * @param name the name of the execution queue
         * @param handler the handler processing off thread
         */
        public AsyncCommandHandler(String name, IConsoleCommandHandler handler) {
            super(name);
            this.handler = handler;
        }

        /**
         * Creates an execution task.
         * 
         * Override this to install additional behavior into the queuing system.
         * 
         * @param cmd the command
         * @param handler the handler
         * @return a fresh command task
         */
        protected ISystemTask createCommandTask(String cmd, IConsoleCommandHandler handler) {
            return new Command(cmd, handler);
        }

        /**
         * Implements the handler by creating a task to evaluate the command and posting
         * that task to be executed.
         * 
         * @param cmd the command to evaluate
         */
        public void evaluateCommand(String cmd) {
            // Returns at once; the command runs later on the executor's thread.
            addTask(createCommandTask(cmd, handler));
        }

        /**
         * Gets command completions from the delegate handler.
         * Override this to implement multiple handling support.
         * 
         * @param cmd the partially typed command
         */
        public ICompletionInfo getCompletions(String cmd) {
            // Completion queries go to the delegate directly on the caller's thread. They are not
            // queued.
            return handler.getCompletions(cmd);
        }
        
        /**
         * Checks if a command is complete from the delegate handler.
         * Override this to implement multiple handling support.
         * 
         * @param cmd the partially typed command
         */
        public boolean isCommandComplete(String cmd) {
            return handler.isCommandComplete(cmd);
        }
    }

    protected final JEditorPane editor;
    private PrintStream err;
    private PrintStream out;
    private AsyncCommandHandler handler;
    private String prompt;

    /**
     * Creates a new console.
     */
    public JConsole() {
        this.editor = new JEditorPane();
        // getDocument and getConsoleKit cast to ConsoleDocument and ConsoleKit, so the editor must
        // use the kit returned by createEditorKit.
        this.editor.setEditorKit(createEditorKit());

        JScrollPane scroller = new JScrollPane();

        JViewport viewport = scroller.getViewport();
        viewport.add(this.editor);
        // Scrolling uses an off-screen buffer instead of repainting the whole view.
        viewport.setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);

        setLayout(new BorderLayout());
        add("Center", scroller);

        // The caret is placed after construction, on the event thread, at the start of the input
        // area.
        SwingUtilities.invokeLater(new Runnable() {
                                       public void run() {
                                           editor.setCaretPosition(
                                                   getDocument().getStartOfInput());
                                       }
                                   });
    }

    public RegexpContext getStyleSettings() {
        return getConsoleKit().getRegexpContext();
    }
    
    ConsoleKit getConsoleKit() {
        return (ConsoleKit) editor.getEditorKit();
    }
    
    public ConsoleDocument getDocument() {
        return (ConsoleDocument) editor.getDocument();
    }
    
    /**
     * Adds a logger to this console.  This causes any logged WARNINGs
     * or SEVERE messages to appear in the error output of the console.
     * 
     * @param logger the logger 
     */
    public void addLoggerToConsole(Logger logger) {
        logger.addHandler(new ConsoleLogHandler());
    }

    /**
     * Gets an output stream for standard error.
     * 
     * @return a stream associated with the document standard error
     */
    public PrintStream getErrorStream() {
        // Both streams are created on first use and then reused. Each writes into the document in
        // its own style.
        if (err == null) {
            ConsoleDocument doc = getDocument();
            err = new PrintStream(doc.createOutputStream(ConsoleDocument.STDERR_STYLE));
        }
        return err;
    }

    /**
     * Gets an output stream for standard output.
     * 
     * @return a stream associated with the document standard output.
     */
    public PrintStream getOutputStream() {
        if (out == null) {
            ConsoleDocument doc = getDocument();
            out = new PrintStream(doc.createOutputStream(ConsoleDocument.STDOUT_STYLE));
        }
        return out;
    }

    /**
     * Creates a fresh editor kit for creating the console text source context.
     * 
     * @return the newly created editor kit
     */
    protected ConsoleKit createEditorKit() {
        return new ConsoleKit();
    }

    /**
     * Gets the editor associated with the console.
     * 
     * @return the console editor, never <code>null</code>
     */
    public JEditorPane getEditor() {
        return editor;
    }

    /**
     * This method allows the console to be associated with a command handler.
     * This method does not support asynchronous execution.  In the case that
     * an application desires to execute commands in a synchronous manner,
     * use this handler directly.
     * 
     * @param delegate the console command handler that will evaluate the commands
     */
    public void setCommandHandler(IConsoleCommandHandler delegate) throws Exception {
        getDocument().setCommandHandler(delegate);
    }

    /**
     * This method allows a command handler to be associated with the console using a
     * queued out of band model. Commands entered into the console are
     * queued and evaluated out of the event thread.
     * 
     * @param delegate the console command handler
     */
    public void setAsnycCommandHandler(IConsoleCommandHandler delegate) throws Exception {
        if (handler != null)
            handler.stop();
        handler = createHandler(delegate);
        // The document must point at the new queue before the queue starts taking commands.
        getDocument().setCommandHandler(handler);
        handler.start(true);
    }

    /**
     * Creates a command handler for handling the console command queue.
     * 
     * @param delegate the delegate evaluating commands off the EDT
     */
    protected AsyncCommandHandler createHandler(IConsoleCommandHandler delegate) {
        return new AsyncCommandHandler("console-commands", delegate);
    }

    /** Return the input bindings used while executing commands in the console */
    public InputMap getCommandExecutionBindings() {
        return commandExecution;
    }

    /**
     * Called by the command execution task prior to evaluation.  This method
     * should not be called by application components.
     * 
     * This method updates the document state and binds new input behavior to
     * the document editor.
     */
    protected void beginCommand() {
        ConsoleDocument doc = getDocument();
        // The prompt is saved and cleared while a command runs; endCommand restores it. This
        // relies on the calls coming in begin/end pairs.
        this.prompt = doc.getPrompt();
        doc.setPrompt("");
        // The command-execution map starts empty and has no parent. Unless keys are added through
        // getCommandExecutionBindings, the kit's bindings do not work while a command runs.
        this.editor.setInputMap(JComponent.WHEN_FOCUSED, getCommandExecutionBindings());
        // Moving the caret to the end keeps output written during the command in view.
        editor.getCaret().setDot(doc.getLength());
    }

    /**
     * Called by the command execution task following evaluation.  This method
     * should not be called by application components.
     * 
     * This method restores the document state and input behavior of the console
     * when command execution is not occurring.
     */
    protected void endCommand() {
        ConsoleDocument doc = getDocument();
        doc.setPrompt(this.prompt);
        // This restores the kit's default map, not whatever map was installed before beginCommand.
        editor.setInputMap(JComponent.WHEN_FOCUSED, getConsoleKit().getDefaultInputMap());
    }

    // Input map used while commands execute in the console window
    private InputMap commandExecution  = new InputMap();
}
