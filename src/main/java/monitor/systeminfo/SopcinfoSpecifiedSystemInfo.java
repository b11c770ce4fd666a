/*
 * Reads a system report as XML in three passes. First, each module element becomes a processor,
 * JTAG UART, system ID or other peripheral component. Next, the memory blocks under each
 * processor's interfaces give components their slave interfaces, address ranges and masters. Last,
 * each processor's reset and exception slaves are turned into addresses. An optional second XML
 * file supplies JTAG instance ids by module path; malformed XML or an undecodable memory-block
 * number raises SystemInfoParseException.
 */
package monitor.systeminfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Loads the system information from a ".sopcinfo" report: the modules, their parameters and the
 * memory blocks each processor master reaches.
 */
public class SopcinfoSpecifiedSystemInfo extends SystemInfo {

	public SopcinfoSpecifiedSystemInfo(String systemFileName, String jdiFileName)
			throws FileNotFoundException, IOException, SystemInfoParseException {
		super(systemFileName, jdiFileName);
	}

	@Override
	protected void load(String fileName) throws FileNotFoundException, IOException, SystemInfoParseException {
		textSectionMasterInterface = "instruction_master";
		dataSectionMasterInterface = "data_master";
		Element root = parse(fileName).getDocumentElement();
		// Exception slave names wait here, keyed by processor object, until the slave interfaces
		// they name exist after the second pass.
		Map<ProcessorComponent, String> exceptionSlaves = new HashMap<ProcessorComponent, String>();
		// Stays null when no JDI file name is given or that file cannot be parsed, and is handed
		// to the parser as is.
		NodeList jdiNodes = null;
		if (jdiFileName != null && jdiFileName.length() > 0) {
			try {
				jdiNodes = parse(jdiFileName).getElementsByTagName("node");
			} catch (Exception e) {
				// the JDI file is optional
			}
		}
		NodeList modules = root.getElementsByTagName("module");
		for (int i = 0; i < modules.getLength(); i++) {
			Element module = (Element)modules.item(i);
			String kind = module.getAttribute("kind");
			String name = module.getAttribute("name");
			// getAttribute returns an empty string for a missing attribute, so modules lacking a
			// kind or a name are skipped.
			if (kind.length() == 0 || name.length() == 0)
				continue;
			int jdiId = JDIFileParser.GetModuleJTAGInstanceID(jdiNodes, module.getAttribute("path"));
			// Any kind starting with altera_nios2 is a processor; the continue below means
			// processors never get the memory flag and never enter the peripheral lists.
			if (kind.startsWith("altera_nios2")) {
				ProcessorComponent cpu = new ProcessorComponent(name);
				cpu.setResetSlaveName(parameter(module, "resetSlave"));
				cpu.setResetOffset(longParameter(module, "resetOffset"));
				cpu.setExceptionOffset(longParameter(module, "exceptionOffset"));
				exceptionSlaves.put(cpu, parameter(module, "exceptionSlave"));
				cpu.setJTAGHubInstanceID((int)longParameter(module, "debug_jtagInstanceID"));
				cpu.setJTAGHubInstanceID(jdiId);
				if ("true".equals(parameter(module, "muldiv_divider")))
					cpu.setHardwareDivide();
				String mul = parameter(module, "muldiv_multiplierType");
				// Hardware multiply is set for any non-empty multiplier type that does not contain
				// "None"; an empty or "None" value leaves it off.
				if (mul.length() > 0 && !mul.contains("None"))
					cpu.setHardwareMultiply();
				processorComponents.add(cpu);
				continue;
			}
			SystemComponent component;
			if (kind.equals("altera_avalon_jtag_uart")) {
				JTAGUARTTerminalComponent uart = new JTAGUARTTerminalComponent(name);
				uart.setHubInstanceID((int)longParameter(module, "hubInstanceID"));
				uart.setHubInstanceID(jdiId);
				terminalComponents.add(uart);
				component = uart;
			} else if (kind.startsWith("altera_avalon_sysid")) {
				SystemIDComponent sysId = new SystemIDComponent(name);
				sysId.setID(parameter(module, "id"));
				sysId.setTimestamp(parameter(module, "timestamp"));
				systemIDComponents.add(sysId);
				component = sysId;
			} else {
				component = new PeripheralComponent(name);
				peripheralComponents.add((PeripheralComponent)component);
			}
			// A module counts as memory by its kind alone, or by an isMemoryDevice assignment with
			// value 1 even when its kind is not listed.
			if (QsysConstants.getMemoryComponents().contains(kind) || isMemoryDevice(module))
				component.setHasMemory();
		}
		updateAllComponents();
		// Memory blocks are read in a second pass, so a block can name a module that appears later
		// in the file than the processor.
		for (int i = 0; i < modules.getLength(); i++) {
			Element module = (Element)modules.item(i);
			if (module.getAttribute("kind").startsWith("altera_nios2"))
				extractMemoryBlocks(module);
		}
		// Addresses are resolved only now because the slave interfaces are created in
		// extractMemoryBlocks; a null lookup leaves the address unset.
		for (ProcessorComponent cpu : processorComponents) {
			SystemComponentSlaveInterface resetSlave = getSlaveInterface(cpu.getResetSlaveName());
			if (resetSlave != null)
				cpu.setResetAddress(resetSlave.getBaseAddress());
			SystemComponentSlaveInterface exceptionSlave = getSlaveInterface(exceptionSlaves.get(cpu));
			if (exceptionSlave != null)
				cpu.setExceptionAddress(exceptionSlave.getBaseAddress());
		}
	}

