package monitor.systeminfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import monitor.Util;
import monitor.misc.Tree;

/**
 * Implementation of SystemInfo which extracts the
 * system information from an Altera PTF file.
 */
public class PTFSpecifiedSystemInfo extends SystemInfo {


	/**
	 * A PTF file consists of a hierarchical tree of pairs of {name, value}.
	 * The names and values are called "properties" in the file.
	 * The set of properties associated with an element in the tree represents
	 * the state of a different part of the system.
	 * This tree is constructed by the <code>read()</code> method and is
	 * stored so that <code>load()</code> can easily get system information
	 * from it.
	 */
	private Tree<PTFNode> ptfTree;

	/**
	 * Creates an instance of system info extracted from an
	 * Altera PTF file.
	 * 
	 * @param systemFileName	Name of the system file from which info will be extracted.
	 * 
	 * @throws FileNotFoundException	The given file does not exist.
	 * @throws IOException				Error reading from the given file.
	 * @throws SystemInfoParseException	Error parsing the given file.
	 */
	public PTFSpecifiedSystemInfo(String systemFileName) throws FileNotFoundException, IOException, SystemInfoParseException {
		// Without a JDI file name, null is passed on.
		this(systemFileName, null);
	}
	
	/**
	 * Creates an instance of system info extracted from an
	 * Altera PTF file.
	 * 
	 * @param systemFileName	Name of the system file from which info will be extracted.
	 * @param jdiFileName		Name of the JDI file for the given system file.
	 * 
	 * @throws FileNotFoundException	A specified file does not exist.
	 * @throws IOException				Error reading from a specified file.
	 * @throws SystemInfoParseException	Error parsing a specified file.
	 */
	public PTFSpecifiedSystemInfo(String systemFileName, String jdiFileName) throws FileNotFoundException, IOException, SystemInfoParseException {
		super(systemFileName, jdiFileName);
		textSectionMasterInterface = "instruction_master";
		dataSectionMasterInterface = "data_master";
	}


	/**
	 * Extracts information from the given system file, and stores it
	 * for use inside the lists of component objects.
	 * The file is an Altera PTF file.
	 */
	@Override
	protected void load(String fileName) throws FileNotFoundException, IOException, SystemInfoParseException {
		// The tree must be built before the checks below, which all query ptfTree.
		read(fileName);
		

		// Check that there is exactly one system declaration
		if (ptfTree.getRootNode().value.getChildNodesOfType("SYSTEM").size()!=1)
			throw new SystemInfoParseException("The PTF file does not contain a valid system.");

		
		// Get the list of modules in the system
		List<Tree.Node<PTFNode>> moduleNodes = ptfTree.getRootNode().value.getNodeAt("SYSTEM\\MODULE");
		if (moduleNodes.isEmpty())
			throw new SystemInfoParseException("The PTF file does not contain any modules.");
		
		
		// For each module, add its information to the appropriate list of system components
		SystemComponent component = null;
		for (Tree.Node<PTFNode> moduleNode : moduleNodes) {
			PTFNode moduleNodeInfo = moduleNode.value;

			String moduleClass = moduleNodeInfo.getPropertyValue("class");

			// Modules with a missing or empty class are skipped entirely.
			if ((moduleClass != null) && (moduleClass.length()!=0)) {

				if (moduleClass.equals("altera_avalon_sysid"))
					component = handleSystemIDComponent(moduleNodeInfo);
				else if (moduleClass.equals("altera_nios2"))
					component = handleProcessorComponent(moduleNodeInfo);
				else if (moduleClass.equals("altera_avalon_jtag_uart"))
					component = handleTerminalComponent(moduleNodeInfo);
				else
					component = new PeripheralComponent(moduleNodeInfo.getName());

				if (component==null)
					continue;


				// Handle addressability (processor components are skipped)
				if (!moduleClass.equals("altera_nios2"))
					component = handleAddressableComponent(moduleNodeInfo, component);


				// Each component goes into at most one of these lists, tested in this order.
				if (component instanceof SystemIDComponent)
					systemIDComponents.add((SystemIDComponent)component);
				else if (component instanceof ProcessorComponent)
					processorComponents.add((ProcessorComponent)component);
				else if (component instanceof TerminalComponent)
					terminalComponents.add((TerminalComponent)component);
				else if (component instanceof PeripheralComponent)
					peripheralComponents.add((PeripheralComponent)component);


				// Addressable components are also sorted by whether they have memory;
				// non-addressable ones go into neither list.
				if (component.hasMemory() && component.isAddressable())
					addressableMemoryComponents.add(component);
				else if (component.isAddressable())
					addressableNonMemoryComponents.add(component);
					
			}

		}

	}
	
	
	/**
	 * Reads and cleans up the data in a Altera PTF file
	 * and stores the information in memory.
	 * 
	 * @param fileName	The Altera PTF file to read.
	 * 
	 * @throws IOException			A problem occurred reading a file.
	 * @throws SystemInfoParseException	Error parsing the given file.
	 */
	private void read(String fileName) throws IOException, SystemInfoParseException {

		// Open the PTF file
		systemFileName = fileName;
		// The root node has an empty type and a null name, and it holds the top-level statements.
		ptfTree = new Tree<PTFNode>(new PTFNode("",null));

		BufferedReader in = new BufferedReader(new FileReader(fileName));
		try {

		Tree.Node<PTFNode> curNode = ptfTree.getRootNode();

		// Read the file statement by statement
		String statement;
		// parseStatement returns the node that later statements attach to: a new child after '{',
		// the parent after '}', or the same node after a property.
		while ((statement=readStatement(in))!=null)
			curNode = parseStatement(statement, curNode);

		} finally {
			in.close();
		}

	}
	
