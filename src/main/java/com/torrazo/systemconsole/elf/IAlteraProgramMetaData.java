package com.torrazo.systemconsole.elf;

import java.io.File;
import java.io.IOException;

/**
 * Facts about the hardware system that a program was built for, kept in extra ELF sections
 * (see {@link AlteraSections}). Each value is null when its section is absent.
 */
public interface IAlteraProgramMetaData {

	public String getCpuName() throws Exception;

	public Boolean getQsysFabricModeEnabled() throws IOException;

	public String getThreadModel() throws Exception;

	public File getJarFile() throws Exception;

	public File getJdiFile() throws Exception;

	public File getSofFile() throws Exception;

	public File getSopcinfoFile() throws Exception;

	public String getStderrDev() throws Exception;

	public String getStdinDev() throws Exception;

	public String getStdoutDev() throws Exception;

	public Boolean getSimulationEnabled() throws Exception;

	public Boolean getProfilingEnabled() throws Exception;

	public String getQuartusProjectDir() throws Exception;

	public String getSopcSystemName() throws Exception;
}
