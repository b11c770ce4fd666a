package com.torrazo.systemconsole.busanalyzer.internal;

/**
 * This class is used to generate the Read/Write Tcl Scripts for Driver Settings
 *
 */
public class DriverTclGenerator {

    private final String name;
    private final String path;
    private final String script;

    /**
     * The read script depends only on final fields, so it is built once and cached.
     */
    private String readScript = null;

    /**
     * Constructor
     * @param name Name of the Driver Setting
     * @param path "Path" of the Driver setting
     * @param script The script that is used to get the values
     */
    public DriverTclGenerator(String name, String path, String script){
        this.name=name;
        this.path=path;
        this.script=script;
    }

    /**
     * Create a read script based on the parameters
     * @return A string containing the read script. The result holds the value, range, hints and enum
     * of the setting as a key/value list.
     */
    public synchronized String generateReadScript() {
        // Synchronized so that concurrent callers build the cached script only once.
        if(readScript==null){
            StringBuilder sb = new StringBuilder();
            sb.append("set result [list]\r\n");
            // Braces stop Tcl from substituting inside the path.
            sb.append(String.format("set p {%s}\r\n", path));
            sb.append("set c [claim_service trace $p temp]\r\n");
            // catch puts either the last result or the error message into v, so close_service
            // still runs when the user script fails.
            sb.append("catch {\r\n");
            sb.append("interp eval $slave {set range {}; set hints {}; set enum {}}\r\n"); //Never let these variables be undefined
            sb.append(String.format("interp eval $slave {%s\r\n}\r\n", script));
            // Formats to "$c". The unbraced list lets the outer interpreter substitute the claimed
            // service, because the slave does not share its variables.
            sb.append(String.format("interp eval $slave [list set c $%c]\r\n", 'c'));
            sb.append(String.format("interp eval $slave {set val [get_value $c {%s}]}\r\n", name));
            sb.append("interp eval $slave {list value $val range $range hints $hints enum $enum}\r\n");
            sb.append("} v\r\n");
            sb.append("lappend result $v\r\n");
            sb.append("close_service trace $c\r\n");
            sb.append("return $result\r\n");
            readScript = sb.toString();
        }
        return readScript;
    }

    /**
     * Create a script to write a value
     * @param value the value to write
     * @return A String containing the write script
     */
    public String generateWriteScript(long value){
        StringBuilder sb = new StringBuilder();
        sb.append("set result [list]\r\n");
        sb.append(String.format("set p {%s}\r\n", path));
        sb.append("set c [claim_service trace $p temp]\r\n");
        sb.append("catch {\r\n");
        sb.append(String.format("interp eval $slave {%s\r\n}\r\n", script));
        sb.append(String.format("interp eval $slave [list set c $%c]\r\n", 'c'));
        // The value is written as a decimal, for example -5 becomes {-5}.
        sb.append(String.format("interp eval $slave {set_value $c {%s} {%s}}\r\n", name, String.valueOf(value)));
        sb.append("} v\r\n");
        sb.append("lappend result $v\r\n");
        sb.append(String.format("close_service trace $c\r\n"));
        sb.append("return $result\r\n");
        return sb.toString();
    }
}
