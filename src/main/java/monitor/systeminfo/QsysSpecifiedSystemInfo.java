package monitor.systeminfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is intended to load QSYS System Information from a QSYS System File.
 */
public class QsysSpecifiedSystemInfo extends SystemInfo {
  /**
   * Creates a new instance of SystemInfo.
   *
   * @param systemFileName - The filename (with path) of the QSYS system ".sopcinfo" file.
   *
   * @throws FileNotFoundException
   * @throws IOException
   * @throws SystemInfoParseException
   */
  public QsysSpecifiedSystemInfo( String systemFileName )
    throws FileNotFoundException, IOException, SystemInfoParseException {
    // A null JDI name makes load skip the Auto-Discovery file, so instance IDs come only from the
    // Qsys file.
    this( systemFileName, null );
  }

  /**
   * Creates a new instance of SystemInfo.
   *
   * @param systemFileName - The filename (with path) of the QSYS system ".sopcinfo" file.
   * @param jdiFileName - The filename (with path) of the Auto-Discovery ".jdi" file.
   *
   * @throws FileNotFoundException
   * @throws IOException
   * @throws SystemInfoParseException
   */
  public QsysSpecifiedSystemInfo( String systemFileName, String jdiFileName )
    throws FileNotFoundException, IOException, SystemInfoParseException {
    // The two interface names set below are the parameter names handleAddressableComponent looks
    // for, so renaming one side needs the other.
    super( systemFileName,jdiFileName );
    // specify which master interface looks at memory and peripherals for the code section
    this.textSectionMasterInterface = "instSlaveMapParam";
    // specify which master interface looks at memory and peripherals for verifying data
    this.dataSectionMasterInterface = "dataSlaveMapParam";
  }

  /**
   * Loads the configured QSYS system information file.
   *
   * @throws SystemInfoParseException - Throws a SystemInfoParseException if any invalid data is encountered in the QSYS System file.
   * @throws IOException - Throws an IOException if there are any problems reading from the QSYS System file.
   */
  protected void load( String fileName ) throws SystemInfoParseException, IOException {
    NodeList nodeList = null;
    try {
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      // External entities are switched off so the parser reads only the content of the given file
      // and not files or URLs it names.
      docFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      docFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      Document doc = docBuilder.parse( new File( fileName ) );
      // Merging adjacent text nodes lets handleAddressableComponent read a parameter's whole slave
      // map through getFirstChild.
      doc.normalizeDocument();
      nodeList = doc.getElementsByTagName( "system" );
    }
    catch( ParserConfigurationException ex ) {
      throw new SystemInfoParseException( "Error creating a Document representation for Qsys system information file. (" + ex + ")" );
    }
    catch( SAXException ex ) {
      throw new SystemInfoParseException( "Error parsing Qsys system information file. (" + ex + ")" );
    }
    catch( IOException ex ) {
      // Only the text of the original exception is kept, in the new message.
      throw new IOException( "Error reading Qsys system information file. (" +ex + ")" );
    }
    // Every failed branch above throws, so nodeList is set here. Zero or several system elements
    // are both rejected.
    if( nodeList.getLength() != 1 )
      throw new SystemInfoParseException( "Invalid configuration file. Expected one system element." );
    Element rootElement = (Element) nodeList.item( 0 );
    
    NodeList jdiNodeList = null;
    // A null or empty name, or any failure while reading the file, leaves jdiNodeList null. The
    // JDI lookups below then receive null.
    if(jdiFileName != null && jdiFileName.length() != 0) {
      try {
        // Read contents of Auto-Discovery XML ".jdi" file (if necessary)
        DocumentBuilderFactory jdiDocFactory = DocumentBuilderFactory.newInstance();
        jdiDocFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        jdiDocFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        DocumentBuilder jdiDocBuilder = jdiDocFactory.newDocumentBuilder();
        Document jdiDoc = jdiDocBuilder.parse( new File( jdiFileName ) );
        jdiDoc.normalizeDocument();
        jdiNodeList = jdiDoc.getElementsByTagName( "node" );
      }
      catch(Exception e) {
        // do nothing here (failure to read Auto-Discovery information is not fatal)
      }
    }
    extract( rootElement, jdiNodeList );
  }

