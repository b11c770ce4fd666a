package com.torrazo.systemconsole.transceivers.internal;

import java.util.logging.Level;

/**
 * UserMsgPromptException class extends Exception class, to allow us display
 * different level of prompt message as appropriate.
 */
public class UserMsgPromptException extends Exception {

    /**
     * Stays SEVERE unless a constructor or setLevel changes it. Utilities.promptMsgDialogBox opens
     * a dialog only for INFO, WARNING and SEVERE and only logs any other level.
     */
    private Level        level     = Level.SEVERE;

    /**
     * Constructor which create an exception that
     * will not be prompted in pop-up dialog box nor logged
     */
    public UserMsgPromptException() {
        super();
        // OFF because there is no message to show, so promptMsgDialogBox only logs it.
        level = Level.OFF;
    }

    /**
     * Constructor that will provide a pop up dialog with error that will stop
     * all (error) or continue all (warning and info) test on any failure
     *
     * @param message
     *            Message string.
     */
    public UserMsgPromptException(String message) {
        // Keeps the SEVERE default, so it is shown as an error dialog.
        super(message);
    }

    /**
     * Constructor with an explicit level. The dialog box shown depends on
     * the level given.
     *
     * @param level
     *            Level of exception specified.
     * @param message
     *            Message string.
     */
    public UserMsgPromptException(Level level, String message) {
        super(message);
        this.level = level;
    }

    /**
     * Constructor that will provide the cause and stack trace.
     * When level is not selected, specify it is OFF because of
     * internal error.
     *
     * @param cause
     *            A cause of the error that triggered this exception
     */
    public UserMsgPromptException(Throwable cause) {
        super(cause);
        // OFF, so the wrapped cause is logged at fine level rather than shown in a dialog.
        level = Level.OFF;
    }

    /**
     * Constructor that will provide the message and cause.
     * When level is not selected, it defaulted to SEVERE and
     * prompt a dialog box.
     *
     * @param message
     *            Message string
     * @param cause
     *            A cause of the error that triggered this exception
     */
    public UserMsgPromptException(String message, Throwable cause) {
        // Keeps the SEVERE default.
        super(message, cause);
    }

    /**
     * Constructor that will provide the message and cause.
     *
     * @param level
     *            Level of exception specified.
     * @param message
     *            Message string
     * @param cause
     *            A cause of the error that triggered this exception
     */
    public UserMsgPromptException(Level level, String message, Throwable cause) {
        super(message, cause);
        this.level = level;
    }

    /**
     * Set the level of this exception.
     *
     * @param level A log level for this exception
     */
    public void setLevel(Level level) {
        // A null level matches none of the dialog levels, so the exception is only logged.
        this.level = level;
    }

    /**
     * Get a level of this exception.
     *
     * @return level A log level of this exception or Level.OFF if not specified
     */
    public Level getLevel() {
        return this.level;
    }
}