	/** Attaches the slaves reached by each master of the processor module, with their ranges. */
	private void extractMemoryBlocks(Element cpuModule) throws SystemInfoParseException {
		// getElementsByTagName searches all depths, so every interface element under the module is
		// scanned; only those holding memoryBlock elements contribute.
		NodeList interfaces = cpuModule.getElementsByTagName("interface");
		for (int i = 0; i < interfaces.getLength(); i++) {
			Element masterInterface = (Element)interfaces.item(i);
			String master = cpuModule.getAttribute("name") + "/" + masterInterface.getAttribute("name");
			NodeList blocks = masterInterface.getElementsByTagName("memoryBlock");
			for (int j = 0; j < blocks.getLength(); j++) {
				Element block = (Element)blocks.item(j);
				SystemComponent component = getComponent(childText(block, "moduleName"));
				if (component == null || component instanceof ProcessorComponent)
					continue;
				long base, span;
				try {
					// Long.decode reads "0x"-prefixed hex, so "0x8000" gives 32768; a missing
					// element yields "" and also fails to decode.
					base = Long.decode(childText(block, "baseAddress"));
					span = Long.decode(childText(block, "span"));
				} catch (NumberFormatException e) {
					throw new SystemInfoParseException("Invalid memory block of " + master + ". (" + e + ")");
				}
				String slaveName = childText(block, "slaveName");
				component.addMasterNameAndInterface(master);
				SystemComponentSlaveInterface slave = component.getComponentSlaveInterface(slaveName);
				// Only the first block for a slave name (matched ignoring case) sets the ranges
				// and the component lists; later blocks for that slave from other masters only add
				// their master below.
				if (slave == null) {
					slave = new SystemComponentSlaveInterface(slaveName, component);
					slave.setBaseAddress(base);
					slave.setAddressSpan(span);
					component.setAddressable();
					component.setBaseAddress(base);
					component.setAddressSpan(span);
					// For memory components the span is also the memory size, and the component
					// joins the addressable memory list once; other components join the non-memory
					// list once.
					if (component.hasMemory()) {
						slave.setMemorySize(span);
						component.setMemorySize(span);
						if (!addressableMemoryComponents.contains(component))
							addressableMemoryComponents.add(component);
					} else if (!addressableNonMemoryComponents.contains(component)) {
						addressableNonMemoryComponents.add(component);
					}
				}
				slave.addMasterNameAndInterface(master);
			}
		}
	}

	private static Document parse(String fileName) throws IOException, SystemInfoParseException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return factory.newDocumentBuilder().parse(new File(fileName));
		} catch (ParserConfigurationException e) {
			// Parser setup and XML errors are rethrown as SystemInfoParseException carrying the
			// cause's text; read errors pass through as IOException.
			throw new SystemInfoParseException("Error creating the XML parser. (" + e + ")");
		} catch (SAXException e) {
			throw new SystemInfoParseException("Error parsing " + fileName + ". (" + e + ")");
		}
	}

	/** The value of a parameter of the module itself, or "" if it has none. */
	private static String parameter(Element module, String name) {
		// Only direct children are searched, so parameter elements nested deeper are not matched;
		// the first match wins.
		for (Node n = module.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals("parameter") && ((Element)n).getAttribute("name").equals(name))
				return childText((Element)n, "value");
		return "";
	}

	private static long longParameter(Element module, String name) {
		try {
			return Long.decode(parameter(module, name));
		} catch (NumberFormatException e) {
			// A missing parameter gives "", which Long.decode rejects, so missing and non-numeric
			// values alike become -1.
			return -1;
		}
	}

	private static boolean isMemoryDevice(Element module) {
		// Unlike parameter, this finds assignments at any depth inside the module.
		NodeList assignments = module.getElementsByTagName("assignment");
		for (int i = 0; i < assignments.getLength(); i++) {
			Element a = (Element)assignments.item(i);
			if (childText(a, "name").equals("embeddedsw.configuration.isMemoryDevice") && childText(a, "value").equals("1"))
				return true;
		}
		return false;
	}

	private static String childText(Element element, String childName) {
		// Returns the trimmed text of the first direct child with that name, or "" when there is
		// none, so callers never get null.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(childName))
				return n.getTextContent().trim();
		return "";
	}
}