  /**
   * Extracts and builds all of the SystemComponents from the QSYS System XML file.
   *
   * @param rootElement - The first "system" element found in the QSYS Information XML file.
   * @param jdiNodeList - List of nodes found in the QSYS Auto-Discovery JDI XML file.
   *
   * @throws SystemInfoParseException - Throws a SystemInfoParseException if any invalid data is encountered in the QSYS System XML file.
   * @throws IOException - Throws an IOException if there are any problems reading from the QSYS System XML file.
   */
  private void extract( Element rootElement, NodeList jdiNodeList ) throws SystemInfoParseException, IOException {
    // The list holds every module descendant in document order, and both passes below walk the
    // same list.
    NodeList moduleElements = rootElement.getElementsByTagName( "module" );
    SystemComponent component = null;
    // Parse all the modules and create appropriate objects for the modules we care about
    for( int i = 0; i < moduleElements.getLength(); ++i ) {
      Element moduleElement = (Element)moduleElements.item( i );
      String kind = moduleElement.getAttribute( "kind" );
			String name = moduleElement.getAttribute( "name" );
      if( kind == null || kind.length() == 0
				|| name == null || name.length() == 0 )
        continue; // Invalid module element
      // Processors are matched first because they skip the memory check and get their slave maps
      // in the second pass.
      if( kind.equals( "altera_nios2_qsys" ) )
        // processor
        component = handleProcessorComponent( moduleElement, jdiNodeList );
      else if( kind.equals("altera_avalon_jtag_uart") )
        // terminal
        component = handleTerminalComponent( moduleElement, jdiNodeList );
      else if( kind.equals( "altera_avalon_sysid_qsys" ) )
        component = handleSystemIDComponent( rootElement, moduleElement );
      else
        // peripherals and other components
        component = new PeripheralComponent( name );
      
      if( component != null ) {
        // Every kind except the processor is checked for memory, including terminals and the
        // system ID.
        if( !kind.equals( "altera_nios2_qsys" ) )
          component = checkMemoryComponent( moduleElement, component );
        // System ID components are built but go into none of the lists.
        if( component instanceof ProcessorComponent )
          processorComponents.add( (ProcessorComponent)component );
        else if( component instanceof TerminalComponent )
          terminalComponents.add( (TerminalComponent)component );
        else if( component instanceof PeripheralComponent )
          peripheralComponents.add( (PeripheralComponent)component );
        else if( component instanceof SystemIDComponent )
          ;
      }
    }
    // Slave maps are attached only after every module has been listed, so getComponent can find
    // modules whatever their order in the file.
    updateAllComponents();
    // Parse all the modules with master interfaces
    //	ensure addressable components have been added before processing
    for( int i = 0; i < moduleElements.getLength(); ++i ) {
      Element moduleElement = (Element)moduleElements.item( i );
      String kind = moduleElement.getAttribute( "kind" );
			// Invalid modules are not filtered in this pass. A missing kind attribute reads as an
			// empty string and simply fails the match.
			if( kind.equals( "altera_nios2_qsys" ) )
        handleAddressableComponent( moduleElement );
    }
  }

  /**
   * Create a system ID component.
   *
   * @param rootElement - The first "system" element found in the QSYS Information XML file.
   * @param moduleElement - Current module element with information to process.
   *
   * @return - Returns ID Component derived from Qsys information filename.
   */
  private SystemIDComponent handleSystemIDComponent( Element rootElement, Element moduleElement ) {
    // Parameters are searched across the whole system element, not just this module, and a later
    // match overwrites an earlier one.
    SystemIDComponent component = new SystemIDComponent( moduleElement.getAttribute( "name" ) );
    NodeList parameterElements = rootElement.getElementsByTagName( "parameter" );
    // parse all the parameters
    for( int i = 0; i < parameterElements.getLength(); ++i ) {
      Element parameterElement = (Element)parameterElements.item( i );
      String name = parameterElement.getAttribute( "name" );
      String value = parameterElement.getAttribute( "value" );
      if( name == null || name.length() == 0
        || value == null || value.length() == 0 ) continue; // Invalid parameter element
      // A time stamp of three characters or fewer is ignored. "12345678" is stored as "12345".
      if( name.equals( "generationId" ) )
        component.setID( value );
      // the last three characters of the time stamp are dropped
      else if( name.equals( "timeStamp" ) && value.length() - 3 > 0 )
        component.setTimestamp( value.substring( 0,value.length() - 3 ) );
    }
    return component;
  }

