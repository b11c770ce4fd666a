/*
 * Reads the symbol table of the configured ELF file by running nios2-elf-nm -p and parsing each
 * output line. Only text symbols (type t or T) are recorded, in both the name-to-address and
 * address-to-name maps. An nm error line is logged and marks failure, but reading continues. Any
 * other unexpected line stops the import.
 */
package monitor.architecture.nios2.debugger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Logger;
import monitor.architecture.generic.debugger.Debugger;
import monitor.architecture.generic.debugger.Symbols;
import monitor.project.Nios2;

public class NSymbols extends Symbols {

    public NSymbols(Debugger debugger) {
        super(debugger);
    }

    @Override
    public boolean importSymbols() {
        Nios2 arch = (Nios2)debugger.getArchitecture();
        // Without an ELF file name nothing is imported, and the import reports failure.
        String elfFileName = arch.getProgramConfig().getELFFileName();
        if (elfFileName == null) {
            return false;
        }
        Process nmProc;
        try {
            nmProc = arch.executeCommand(composeNmExecCommand(elfFileName)).start();
            BufferedReader nmIn = new BufferedReader(new InputStreamReader(nmProc.getInputStream()));
            boolean success = true;
            String line;
            while ((line = nmIn.readLine()) != null) {
                Matcher m = NM_OUTPUT_PATTERN.matcher(line);
                // The whole line must match: an 8-hex-digit address or eight spaces, a
                // one-character type or '?', then a name. For example, "00000100 T main" records
                // main at 0x100.
                if (m.matches()) {
                    // Is a text symbol
                    if (m.group(2).equalsIgnoreCase("t")) {
                        BigInteger address = new BigInteger(m.group(1), 16);
                        String symbol = m.group(3);
                        symToAddrMap.put(symbol, address);
                        addrToSymMap.put(address, symbol);
                    }
                } else if (NM_ERROR_PATTERN.matcher(line).matches()) {
                    // Reading continues after an error line, so later symbols are still recorded.
                    Logger.error(line);
                    success = false;
                } else {
                    // Symbols recorded before this line stay in the maps even though false is
                    // returned.
                    Logger.error("ERROR: Output from nios2-elf-nm does not match expected pattern. (" +
                            line + ")");
                    success = false;
                    break;
                }
            }
            nmIn.close();
            return success;
        } catch (Exception e) {
            // Any failure, including a process that cannot start, is logged and returns false.
            Logger.error("ERROR: Error running nios2-elf-nm. (" + e + ")");
            return false;
        }
    }

    private static String[] composeNmExecCommand(String elfFileName) {
        // -p lists symbols in table order instead of sorting them.
        return new String[] {"nios2-elf-nm", "-p", elfFileName};
    }

    // Patterns
    private static final Pattern NM_OUTPUT_PATTERN = Pattern.compile(
            "((?:[a-fA-F0-9]{8})|(?: {8})) (\\w|\\?) ([\\w.-]+)");
    private static final Pattern NM_ERROR_PATTERN = Pattern.compile("nios2-elf-nm: .+");

}
