package com.torrazo.systemconsole.elf;

/**
 * The extra sections that carry the program meta data; each section is named after its constant
 * in lower case with a leading dot, e.g. ".stdout_dev".
 */
public enum AlteraSections {
	CPU, QSYS, THREAD_MODEL, JAR_FILE, JDI_FILE, SOF_FILE, SOPCINFO_FILE, STDERR_DEV, STDIN_DEV,
	STDOUT_DEV, SIMULATION_ENABLED, PROFILING_ENABLED, QUARTUS_PROJECT_DIR, SOPC_SYSTEM_NAME;

	public String getSectionName() {
		return "." + name().toLowerCase();
	}
}
