/*
 * Fills sourceCodeMap by running nios2-elf-objdump -d -S on the configured ELF file and reading
 * its output line by line. Source lines that objdump interleaves with the disassembly are gathered
 * until the next instruction line, then stored under that instruction's address. Label lines and
 * section headers are dropped, and any objdump error line stops further collection and makes the
 * import report failure.
 */
package monitor.architecture.nios2.debugger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.SourceCode;
import monitor.project.Nios2;

public class NSourceCode extends SourceCode {

    /**
     * Sole constructor for this class
     * 
     * @param debugger The debugger that the source code parsing of the
     *                 project will be associated with
     */
    public NSourceCode(Debugger debugger) {
        super(debugger);
    }

    @Override
    public boolean importSourceCode() {
        // The cast requires the debugger's architecture to be a Nios2.
        Nios2 nios2 = (Nios2)debugger.getArchitecture();
        String elfFileName = nios2.getProgramConfig().getELFFileName();
        // Without an ELF file name nothing is read, and the import reports failure.
        if (elfFileName == null) {
            return false;
        }
        try {
            Vector<String> lines;
            File elfFile = new File(elfFileName);
            ProcessBuilder objdumpProcBuilder = nios2.executeCommand(
                    composeObjdumpExecCommand(elfFileName));
            // objdump runs in the ELF file's directory, so any relative path it opens resolves
            // from there.
            objdumpProcBuilder.directory(elfFile.getParentFile());
            Process objdumpProc = objdumpProcBuilder.start();
            BufferedReader objdumpIn = new BufferedReader(new InputStreamReader(objdumpProc.getInputStream()));
            boolean error = false;
            String line = objdumpIn.readLine();
            // Header lines: only check for errors
            for (int i = 0; (i < 3) && (line != null); line = objdumpIn.readLine(), i++) {
                if (OBJDUMP_OUTPUT_ERROR.matcher(line).lookingAt()) {
                    Logger.error(line);
                    error = true;
                }
            }
            lines = new Vector<String>();
            while (line != null) {
                Matcher instructionMatcher;
                // For an instruction such as "   100:\t..." the pending source lines are stored
                // under address 0x100. An instruction with no pending lines adds no entry.
                if (!error && (instructionMatcher = OBJDUMP_OUTPUT_INSTRUCTION.matcher(line)).lookingAt()) {
                    if (lines.size() > 0) {
                        BigInteger address = new BigInteger(instructionMatcher.group(1), 16);
                        sourceCodeMap.put(address, lines.toArray(new String[lines.size()]));
                        lines.clear();
                    }
                } else {
                    Matcher labelMatcher;
                    // Lines like "00000020 <main>:" are dropped. Once an error is seen, every line
                    // falls through to the section and error checks instead.
                    if (error || !(labelMatcher = OBJDUMP_OUTPUT_LABEL.matcher(line)).lookingAt()) {
                        Matcher lineMatcher;
                        if ((lineMatcher = OBJDUMP_OUTPUT_SECTION_LABEL.matcher(line)).lookingAt()) {
                            // Skip the line following a section header
                            line = objdumpIn.readLine();
                        } else if ((lineMatcher = OBJDUMP_OUTPUT_ERROR.matcher(line)).lookingAt()) {
                            Logger.error(line);
                            error = true;
                        } else {
                            if (!error) {
                                // Tabs become four spaces before the line is kept.
                                line = TAB_PATTERN.matcher(line).replaceAll("    ");
                                lines.add(line);
                            }
                        }
                    }
                }
                line = objdumpIn.readLine();
            }
            objdumpIn.close();
            // Entries stored before an error line remain in the map even though false is returned.
            // Source lines after the last instruction are never stored.
            return !error;
        } catch (Exception e) {
            // Any failure, including a process that cannot start, is logged and returns false.
            Logger.error("ERROR: Error running nios2-elf-objdump. (" + e + ")");
        }
        return false;
    }

    private static String[] composeObjdumpExecCommand(String elfFileName) {
            return new String[] {
                    "nios2-elf-objdump", "-d", "-S", elfFileName };
    }

    // Patterns
    private static final Pattern OBJDUMP_OUTPUT_SECTION_LABEL = Pattern.compile(
            "^Disassembly of section (.+?):$");
    private static final Pattern OBJDUMP_OUTPUT_LABEL = Pattern.compile(
            "^[a-fA-F0-9]{8} <[\\w.-]+>:$");
    /**
     * Group 1 captures an address of 1 to 8 hex digits, which must be followed by a tab, an
     * 8-digit instruction word, whitespace and a tab.
     */
    private static final Pattern OBJDUMP_OUTPUT_INSTRUCTION = Pattern.compile(
            "^\\s+([a-fA-F0-9]{1,8}):\t[a-fA-F0-9]{8}\\s\t");
    private static final Pattern OBJDUMP_OUTPUT_ERROR = Pattern.compile(
            "^nios2-elf-objdump: ");
    private static final Pattern TAB_PATTERN = Pattern.compile("\t");
    
}