  /**
   * Create a processor component.
   *
   * @param moduleElement - Current module element with information to process.
   * @param jdiNodeList - List of nodes found in the QSYS Auto-Discovery JDI XML file.
   *
   * @return - Returns Processor Component derived from Qsys information filename.
   */
  private ProcessorComponent handleProcessorComponent( Element moduleElement, NodeList jdiNodeList ) {
    ProcessorComponent component = new ProcessorComponent( moduleElement.getAttribute( "name" ) );
    NodeList parameterElements = moduleElement.getElementsByTagName( "parameter" );
    // parse all the parameters
    for( int i = 0; i < parameterElements.getLength(); ++i ) {
      Element parameterElement = (Element)parameterElements.item( i );
      String name = parameterElement.getAttribute( "name" );
      String value = parameterElement.getAttribute( "value" );
      if( name == null || name.length() == 0
        || value == null || value.length() == 0 ) continue; // Invalid parameter element
      // Offsets and IDs must be decimal. Otherwise parsing throws NumberFormatException, which is
      // not caught and ends the load. Negative values are dropped by the setters.
      if( name.equals( "resetOffset" ) )
        component.setResetOffset( Long.parseLong( value ));
      else if( name.equals( "resetSlave" ) ) {
				value = value.replace( '.','/' );
        component.setResetSlaveName( value );
			}
      else if( name.equals( "exceptionOffset" ) )
        component.setExceptionOffset( Long.parseLong( value ));
			else if( name.equals( "muldiv_divider" ) && value.equals( "true" ) )
				component.setHardwareDivide();
			else if( name.equals( "muldiv_multiplierType" ) && !value.contains( "None" ) )
				component.setHardwareMultiply();
      else if( name.equals( "debug_jtagInstanceID" ) )
        component.setJTAGHubInstanceID(Integer.parseInt(value));
    }
    // Auto-Discovery information, when present, overrides the debug instance ID from the Qsys information file
    int instance_id_from_jdi = JDIFileParser.GetModuleJTAGInstanceID(jdiNodeList, moduleElement.getAttribute( "path" ));
    // The JDI lookup runs even when jdiNodeList is null. Only a non-negative result replaces the
    // ID from the Qsys file.
    if(instance_id_from_jdi >= 0)
      component.setJTAGHubInstanceID(instance_id_from_jdi);
    return component;
  }

  /**
   * Create a terminal component.
   *
   * @param moduleElement - Current module element with information to process.
   * @param jdiNodeList - List of nodes found in the QSYS Auto-Discovery JDI XML file.
   *
   * @return - Returns Terminal Component derived from Qsys information filename.
   */
  private TerminalComponent handleTerminalComponent( Element moduleElement, NodeList jdiNodeList ) {
    // The terminal is named after the module and always built as a JTAG UART terminal.
    JTAGUARTTerminalComponent component = new JTAGUARTTerminalComponent( moduleElement.getAttribute( "name" ) );
    NodeList parameterElements = moduleElement.getElementsByTagName( "parameter" );
    // parse all the parameters
    for( int i = 0; i < parameterElements.getLength(); ++i ) {
      Element parameterElement = (Element)parameterElements.item( i );
      String name = parameterElement.getAttribute( "name" );
      String value = parameterElement.getAttribute( "value" );
      if( name == null || name.length() == 0
        || value == null || value.length() == 0 ) continue; // Invalid parameter element
      if( name.equals( "hubInstanceID" ) ) {
        component.setHubInstanceID( Integer.parseInt( value ) );
        // Only the first valid hubInstanceID counts. A malformed value throws
        // NumberFormatException out of the load.
        break; // A Terminal does not care about any other parameter it may have
      }
    }
    // Auto-Discovery information, when present, overrides the hub instance ID from the Qsys information file
    int instance_id_from_jdi = JDIFileParser.GetModuleJTAGInstanceID(jdiNodeList, moduleElement.getAttribute( "path" ));
    if(instance_id_from_jdi >= 0)
      component.setHubInstanceID(instance_id_from_jdi);
    return component;
  }