	/**
	 * Reads PTF data at the current position of the stream until
	 * a PTF statement is found.
	 * 
	 * @param in	The BufferedReader to read from.
	 * @return		The PTF statement as a string, or null if no more statements.
	 * 
	 * @throws IOException				An error occurred reading from the stream.
	 * @throws SystemInfoParseException	The data in the stream is in an invalid format.
	 */
	private String readStatement(BufferedReader in) throws IOException, SystemInfoParseException {

		StringBuffer statement = new StringBuffer();		
		boolean terminate = false;
		boolean inQuotedString = false;
		int ch;
		while ((terminate==false) && ((ch=in.read())!=-1)) {

			// A '#' outside quotes starts a comment that runs to the end of the line; the newline
			// itself falls through and is appended, so it separates the tokens around the comment
			// like any other whitespace.
			if ((inQuotedString==false) && (ch==(int)'#')) {	// Skip remainder of line - assume it's a comment
				while (((ch=in.read())!=-1) && (ch!=(int)'\n'));
				if (ch==-1)
					break;
			}
			
			statement.append((char)ch);
			// Outside quotes, ';', '{' and '}' each end a statement, so the text returned always
			// ends with one of these three. Inside quotes they are kept as part of the value.
			if ((inQuotedString==false) && (ch==(int)';' || ch==(int)'{' || ch==(int)'}'))
				terminate = true;
			else if (ch==(int)'"')
				inQuotedString = !inQuotedString;
		}

		// Text left after the last terminator is accepted only if it is all whitespace, e.g. a
		// trailing newline after the final '}'; anything else is an unterminated statement.
		if (terminate)
			return statement.toString();
		else {

			// Check if the statement is all whitespace - this is ok only at the end of a PTF file
			if (WHITESPACE_PATTERN.matcher(statement).matches())
				return null;
			else
				throw new SystemInfoParseException("End of PTF stream reached before statement termination character.");

		}

	}
	
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s*");
	/**
	 * Matches e.g. Base_Address = "0x00800000"; with group 1 "Base_Address" and group 2
	 * "0x00800000". The value may span lines, and the greedy match runs to the last quote before
	 * the ';'.
	 */
	private static final Pattern PROPERTY_STATEMENT = Pattern.compile("\\s*(\\w+)\\s*=\\s*\"((?s:.*))\"\\s*;\\s*");
	/**
	 * Matches "MODULE cpu {" as type "MODULE" and name "cpu", and "MASTERED_BY cpu/data_master {"
	 * with name "cpu/data_master"; the name may contain '/' for this reason. A bare
	 * "WIZARD_SCRIPT_ARGUMENTS {" leaves group 2 null.
	 */
	private static final Pattern NODE_DECLARATION_STATEMENT = Pattern.compile("\\s*(\\w+)(?:|(?:\\s+([\\w/]+)))\\s*\\{");
	private static final Pattern NODE_END_STATEMENT = Pattern.compile("\\s*\\}\\s*");
	

