/*
 * Exception carrying a raw integer status code from the native debug library, turned into text by
 * matching it against the Error constants. getMessage asks getError for the constant whose id
 * equals the stored code and returns that constant's description. An unrecognized code still
 * produces an exception, only with a generic message.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

@SuppressWarnings("serial")
public class Nios2DebugException extends Exception
{
    @Override
    public String getMessage()
    {
        Error e = getError();
        // For example, a code of -11 matches no constant, so getError returns null and the message
        // is "Unknown error code".
        return e != null ? e.getMessage() : "Unknown error code";
    }
    
    /**
     * Known codes are 0 for success, -1 through -10 for specific failures and -99 for an invalid
     * parameter; each constant supplies its own text through getMessage.
     */
    public enum Error
    {
        ADI_NO_ERROR(0) 
        {
            public String getMessage()
            {
                return "Command completed sucessfully";
            }
        }, 
        ADI_COMMS_FAIL(-1) 
        {
            @Override
            public String getMessage()
            {
                return "Communications error with target";
            }
        }, 
        ADI_FAULT(-2) 
        {
            public String getMessage()
            {
                return "Attempt to access invalid memory";
            }
        }, 
        ADI_TARGET_RUNNING(-3) 
        {
            public String getMessage()
            {
                return "Can't do this while target is running";
            }
        }, 
        ADI_TARGET_BROKEN(-4) 
        {
            @Override
            public String getMessage()
            {
                return "Target is broken and needs to be reset";
            }
        }, 
        ADI_NO_MEMORY(-5) 
        {
            @Override
            public String getMessage()
            {
                return "Out of memory performing some operation";
            }
        }, 
        ADI_TARGET_IN_USE(-6) 
        {
            @Override
            public String getMessage()
            {
                return "Target or port in use";
            }
        }, 
        ADI_SERVER_ERROR(-7) 
        {
            @Override
            public String getMessage()
            {
                return "Link to JTAG server broken";
            }
        }, 
        ADI_BAD_HARDWARE(-8) 
        {
            @Override
            public String getMessage()
            {
                return "Requested hardware not connected";
            }
        }, 
        ADI_BAD_JTAG_CHAIN(-9) 
        {
            @Override
            public String getMessage()
            {
                return "Requested JTAG chain broken";
            }
        }, 
        ADI_NOT_CONFIGURED(-10) 
        {
            @Override
            public String getMessage()
            {
                return "Target must be configured before use";
            }
        }, 
        ADI_INVALID(-99) 
        {
            @Override
            public String getMessage()
            {
                return "Invalid parameter";
            }
        };

        public abstract String getMessage();
        
        /**
         * Fixed for each constant by the enum constructor; getError compares the stored code
         * against it.
         */
        int id;
        
        public int getID()
        {
            return id;
        }

        Error(int id)
        {
            this.id = id;
        }
    };

    /**
     * Linear scan over every constant comparing ids; returns null when none matches, so callers
     * must handle null.
     */
    public Error getError()
    {
        for (Error e : Error.values())
        {
            if (error == e.getID())
                return e;
        }
        return null;
    }
    
    /**
     * Stores the code as given, without checking it against the known values.
     */
    public Nios2DebugException(int error)
    {
        this.error = error;
    }


    private int error;
}
