package monitor.systeminfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Module kinds of Qsys systems.
 */
public class QsysConstants {

	/** Kinds of modules that are memories. */
	public static ArrayList<String> getMemoryComponents() {
		return new ArrayList<String>(Arrays.asList(MEMORY_KINDS));
	}

	private static final String[] MEMORY_KINDS = {
		"altera_avalon_onchip_memory2", "altera_avalon_new_sdram_controller", "altera_avalon_sram",
		"altera_up_avalon_sram", "altera_avalon_cfi_flash", "altera_generic_tristate_controller"
	};

	private QsysConstants() {}
}