	/**
	 * Parses a PTF statement string and adds a node or property
	 * to the PTF tree based on the contents of the statement.
	 * 
	 * @param statement	The statement to parse.
	 * @param curNode	The current PTF node.
	 * 
	 * @return			The new PTF node.
	 * 
	 * @throws SystemInfoParseException	Invalid syntax in the statement.
	 */
	private Tree.Node<PTFNode> parseStatement(String statement, Tree.Node<PTFNode> curNode) throws SystemInfoParseException {

		// Statements from readStatement() always end in ';', '{' or '}'; the default branch is
		// reached only by any other string.
		char terminationChar = statement.charAt(statement.length()-1);
		switch (terminationChar) {
		case ';':	{
			Matcher m = PROPERTY_STATEMENT.matcher(statement);
			if (m.matches()) {
				String name = m.group(1);
				String value = m.group(2);
				curNode.value.addProperty(name, value);
				return curNode;
			} else
				throw new SystemInfoParseException("Invalid property statement. (" + statement + ")");
		}

		case '{': {
			Matcher m = NODE_DECLARATION_STATEMENT.matcher(statement);
			if (m.matches()) {
				// Declares type and name of the node.
				String type = m.group(1).toLowerCase();
				// This pattern always has two groups, so the name is group 2, which is null when
				// the declaration gives no name.
				String name = (m.groupCount()==2 ? m.group(2) : null);
				// The child goes both into the tree, so '}' can climb back through getParent(),
				// and into the parent PTFNode's child list, which the getChildNodesOfType() and
				// path lookups search.
				Tree.Node<PTFNode> childNode = curNode.addChild(new PTFNode(type, name));
				curNode.value.addChildNode(childNode);
				return childNode;
			} else
				throw new SystemInfoParseException("Invalid node declaration statement. (" + statement + ")");
		}

		case '}': {
			Matcher m = NODE_END_STATEMENT.matcher(statement);
			if (m.matches()) {
				// The root has no parent, so a '}' with no matching '{' reaches null here and is
				// rejected.
				curNode = curNode.getParent();
				if (curNode!=null)
					return curNode;
				else
					throw new SystemInfoParseException("Unexecpted node end statement. (" + statement + ")");
			} else
				throw new SystemInfoParseException("Invalid node end statement. (" + statement + ")");
		}

		default:
			throw new SystemInfoParseException("Invalid PTF statement termination character.");
		}

	}
	
	
	
	/**
	 * Extracts information from the Altera PTF file for a SystemIDComponent and
	 * creates and returns an equivalent SystemIDComponent object.
	 * 
	 * @param moduleNodeInfo		The PTFNode object representing this system ID component.
	 * 
	 * @return						The SystemIDComponent equivalent of the module info.
	 * 
	 * @throws SystemInfoParseException	Unable to find necessary information.
	 */
	private SystemIDComponent handleSystemIDComponent(PTFNode moduleNodeInfo) throws SystemInfoParseException {
		SystemIDComponent component = new SystemIDComponent(moduleNodeInfo.getName());
		
		
		// Extract the base address
		// System ID is in the SLAVE control_slave.
		String baseAddressStr = moduleNodeInfo.getPropertyAt("SLAVE control_slave\\SYSTEM_BUILDER_INFO\\Base_Address");
		long baseAddress = -1;
		try {
			// substring(2) drops the "0x" prefix, e.g. "0x00001000" becomes "00001000", which is
			// 4096. Any failure here, including a missing or too-short string, is reported as a
			// parse error.
			baseAddress = Util.hexToLong(baseAddressStr.substring(2));
		} catch (Exception e) {
			throw new SystemInfoParseException("Error extracting non-memory device base address. (" + e + ")");
		}
		component.setBaseAddress(baseAddress);
		
		// Extract the hardware ID and timestamp
		String id;
		id = moduleNodeInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\id");
		// A trailing 'u' is stripped, so "1234u" becomes "1234"; values without it are kept as
		// they are.
		id = id.endsWith("u") ? id.substring(0,id.length()-1) : id;
		component.setID(id);
		String timestamp;
		timestamp = moduleNodeInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\timestamp");
		timestamp = timestamp.endsWith("u") ? timestamp.substring(0,timestamp.length()-1) : timestamp;
		component.setTimestamp(timestamp);
		
		return component;
	}
	
	
	