  /**
   * Create a memory component.
   *
   * @param moduleElement - Current module element with information to process.
   * @param component - Current System Component being evaluated.
   *
   * @return - Returns System Component derived from Qsys information filename. Sets the HasMemory flag if matches one of the known Qsys memory writable component types.
   */
  private SystemComponent checkMemoryComponent( Element moduleElement, SystemComponent component ) {
    String kind = moduleElement.getAttribute( "kind" );
		ArrayList<String> memoryComponents = QsysConstants.getMemoryComponents();
    // The module kind must match an entry exactly. This only raises the memory flag and returns
    // the same component.
    if( memoryComponents.contains( kind ) )
      component.setHasMemory();
    return component;
  }

  /**
   * Create an addressable component.
   *
	 * @param processorModuleElement - The module element for a processor.
   *
   * @throws SystemInfoParseException - Throws a SystemInfoParseException if any invalid data is encountered in the QSYS System XML file.
   * @throws IOException - Throws an IOException if there are any problems reading from the QSYS System XML file.
   */
  private void handleAddressableComponent( Element processorModuleElement ) throws SystemInfoParseException, IOException {
		// The processor name becomes the master prefix, and each instruction or data map is tagged
		// with it.
		String masterName = processorModuleElement.getAttribute( "name" );
    NodeList parameterElements = processorModuleElement.getElementsByTagName( "parameter" );
    // parse all the parameters
    for( int i = 0; i < parameterElements.getLength(); ++i ) {
      Element parameterElement = (Element)parameterElements.item( i );
      String masterInterface = parameterElement.getAttribute( "name" );
      if( masterInterface == null || masterInterface.length() == 0 ) continue;
			// search for the instruction and data slave map parameters
			if( masterInterface.equals( "instSlaveMapParam" )
					|| masterInterface.equals( "dataSlaveMapParam" ) ) {
				// The slave map is itself XML carried as the parameter's text, and
				// extractAddressableComponents parses it again.
				String addressableComponents = parameterElement.getFirstChild().getNodeValue();
				if( addressableComponents == null || addressableComponents.length() == 0 ) continue;
				// ensure a processor's instruction and data masters are distinguishable by name
				extractAddressableComponents( addressableComponents, masterName + "/" + masterInterface );
      }
    }
  }

