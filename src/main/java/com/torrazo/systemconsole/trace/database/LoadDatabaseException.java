package com.torrazo.systemconsole.trace.database;

/**
 * The exception thrown from loadDatabase if the file could not be parsed
 * 
 * 
 */
public class LoadDatabaseException extends Exception
{
    private static final long serialVersionUID = 1L;

    private static final String MSG_BASE = "Error in database file on line ";
    private static final String SEPARATOR = ": ";

    public LoadDatabaseException(long lineNumber)
    {
        super(MSG_BASE + lineNumber);
    }

    public LoadDatabaseException(long lineNumber, String message)
    {
        // For example, line 12 with message "bad token" gives "Error in database file on line 12:
        // bad token".
        super(MSG_BASE + lineNumber + SEPARATOR + message);
    }

}