	/**
	 * Extracts information from the Altera PTF file for a ProcessorComponent and
	 * creates and returns an equivalent ProcessorComponent object.
	 * 
	 * @param moduleNodeInfo			The PTFNode object representing this processor.
	 * 
	 * @return							The ProcessorComponent equivalent of the module info.
	 * 
	 * @throws SystemInfoParseException	Unable to find necessary information for the processor component.
	 */
	private ProcessorComponent handleProcessorComponent(PTFNode moduleNodeInfo) throws SystemInfoParseException {
		
		ProcessorComponent component = new ProcessorComponent(moduleNodeInfo.getName());
		
		// Get a list of all of the SLAVE nodes
		List<Tree.Node<PTFNode>> slaveNodes = moduleNodeInfo.getChildNodesOfType("SLAVE");
		if (slaveNodes.isEmpty())
			throw new SystemInfoParseException("No slave nodes found in " + moduleNodeInfo.getName() + ". Cannot obtain necessary information for the processor component.");

		// -1 marks "not found". Only the slave named jtag_debug_module is used; if several have
		// that name, the last one wins.
		int JTAGHubInstanceID = -1;
		for (Tree.Node<PTFNode> slaveNode : slaveNodes) {
			PTFNode slaveNodeInfo = slaveNode.value;
			
			// Look for the jtag_debug_module node
			if (!"jtag_debug_module".equals(slaveNodeInfo.getName())) continue;
			
			// Get the list of system builder info nodes
			List<Tree.Node<PTFNode>> sysBuilderInfoNodes = slaveNodeInfo.getChildNodesOfType("SYSTEM_BUILDER_INFO");
			if (sysBuilderInfoNodes.size() > 1)
				throw new SystemInfoParseException("More than one SYSTEM_BUILDER_INFO node associated with SLAVE.");
				
			// Get the info from system builder info and store it
			else if (sysBuilderInfoNodes.size() == 1) {
				PTFNode sysBuilderInfo = sysBuilderInfoNodes.get(0).value;
				// A missing or non-numeric value throws NumberFormatException from parseInt, not
				// SystemInfoParseException.
				JTAGHubInstanceID = Integer.parseInt(sysBuilderInfo.getPropertyValue("JTAG_Hub_Instance_Id"));
			}
		}
		
		// There was no valid JTAG Hub Instance ID
		if (JTAGHubInstanceID < 0)
			throw new SystemInfoParseException("No valid JTAG Hub Instance ID found. " + JTAGHubInstanceID + "is not a valid ID.");

		component.setJTAGHubInstanceID(JTAGHubInstanceID);

		
		// Get the processor addresses and offsets
		List<Tree.Node<PTFNode>> wizardScriptArgsNodes = moduleNodeInfo.getChildNodesOfType("WIZARD_SCRIPT_ARGUMENTS");
		if (wizardScriptArgsNodes.size()!=1)
			throw new SystemInfoParseException("There are " + wizardScriptArgsNodes.size() + " WIZARD_SCRIPT_ARGUMENTS nodes associated with MODULE. There has to only be one.");
		PTFNode wizardScriptArgs = wizardScriptArgsNodes.get(0).value;
		
		String exceptionSlave = wizardScriptArgs.getPropertyValue("exc_slave");
		String exceptionOffsetStr = wizardScriptArgs.getPropertyValue("exc_offset");
		String resetSlave = wizardScriptArgs.getPropertyValue("reset_slave");
		String resetOffsetStr = wizardScriptArgs.getPropertyValue("reset_offset");

		if ((exceptionSlave==null) || (exceptionSlave.length()==0) || (exceptionOffsetStr==null) || (exceptionOffsetStr.length()==0) || (resetSlave==null) || (resetSlave.length()==0) || (resetOffsetStr==null) || (resetOffsetStr.length()==0))
			throw new SystemInfoParseException("Cannot find exception/reset component slave information.");

		// The slave strings have the form "module/slave", e.g. "onchip_mem/s1" gives module
		// "onchip_mem" and slave "s1"; the split is at the first '/'.
		int exceptionSlash = exceptionSlave.indexOf('/');
		int resetSlash = resetSlave.indexOf('/');
		if ((exceptionSlash==-1) || (resetSlash==-1))
			throw new SystemInfoParseException("Slave strings are not in the expected format.");
		
		String exceptionSlaveModuleName = exceptionSlave.substring(0, exceptionSlash);
		String exceptionSlaveName = exceptionSlave.substring(exceptionSlash+1);
		String resetSlaveModuleName = resetSlave.substring(0, resetSlash);
		String resetSlaveName = resetSlave.substring(resetSlash+1);
		
		String exceptionBaseAddressStr;
		String resetBaseAddressStr;
		try {
			// Path levels are separated by '\', and a named node is written as its type, a space,
			// and its name.
			exceptionBaseAddressStr = ptfTree.getRootNode().value.getPropertyAt("SYSTEM\\MODULE " + exceptionSlaveModuleName + "\\SLAVE " + exceptionSlaveName + "\\SYSTEM_BUILDER_INFO\\Base_Address");
			resetBaseAddressStr = ptfTree.getRootNode().value.getPropertyAt("SYSTEM\\MODULE " + resetSlaveModuleName + "\\SLAVE " + resetSlaveName + "\\SYSTEM_BUILDER_INFO\\Base_Address");
		} catch (IllegalArgumentException e) {
			throw new SystemInfoParseException("Could not extract base address of memory device. (" + e + ")");
		}
		
		long exceptionBaseAddress = -1;
		long exceptionOffset = -1;
		long resetBaseAddress = -1;
		long resetOffset = -1;
		
		try {
			exceptionBaseAddress = Util.hexToLong(exceptionBaseAddressStr.substring(2));
			exceptionOffset = Util.hexToLong(exceptionOffsetStr.substring(2));
			resetBaseAddress = Util.hexToLong(resetBaseAddressStr.substring(2));
			resetOffset = Util.hexToLong(resetOffsetStr.substring(2));
		} catch (Exception e) {
			throw new SystemInfoParseException("Could not parse base address and offset strings.");
		}

		// Negative values are rejected even after a successful parse.
		if ((exceptionBaseAddress<0) || (exceptionOffset<0) || (resetBaseAddress<0) || (resetOffset<0))
			throw new SystemInfoParseException("A processor in the system has an invalid reset/exception addresses.");

		component.setExceptionAddress(exceptionBaseAddress);
		component.setExceptionOffset(exceptionOffset);
		component.setResetAddress(resetBaseAddress);
		component.setResetOffset(resetOffset);
		// The reset slave is stored as the full "module/slave" string, not split.
		component.setResetSlaveName(resetSlave);

		
		// Get hardware multiply and divide
		String hwMulPresent = moduleNodeInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\hardware_multiply_present");
		String hwDivPresent = moduleNodeInfo.getPropertyAt("WIZARD_SCRIPT_ARGUMENTS\\hardware_divide_present");
		// The flags are set only when the property is exactly "1".
		if (hwMulPresent.equals("1")) component.setHardwareMultiply();
		if (hwDivPresent.equals("1")) component.setHardwareDivide();
		

		return component;
	}
	
	
	/**
	 * Extracts information from the Altera PTF file for a TerminalComponent and
	 * creates and returns an equivalent TerminalComponent object.
	 * 
	 * @param moduleNodeInfo		The PTFNode object representing this terminal.
	 * 
	 * @return						The TerminalComponent equivalent of the module info.
	 * 
	 * @throws SystemInfoParseException	Unable to find necessary information.
	 */
	private TerminalComponent handleTerminalComponent(PTFNode moduleNodeInfo) throws SystemInfoParseException {

		// A JTAG UART is built as a JTAGUARTTerminalComponent and returned as its
		// TerminalComponent supertype.
		JTAGUARTTerminalComponent component = new JTAGUARTTerminalComponent(moduleNodeInfo.getName());
		
		
		// Get a list of all of the SLAVE nodes
		List<Tree.Node<PTFNode>> slaveNodes = moduleNodeInfo.getChildNodesOfType("SLAVE");
		if (slaveNodes.size()>1)
			throw new SystemInfoParseException("There are " + slaveNodes.size() + "SLAVE ports. JTAG UART cannot have more than one SLAVE port.");
		PTFNode slaveNodeInfo = slaveNodes.get(0).value;
		

		List<Tree.Node<PTFNode>> systemBuilderInfoNodes = slaveNodeInfo.getChildNodesOfType("SYSTEM_BUILDER_INFO");
		if (systemBuilderInfoNodes.size()>1)
			throw new SystemInfoParseException("There are " + systemBuilderInfoNodes.size() + "SYSTEM_BUILDER_INFO nodes. SLAVE port should not have more than one .");
		PTFNode systemBuilderInfo = systemBuilderInfoNodes.get(0).value;

		component.setHubInstanceID(Integer.parseInt(systemBuilderInfo.getPropertyValue("JTAG_Hub_Instance_Id")));


		return component;
	}

	
	/**
	 * Extracts addressing information from a PTF file for a SystemComponent,
	 * and returns the component with that information included.
	 * 
	 * @param moduleNodeInfo		The PTFNode object representing this component.
	 * @param component				The SystemComponent to be returned.
	 * 
	 * @return						The SystemComponent with addressability information.
	 * 
	 * @throws SystemInfoParseException	Unable to find necessary information.
	 */
	private SystemComponent handleAddressableComponent(PTFNode moduleNodeInfo, SystemComponent component) throws SystemInfoParseException {		
		
		List<Tree.Node<PTFNode>> slaveNodes = moduleNodeInfo.getChildNodesOfType("SLAVE");
		
		// Each slave that qualifies overwrites the component's base address and span or size, so
		// with several, the component-level values come from the last one processed.
		for (Tree.Node<PTFNode> slaveNode : slaveNodes) {
			
					
			PTFNode slaveNodeInfo = slaveNode.value;
			List<Tree.Node<PTFNode>> sysBuilderInfoNodes = slaveNodeInfo.getChildNodesOfType("SYSTEM_BUILDER_INFO");
			if (sysBuilderInfoNodes.size()>1)
				throw new SystemInfoParseException("More than one SYSTEM_BUILDER_INFO node associated with SLAVE.");
			else if (sysBuilderInfoNodes.size()!=1)
				continue;
			PTFNode sysBuilderInfo = sysBuilderInfoNodes.get(0).value;
			
			
			String busType = sysBuilderInfo.getPropertyValue("Bus_Type");
			// Slaves on these bus types are not given addresses.
			if ("atlantic".equals(busType) || "nios_custom_instruction".equals(busType))
				continue;
			
						
			// Get address and size information
			List<Tree.Node<PTFNode>> masteredbyNodes = sysBuilderInfo.getChildNodesOfType("MASTERED_BY");
			if (masteredbyNodes.isEmpty())
				continue;
			
			
			SystemComponentSlaveInterface slaveInterface = component.getComponentSlaveInterface(slaveNodeInfo.getName());
			if (slaveInterface==null) {
				slaveInterface = new SystemComponentSlaveInterface(slaveNodeInfo.getName(),component);
			}
			
			for (Tree.Node<PTFNode> masteredbyNode : masteredbyNodes) {			
				String masteredbyString = masteredbyNode.value.getName();
				
				if ((masteredbyString==null) || (masteredbyString.length()==0))
					throw new SystemInfoParseException("MASTERED_BY for SYSTEM_BUILDER_INFO is invalid.");
				
				// With no '/', indexOf gives -1 and substring(0) yields the whole name, so the
				// slash check below is needed before treating it as an interface name.
				// "cpu/data_master" yields "data_master".
				int slash = masteredbyString.indexOf('/');
				String masterInterface = masteredbyString.substring(slash+1);
				
				
				// Every master is recorded on the slave interface, but the component keeps only
				// data or instruction masters, and each of them only once.
				slaveInterface.addMasterNameAndInterface(masteredbyString);

				// These interface names are the same ones assigned to textSectionMasterInterface
				// and dataSectionMasterInterface in the constructor.
				if ((slash!=-1) && ((masterInterface.equals("data_master") || masterInterface.equals("instruction_master"))) && (!component.getMasterNamesAndInterfaces().contains(masteredbyString)))
					component.addMasterNameAndInterface(masteredbyString);				
				
			}
			
			
			// Only the exact value "1" marks a memory device; a missing Is_Memory_Device is
			// handled as non-memory.
			if (!("1".equals(sysBuilderInfo.getPropertyValue("Is_Memory_Device"))))
				component = handleAddressableNonMemoryComponent(sysBuilderInfo, component, slaveInterface);
			
			else
				component = handleAddressableMemoryComponent(moduleNodeInfo, slaveNodeInfo, sysBuilderInfo, component, slaveInterface);
			
			
		}
		
		return component;
	}
	
	
	/**
	 * Extracts addressing information from a PTF file for a SystemComponent which
	 * is not part of the on-chip system memory, and returns the component
	 * with that information included.
	 * 
	 * @param sysBuilderInfo		The PTFNode object representing the SYSTEM_BUILDER_INFO of the slave.
	 * @param component				The SystemComponent to be returned.
	 * @param slaveInterface		The slave interface receiving the address information.
	 * 
	 * @return						The SystemComponent with addressability information.
	 * 
	 * @throws SystemInfoParseException	Unable to find necessary information.
	 */
	private SystemComponent handleAddressableNonMemoryComponent(PTFNode sysBuilderInfo, SystemComponent component, SystemComponentSlaveInterface slaveInterface) throws SystemInfoParseException {

		// Get and store base address
		String baseAddressStr = sysBuilderInfo.getPropertyValue("Base_Address");
		String addressSpanStr = sysBuilderInfo.getPropertyValue("Address_Span");
		
		if ((baseAddressStr==null) || (baseAddressStr.length()==0))
			throw new SystemInfoParseException("Error extracting base address and address span.");
		
		long baseAddress = -1;
		try {
			baseAddress = Util.hexToLong(baseAddressStr.substring(2));
		} catch (Exception e) {
			throw new SystemInfoParseException("Error extracting non-memory device base address. (" + e + ")");
		}
		
			
		// Get and store address span,
			
		long addressSpan;
		if ((addressSpanStr==null) || (addressSpanStr.length()<=0)) {
			String addressWidthStr = sysBuilderInfo.getPropertyValue("Address_Width");
			long addressWidth;
			if ((addressWidthStr==null) || (addressWidthStr.length()<=0))
				addressWidth = 0;
			else {
				try {
					addressWidth = Long.parseLong(addressWidthStr);
				} catch (Exception e) {
					throw new SystemInfoParseException("Error extracting non-memory device address width (" + e + ")");
				}
			}

			// With no Address_Span, the span is 2^width four-byte words: width 10 gives 1<<10<<2 =
			// 4096, and a missing width gives 4. The shift is done in int, so widths of 29 or more
			// do not give 2^(width+2).
			addressSpan = 1<<addressWidth<<2;
		
		} else {
			try {
				// Address_Span is read as a decimal number, while Base_Address is hex with a
				// two-character prefix.
				addressSpan = Long.parseLong(addressSpanStr);
			} catch (Exception e) {
				throw new SystemInfoParseException("Error extracting non-memory device address span (" + e + ")");
			}
		}
		

		component.setAddressable();
		component.setBaseAddress(baseAddress);
		component.setAddressSpan(addressSpan);

		slaveInterface.setBaseAddress(baseAddress);
		slaveInterface.setAddressSpan(addressSpan);

		return component;
	}
	
	
	/**
	 * Extracts addressing information from a PTF file for a SystemComponent which
	 * is part of the on-chip system memory, and returns the component
	 * with that information included.
	 * 
	 * @param moduleInfo			The PTFNode object representing this component.
	 * @param slaveInfo				The PTFNode object representing this component's slave.
	 * @param sysBuilderInfo		The PTFNode object representing the SYSTEM_BUILDER_INFO of the slave.
	 * @param component				The SystemComponent to be returned.
	 * @param slaveInterface		The slave interface receiving the address information.
	 * 
	 * @return						The SystemComponent with addressability information.
	 * 
	 * @throws SystemInfoParseException		Unable to find necessary information.
	 */
	private SystemComponent handleAddressableMemoryComponent(PTFNode moduleInfo, PTFNode slaveInfo, PTFNode sysBuilderInfo, SystemComponent component, SystemComponentSlaveInterface slaveInterface) throws SystemInfoParseException {

		// Get and store base address
		String baseAddressStr = sysBuilderInfo.getPropertyValue("Base_Address");
		String dataWidthStr = sysBuilderInfo.getPropertyValue("Data_Width");
		

		// Make sure the address and data width strings are present.
		if ((baseAddressStr==null) || (baseAddressStr.length()==0) || (dataWidthStr==null) || (dataWidthStr.length()==0))
			throw new SystemInfoParseException("Error extracting base address or data width.");
		
		long baseAddress = -1;
		try {
			baseAddress = Util.hexToLong(baseAddressStr.substring(2));
		} catch (Exception e) {
			throw new SystemInfoParseException("Error extracting memory device base address. (" + e + ")");
		}
		
		int dataWidth = -1;
		try {
			dataWidth = Integer.parseInt(dataWidthStr);
		} catch (Exception e) {
			throw new SystemInfoParseException("Error extracting memory device data width. (" + e + ")");
		}
		
		List<Tree.Node<PTFNode>> portWiringNodes = slaveInfo.getChildNodesOfType("PORT_WIRING");
		// Exactly one PORT_WIRING is required, because the address port width comes from it.
		if (portWiringNodes.size()!=1)
			throw new SystemInfoParseException("There are " + portWiringNodes.size() + " PORT_WIRING nodes associated with SLAVE. There should only be one.");
		PTFNode portWiringInfo = portWiringNodes.get(0).value;
		
		int addressPortWidth = -1;
		List<Tree.Node<PTFNode>> portNodes = portWiringInfo.getChildNodesOfType("PORT");
		for (Tree.Node<PTFNode> portNode : portNodes) {

			PTFNode portInfo = portNode.value;
			
			String portType = portInfo.getPropertyValue("type");
			if ((portType==null) || (portType.length()<=0))
				continue;
			
			if ("address".equals(portType)) {
				try {
					addressPortWidth = Integer.parseInt(portInfo.getPropertyValue("width"));
				} catch (NumberFormatException e) {
					throw new SystemInfoParseException("Invalid address port width string. (" + e + ")");
				}

				// The first address port with a non-negative width is used. A missing width makes
				// parseInt throw, which is reported as a parse error.
				if (addressPortWidth>=0)
					break;
			}
		}
		if (addressPortWidth<0)
			throw new SystemInfoParseException("Error extracting address port width from memory device. Address port width is " + addressPortWidth + ".");
		
		// Bytes per word times 2^address-port-width: Data_Width 32 and width 12 give 4 * 4096 =
		// 16384. Data widths under 8 give 0 through integer division.
		long memorySize = (dataWidth/8) * (1L<<addressPortWidth);

		component.setAddressable();
		component.setBaseAddress(baseAddress);
		component.setHasMemory();
		component.setMemorySize(memorySize);
		
		slaveInterface.setBaseAddress(baseAddress);
		slaveInterface.setMemorySize(memorySize);

		return component;
	}


}