  /**
   * Create an addressable component.
   *
   * @param addressableComponents - List of memory "slave" elements found within the master's parameter element.
	 * @param masterNameAndInterface - Path and name of master, must be unique.
   *
   * @throws SystemInfoParseException - Throws a SystemInfoParseException if any invalid data is encountered in the QSYS System XML file.
   * @throws IOException - Throws an IOException if there are any problems reading from the QSYS System XML file.
   */
  private void extractAddressableComponents( String addressableComponents, String masterNameAndInterface ) throws SystemInfoParseException, IOException {
    Element rootElement;
    try {
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      // The same entity settings as in load apply, since the embedded slave map goes through a
      // second XML parser.
      docFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      docFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      // The map is parsed from the string in memory, not from a file.
      InputSource is = new InputSource();
      is.setCharacterStream( new StringReader( addressableComponents ) );
      Document doc = docBuilder.parse( is );
      rootElement = doc.getDocumentElement();
    }
    catch( ParserConfigurationException ex ) {
      throw new SystemInfoParseException( "Error parsing slave components in Qsys system information file. (" + ex + ")" );
    }
    catch( SAXException ex ) {
      throw new SystemInfoParseException( "Error parsing slave components in Qsys system information file. (" + ex + ")" );
    }
    
    // Slaves are visited in document order, and the first master to name an interface decides its
    // addresses.
    NodeList slaveElements = rootElement.getElementsByTagName( "slave" );
    // Parse all the slaves and attach them to the components we care about
    for( int i = 0; i < slaveElements.getLength(); ++i ) {
      Element parameterElement = (Element)slaveElements.item( i );
      String name = parameterElement.getAttribute( "name" );
			String startAddressStr = parameterElement.getAttribute( "start" );
			String endAddressStr = parameterElement.getAttribute( "end" );
      if( name == null || name.length() == 0
				|| startAddressStr == null || startAddressStr.length() == 0
				|| endAddressStr == null || endAddressStr.length() == 0 )
        continue; // Invalid slave element
			
			// Get slave interface name.
			int dot = name.indexOf('.');
			// The slave name is "module.interface", split at the first dot. "onchip_memory.s1"
			// gives module "onchip_memory" and interface "s1".
			String moduleName = name.substring(0, dot);
			String slaveInterfaceName = name.substring(dot + 1);
			
      // Check and see if the component name corresponds to a previously enumerated component
			SystemComponent component = getComponent(moduleName);
      // Processors and names that match no listed module are skipped, so only components from the
      // first pass receive addresses.
      if(component == null || component instanceof ProcessorComponent)
				continue;
			
			// Each slave interface of a component is tracked separately, with its own base address and span.
			component.addMasterNameAndInterface(masterNameAndInterface);
			
      // Has this master to slave memory mapping been previously tracked?
			SystemComponentSlaveInterface slaveInterface = component.getComponentSlaveInterface(slaveInterfaceName);
			// An interface seen before only gains the new master. Its base address and span stay
			// as the first master recorded them.
			if(slaveInterface != null) {
				// Add this master to the list of masters that access slave
				slaveInterface.addMasterNameAndInterface(masterNameAndInterface);
				}
			else {
				// First time, create memory to slave interface association
				slaveInterface = new SystemComponentSlaveInterface(slaveInterfaceName, component);
				
        // Addresses are hexadecimal with a two character prefix
        long startAddress = Long.valueOf(startAddressStr.substring( 2 ), 16);
        // Both values must fit a signed long. Start "0x1000" and end "0x1fff" give a span of 0xfff
        // (4095), with no +1 for an inclusive end.
        long endAddress = Long.valueOf(endAddressStr.substring( 2 ), 16);
				long addressSpan = endAddress - startAddress;
				
				// The component's memory size is overwritten by each new interface, so it ends up
				// with the span of the last one seen.
				if(component.hasMemory()) {
					// Set the memory size from the current address map space.
					component.setMemorySize(addressSpan);
					slaveInterface.setMemorySize(addressSpan);
					}
				
        component.setAddressable();
				
				// The slave interface has its own base address and span
				component.setBaseAddress(startAddress);
				// The component-level base and span are likewise replaced by each new interface,
				// while every slave interface keeps its own.
				component.setAddressSpan(addressSpan);
				slaveInterface.setBaseAddress(startAddress);
				slaveInterface.setAddressSpan(addressSpan);
				slaveInterface.addMasterNameAndInterface(masterNameAndInterface);        

        // Record the component in the matching addressable list once
        if( component.hasMemory() && component.isAddressable()
					&& !addressableMemoryComponents.contains( component ) )
          addressableMemoryComponents.add( component );
        else if(!component.hasMemory() && component.isAddressable()
					&& !addressableNonMemoryComponents.contains(component))
          addressableNonMemoryComponents.add(component);
			  }
			}
    }
	
	
  /**
   * Create an addressable component.
   *
   * @param addressableComponents - List of memory "slave" elements found within the master's parameter element.
	 * @param masterNameAndInterface - Path and name of master, must be unique.
   *
   * @throws SystemInfoParseException - Throws a SystemInfoParseException if any invalid data is encountered in the QSYS System XML file.
   * @throws IOException - Throws an IOException if there are any problems reading from the QSYS System XML file.
   */
  private void extractAddressableComponentsOld( String addressableComponents, String masterNameAndInterface ) throws SystemInfoParseException, IOException {
    Element rootElement;
    try {
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      InputSource is = new InputSource();
      is.setCharacterStream( new StringReader( addressableComponents ) );
      Document doc = docBuilder.parse( is );
      rootElement = doc.getDocumentElement();
    }
    catch( ParserConfigurationException ex ) {
      throw new SystemInfoParseException( "Error parsing slave components in Qsys system information file. (" + ex + ")" );
    }
    catch( SAXException ex ) {
      throw new SystemInfoParseException( "Error parsing slave components in Qsys system information file. (" + ex + ")" );
    }
    
    NodeList slaveElements = rootElement.getElementsByTagName( "slave" );
    // Parse all the slaves and attach them to the components we care about
    for( int i = 0; i < slaveElements.getLength(); ++i ) {
      Element parameterElement = (Element)slaveElements.item( i );
      String name = parameterElement.getAttribute( "name" );
			String startAddressStr = parameterElement.getAttribute( "start" );
			String endAddressStr = parameterElement.getAttribute( "end" );
      if( name == null || name.length() == 0
				|| startAddressStr == null || startAddressStr.length() == 0
				|| endAddressStr == null || endAddressStr.length() == 0 )
        continue; // Invalid slave element
			
			// Get slave interface name.
			int dot = name.indexOf('.');
			String moduleName = name.substring(0, dot);
			String slaveInterfaceName = name.substring(dot + 1);
			
      // Check and see if the component name corresponds to a previously enumerated component
			SystemComponent component = getComponent(moduleName + "/" + slaveInterfaceName);
      if(component != null) {
				component.addMasterNameAndInterface(masterNameAndInterface);
				}
				else {
				component = getComponent(moduleName);
				if(component == null || component instanceof ProcessorComponent)
					continue;
				
				// Rename the component after its slave interface, except for JTAG UART terminals
				if(!(component instanceof JTAGUARTTerminalComponent))
					component.setName(moduleName + "/" + slaveInterfaceName);
				
        // Addresses are hexadecimal with a two character prefix
        long startAddress = Long.valueOf(startAddressStr.substring( 2 ), 16);
        long endAddress = Long.valueOf(endAddressStr.substring( 2 ), 16);
				long addressSpan = endAddress - startAddress;
				
				if(component.hasMemory()) {
					// Set the memory size from the current address map space.
					component.setMemorySize(addressSpan);
					}
				
        component.setAddressable();
				component.setBaseAddress( startAddress );
        component.setAddressSpan( addressSpan );
				component.addMasterNameAndInterface( masterNameAndInterface );
        // Record the component in the matching addressable list once
        if( component.hasMemory() && component.isAddressable()
					&& !addressableMemoryComponents.contains( component ) )
          addressableMemoryComponents.add( component );
        else if( component.isAddressable() && !addressableNonMemoryComponents.contains( component ) )
          addressableNonMemoryComponents.add( component );
			  }
			}
    }
	
	
  /**
   * Create an addressable component.
   *
   * @param addressableComponents - List of memory "slave" elements found within the master's parameter element.
	 * @param masterNameAndInterface - Path and name of master, must be unique.
   *
   * @throws SystemInfoParseException - Throws a SystemInfoParseException if any invalid data is encountered in the QSYS System XML file.
   * @throws IOException - Throws an IOException if there are any problems reading from the QSYS System XML file.
   */
  private void extractAddressableComponents2( String addressableComponents, String masterNameAndInterface ) throws SystemInfoParseException, IOException {
    Element rootElement;
    try {
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
      InputSource is = new InputSource();
      is.setCharacterStream( new StringReader( addressableComponents ) );
      Document doc = docBuilder.parse( is );
      rootElement = doc.getDocumentElement();
    }
    catch( ParserConfigurationException ex ) {
      throw new SystemInfoParseException( "Error parsing slave components in Qsys system information file. (" + ex + ")" );
    }
    catch( SAXException ex ) {
      throw new SystemInfoParseException( "Error parsing slave components in Qsys system information file. (" + ex + ")" );
    }
    
    NodeList slaveElements = rootElement.getElementsByTagName( "slave" );
    // Parse all the slaves and rename the components we care about
    for( int i = 0; i < slaveElements.getLength(); ++i ) {
      Element parameterElement = (Element)slaveElements.item( i );
      String name = parameterElement.getAttribute( "name" );
			String startAddressStr = parameterElement.getAttribute( "start" );
			String endAddressStr = parameterElement.getAttribute( "end" );
      if( name == null || name.length() == 0
				|| startAddressStr == null || startAddressStr.length() == 0
				|| endAddressStr == null || endAddressStr.length() == 0 )
        continue; // Invalid slave element
			
			// Get slave interface name.
			int dot = name.indexOf('.');
			String moduleName = name.substring(0, dot);
			String slaveInterfaceName = name.substring(dot + 1);
			
      // Check and see if the component name corresponds to a previously enumerated component
			SystemComponent component = getComponent(moduleName);
      if( component == null || component instanceof ProcessorComponent || component instanceof JTAGUARTTerminalComponent)
        continue;
			
			component.setName(moduleName + "/" + slaveInterfaceName);
			}
    }


  }
