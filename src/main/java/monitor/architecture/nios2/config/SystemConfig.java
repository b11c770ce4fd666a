package monitor.architecture.nios2.config;

import monitor.architecture.nios2.ConfigurationSerializeException;
import monitor.systeminfo.SystemInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Board connection settings, JTAG IDs and memory section placement, with a flag recording edits
 * made through the setters since the last save or load. Serialised as one system element under a
 * caller-supplied parent.
 */
public class SystemConfig
{
    // System info object
    private SystemInfo systemInfo;

	// JTAG cable the board is connected to
    private String cable;

	// CPU device
    private String cpuDevice;
    
    // JTAGHubInstanceID
    private int cpuDeviceJTAGHubInstanceID;

	// Text memory device
    private String textMemoryDevice;

	// Text memory start offset
    private long textMemoryStartOffset;

	// Data memory device
    private String dataMemoryDevice;
    
	// Data memory start offset
    private long dataMemoryStartOffset;
    
    // Is memory config required
    private boolean memoryConfigRequired;

    // Terminal device
    private String terminalDevice;
    
    // JTAGHubInstanceID
    private int terminalDeviceID;
    
    // Has the system config changed since it was last saved?
    private boolean changed = false;

    // Sample system title
    private String sampleSystemTitle = null;

    // SOF filename
    private String sofFileName;
    
    // JDI filename
    private String jdiFileName;

    // XML element tags
    public final static String SYSTEM_ELEMENT = "system";
    public final static String SYSTEM_INFO_ELEMENT = "system_info"; // name written on save
    public final static String SYSTEM_PTF_ELEMENT = "system_ptf";   // read only when system_info is missing
    public final static String CABLE_ELEMENT = "cable";
    public final static String CPU_ELEMENT = "processor";
    public final static String ELF_SECTION_ELEMENT = "elf_section";
    public final static String ELF_SECTION_MEM_DEVICE_ELEMENT = "memory_device";
    public final static String ELF_SECTION_MEM_START_OFFSET_ELEMENT = "memory_start_offset";
    public final static String TERMINAL_ELEMENT = "terminal";
    public final static String JTAG_ID_ATTRIBUTE = "JTAGHubInstanceID";
    public final static String SAMPLE_CONFIGURATION_ELEMENT = "sample_config_name";
    public final static String SAMPLE_SYSTEM_TITLE_ELEMENT = "sample_system_title";
    public final static String SYSTEM_SOF_ELEMENT = "system_sof";
    public final static String SYSTEM_JDI_ELEMENT = "system_jdi";

    /**
     * Constructor
     */
    public SystemConfig()
    {	
        // Default to requiring memory configuration
        this.memoryConfigRequired = true;
    }

    /**
     * Gets whether the system config has changed
     * @return true if the system config has changed 
     */
    public boolean hasChanged()
    {
        return changed;
    }

    /**
     * Clears the changed flag
     */
    public void clearChangedFlag()
    {
        changed = false;
    }

	/**
	 * Sets the cable.
	 * @param cable the cable to set
	 */
	public void setCable( String cable )
	{
        // Any call while the cable is unset counts as a change, even passing null again. Non-null
        // to null also counts.
        changed |= this.cable == null || !this.cable.equals(cable);
		this.cable = cable;
	}

	/**
	 * Gets the cable
	 * @return the cable
	 */
	public String getCable()
	{
		return cable;
	}

    /**
     * Sets the CPU device.
     * @param cpuDevice CPU device name
     */
    public void setCPUDevice( String cpuDevice )
    {
        changed |= this.cpuDevice == null || !this.cpuDevice.equals(cpuDevice);
        this.cpuDevice = cpuDevice;
    }
    
    /**
     * Gets the CPU device.
     * @return CPU device name
     */
    public String getCPUDevice()
    {
        return cpuDevice;
    }
    
    /**
     * Sets the CPU device JTAG Hub Instance ID.
     * @param cpuDeviceJTAGHubInstanceID CPU device JTAG Hub Instance ID
     */
    public void setCPUDeviceJTAGHubInstanceID( int cpuDeviceJTAGHubInstanceID )
    {
        // IDs are plain ints and default to 0 until set or loaded.
        changed |= this.cpuDeviceJTAGHubInstanceID != cpuDeviceJTAGHubInstanceID;
        this.cpuDeviceJTAGHubInstanceID = cpuDeviceJTAGHubInstanceID;
    }
    
    /**
     * Gets the CPU device JTAG Hub Instance ID.
     * @return CPU device JTAG Hub Instance ID
     */
    public int getCPUDeviceJTAGHubInstanceID()
    {
        return cpuDeviceJTAGHubInstanceID;    
    }

    /**
     * Sets the text (instruction) memory device.
     * @param textMemoryDevice Text (instruction) memory device name
     */
    public void setTextMemoryDevice( String textMemoryDevice )
    {
        changed |= this.textMemoryDevice == null || !this.textMemoryDevice.equals(textMemoryDevice);
        this.textMemoryDevice = textMemoryDevice;
    }
    
    /**
     * Gets the text (instruction) memory device.
     * @return Text (instruction) memory device name
     */
    public String getTextMemoryDevice()
    {
        return textMemoryDevice;
    }
    
    /**
     * Sets the text (instruction) memory start offset.
     * @param textMemoryStartOffset Text (instruction) memory start offset
     */
    public void setTextMemoryStartOffset( long textMemoryStartOffset )
    {
        changed |= this.textMemoryStartOffset != textMemoryStartOffset;
        this.textMemoryStartOffset = textMemoryStartOffset;
    }
    
    /**
     * Gets the text (instruction) memory start offset.
     * @return Text (instruction) memory start offset
     */
    public long getTextMemoryStartOffset()
    {
        return textMemoryStartOffset;
    }

    /**
     * Sets the data memory device.
     * @param dataMemoryDevice Data memory device name
     */
    public void setDataMemoryDevice( String dataMemoryDevice )
    {
        changed |= this.dataMemoryDevice == null || !this.dataMemoryDevice.equals(dataMemoryDevice);
        this.dataMemoryDevice = dataMemoryDevice;
    }
    
    /**
     * Gets the data memory device.
     * @return Data memory device name
     */
    public String getDataMemoryDevice()
    {
        return dataMemoryDevice;
    }
    
    /**
     * Sets the data memory start offset.
     * @param dataMemoryStartOffset Data memory start offset
     */
    public void setDataMemoryStartOffset( long dataMemoryStartOffset )
    {
        changed |= this.dataMemoryStartOffset != dataMemoryStartOffset;
        this.dataMemoryStartOffset = dataMemoryStartOffset;
    }

    /**
     * Gets the data memory start offset.
     * @return Data memory start offset
     */
    public long getDataMemoryStartOffset()
    {
        return dataMemoryStartOffset;
    }
    
    /**
     * Sets whether the memory configuration is required for the system.
     * @param memoryConfigRequired whether the memory configuration is required for the system
     */
    public void setMemoryConfigRequired(boolean memoryConfigRequired)
    {
        // This setter and setSystemInfo do not mark the config as changed.
        this.memoryConfigRequired = memoryConfigRequired;
    }
    
    /**
     * Gets whether the memory configuration is required for the system.
     * @return whether the memory configuration is required for the system
     */
    public boolean isMemoryConfigRequired()
    {
        return memoryConfigRequired;
    }

	/**
	 * Sets the terminal device.
	 * @param terminalDevice device name of the JTAG Terminal
	 */
	public void setTerminalDevice(String terminalDevice)
	{
        // Unlike the cable setter, null to null is not a change here.
        if (this.terminalDevice == null)
        {
            changed |= terminalDevice != null;
        }
        else
        {
            changed |= !this.terminalDevice.equals(terminalDevice);
        }
        
        this.terminalDevice = terminalDevice;
	}

	/**
	 * Gets the terminal device.
	 * @return device name of the JTAG Terminal
	 */
	public String getTerminalDevice()
	{
		return terminalDevice;
	}

    /**
     * Sets the terminal device JTAG Hub Instance ID.
     * @param terminalDeviceID Terminal device JTAG Hub Instance ID
     */
    public void setTerminalDeviceID(int terminalDeviceID)
    {
        changed |= this.terminalDeviceID != terminalDeviceID;
        this.terminalDeviceID = terminalDeviceID;
    }
    
    /**
     * Gets the terminal device JTAG Hub Instance ID.
     * @return Terminal device JTAG Hub Instance ID
     */
    public int getTerminalDeviceID()
    {
        return terminalDeviceID;    
    }

	/**
	 * Gets the sample system title.
	 * @return Sample system title
	 */
	public String getSampleSystemTitle()
	{
		return sampleSystemTitle;
	}

	/**
	 * Sets the sample system title.
	 * @param sampleSystemTitle Sample system title
	 */
	public void setSampleSystemTitle(String sampleSystemTitle)
	{
        if (this.sampleSystemTitle == null)
        {
            changed |= sampleSystemTitle != null;
        }
        else
        {
            changed |= !this.sampleSystemTitle.equals(sampleSystemTitle);
        }
        
        this.sampleSystemTitle = sampleSystemTitle;
	}

    /**
     * Gets the SOF file name.
     * @return SOF file name
     */
    public String getSOFFileName()
    {
        return sofFileName;
    }

    /**
     * Sets the SOF file name.
     * @param SOFFileName SOF file name
     */
    public void setSOFFileName(String SOFFileName)
    {
        if (sofFileName == null)
        {
            // From an unset name, setting an empty string is not a change, matching save writing
            // empty text for null. Once a name is stored, any different value counts, including
            // null.
            changed |= (SOFFileName != null) && (SOFFileName.length() > 0);
        }
        else
        {
            changed |= !sofFileName.equals(SOFFileName);
        }
        
        sofFileName = SOFFileName;
    }

    /**
     * Gets the JDI file name.
     * @return JDI file name
     */
    public String getJDIFileName()
    {
        return jdiFileName;
    }

    /**
     * Sets the JDI file name.
     * @param JDIFileName JDI file name
     */
    public void setJDIFileName(String JDIFileName)
    {
        if (jdiFileName == null)
        {
            changed |= (JDIFileName != null) && (JDIFileName.length() > 0);
        }
        else
        {
            changed |= !jdiFileName.equals(JDIFileName);
        }
        
        jdiFileName = JDIFileName;
    }
    
    /**
     * Gets whether the system config is valid.
     * For the config to be valid,
     * the CPU device and memory devices (if required) need to be currently
     * set.
     * @return true if the system config is valid.
     */
    public boolean isValid()
    {
        // The text and data devices are checked only when memory config is required; offsets and
        // the terminal are never checked.
        return (cpuDevice != null) && 
                (!memoryConfigRequired || ((textMemoryDevice != null) && (dataMemoryDevice != null)));
    }

    /**
     * Saves the system config to the given XML DOM Element.
     * 
     * @param doc XML Document where the element belong
     * @param parent XML parent element for the system
     * @return true if save was successful; false otherwise
     */
    public boolean save(Document doc, Element parent)
    {
        // Verify system config is valid
        if (!this.isValid())
        {
            // Nothing is written to the parent and the changed flag is kept when invalid.
            return false;
        }

        Element elemSystem;
        Element elemSysInfo;
        Element elemCable;
        Element elemCPU;
        Element elemTerminal;
        
        // Create system element
        elemSystem = (Element) parent.appendChild(doc.createElement(SYSTEM_ELEMENT));

        // Create system info element
        elemSysInfo = (Element) elemSystem.appendChild(doc.createElement(SYSTEM_INFO_ELEMENT));
        // Load does not read this attribute.
        elemSysInfo.setAttribute("filepath", "true");
        // Save needs a system info object, from setSystemInfo or an earlier load; with none set
        // this call throws a NullPointerException, after the system and system_info elements are
        // already appended to the parent.
        elemSysInfo.appendChild(doc.createTextNode(systemInfo.getSystemFileName()));
        
        // Create sample system title element
        if (sampleSystemTitle != null && sampleSystemTitle.length() > 0)
        {
            Element elemSampleSystemTitle = (Element) elemSystem.appendChild(doc.createElement(SAMPLE_SYSTEM_TITLE_ELEMENT));
            elemSampleSystemTitle.appendChild(doc.createTextNode(sampleSystemTitle));
        }
        
        // Create system SOF element
        Element elemSystemSOF = (Element) elemSystem.appendChild(doc.createElement(SYSTEM_SOF_ELEMENT));
        elemSystemSOF.setAttribute("filepath", "true");
        // A missing SOF name is written as empty text. Load reads empty text, or no text node at
        // all, back as null.
        elemSystemSOF.appendChild(doc.createTextNode(
                (sofFileName != null) && (sofFileName.length() > 0) ? sofFileName : ""));
        
        // Create system JDI element
        Element elemSystemJDI = (Element) elemSystem.appendChild(doc.createElement(SYSTEM_JDI_ELEMENT));
        elemSystemJDI.setAttribute("filepath", "true");
        elemSystemJDI.appendChild(doc.createTextNode(
                (jdiFileName != null) && (jdiFileName.length() > 0) ? jdiFileName : ""));
        
        // Create cable element
        elemCable = (Element) elemSystem.appendChild(doc.createElement(CABLE_ELEMENT));
		if (cable != null)
		{
			elemCable.appendChild(doc.createTextNode(cable));
		}
		else
		{
			// A missing cable is written as the literal text "null", and load maps it back at the
			// equals check. A cable actually named "null" therefore reloads as null.
			elemCable.appendChild(doc.createTextNode("null"));
		}

        // Create CPU element
        elemCPU = (Element) elemSystem.appendChild(doc.createElement(CPU_ELEMENT));

        // Add JTAGHubInstanceID attribute
        elemCPU.setAttribute(JTAG_ID_ATTRIBUTE, String.valueOf(cpuDeviceJTAGHubInstanceID));

        elemCPU.appendChild(doc.createTextNode(cpuDevice));

        // Create memory usage elements if required
        if (memoryConfigRequired)
        {
            // Sections are written only when required. Load turns memory config off when it does
            // not find exactly two sections.
            saveELFSection(doc, elemSystem, "text", textMemoryDevice, textMemoryStartOffset);
            saveELFSection(doc, elemSystem, "data", dataMemoryDevice, dataMemoryStartOffset);
        }

        // Create JTAG Terminal element
        elemTerminal = (Element) elemSystem.appendChild(doc.createElement(TERMINAL_ELEMENT));
        
        // Add JTAGHubInstanceID attribute
        elemTerminal.setAttribute(JTAG_ID_ATTRIBUTE, String.valueOf(terminalDeviceID));
        
        // An empty terminal name reads back as having no text node, so load sets the device to
        // null and the ID to -1 rather than keeping the saved ID.
        elemTerminal.appendChild(doc.createTextNode(
        		(terminalDevice != null) ? terminalDevice : ""));

        // Cleared only after a successful save, so a refused save still reports unsaved changes.
        changed = false;

        return true;
    }


    /**
     * Loads the system config from the given XML DOM Element.
     * 
     * @param doc XML Document where the element belong
     * @param parent XML parent element for the system
     * @throws ConfigurationSerializeException
     */
    public void load(Document doc, Element parent) throws ConfigurationSerializeException
    {
        // Get system element
        Element elemSystem = (Element) getElementsByTagName(parent, SYSTEM_ELEMENT, 1).item(0);

        // Get system JDI element
        String tmpSystemJDI;
        try
        {
            Element elemSystemJDI = (Element) getElementsByTagName(elemSystem, SYSTEM_JDI_ELEMENT, 1).item(0);

            tmpSystemJDI = getElementText(elemSystemJDI);
            jdiFileName = (tmpSystemJDI != null) && (tmpSystemJDI.length() > 0) ? tmpSystemJDI : null;
        }
        catch (ConfigurationSerializeException cse)
        {
            jdiFileName = null;
        }
        
        // Get system info element, falling back to the system PTF element
        String systemInfoFileName;
        Element elemSysInfo;
        try
        {
            // Exactly one system_info element is required. When it is missing or duplicated,
            // exactly one system_ptf is read instead. If that also fails, the exception ends the
            // load.
            elemSysInfo = (Element) getElementsByTagName(elemSystem, SYSTEM_INFO_ELEMENT, 1).item(0);
        }
        catch (ConfigurationSerializeException cse)
        {
            elemSysInfo = (Element) getElementsByTagName(elemSystem, SYSTEM_PTF_ELEMENT, 1).item(0);
        }
        
        systemInfoFileName = getElementText(elemSysInfo);
        // The JDI element is read first because its name, or null, is passed in here along with
        // the system file name. Moving the JDI block below this call would pass a stale value.
        systemInfo = SystemInfo.createNewSystemInfo(systemInfoFileName, jdiFileName);

        // Get cable element and value
        Element elemCable = (Element) getElementsByTagName(elemSystem, CABLE_ELEMENT, 1).item(0);
        cable = getElementText(elemCable);
        // The cable element and its text are required; either missing throws out of load.
        if (cable.equals("null"))
		{
			cable = null;
		}

        // Get CPU element and value
        try
        {
            Element elemCPU = (Element) getElementsByTagName(elemSystem, CPU_ELEMENT, 1).item(0);
            cpuDevice = getElementText(elemCPU);
            cpuDeviceJTAGHubInstanceID = Integer.parseInt(elemCPU.getAttribute(JTAG_ID_ATTRIBUTE));
        }
        catch (ConfigurationSerializeException cse)
        {
            // A missing, duplicated or empty processor element leaves cpuDevice null, so isValid
            // is false and a later save writes nothing.
            cpuDevice = null;
            cpuDeviceJTAGHubInstanceID = 0;
        }
        catch (NumberFormatException nfe)
        {
            // Attribute missing or not a number, so use a default value
            cpuDeviceJTAGHubInstanceID = 0;
        }

        // Get the JTAG Terminal IDs
        Element elemTerminal = (Element) getElementsByTagName(elemSystem, TERMINAL_ELEMENT, 1).item(0);
        try
        {
            terminalDevice = getElementText(elemTerminal);
            terminalDeviceID = Integer.parseInt(elemTerminal.getAttribute(JTAG_ID_ATTRIBUTE));
        }
        catch (ConfigurationSerializeException cse)
        {
            terminalDevice = null;
            // No terminal text gives an ID of -1. Text with a missing or non-numeric attribute
            // keeps the text and gives 0, since getAttribute returns an empty string when absent
            // and parseInt rejects it.
            terminalDeviceID = -1;
        }
        catch (NumberFormatException nfe)
        {
            // Attribute missing or not a number, so use a default value
            terminalDeviceID = 0;
        }

        // Get sample system title element
        String tmpSampleSystemTitle;
        try
        {
            Element elemSampleSystemTitle = (Element) getElementsByTagName(elemSystem, SAMPLE_SYSTEM_TITLE_ELEMENT, 1).item(0);

            tmpSampleSystemTitle = getElementText(elemSampleSystemTitle);
            sampleSystemTitle =
                (tmpSampleSystemTitle != null) && (tmpSampleSystemTitle.length() > 0) ? tmpSampleSystemTitle : null;
        }
        catch (ConfigurationSerializeException cse)
        {
            sampleSystemTitle = null;
        }

        // Get system SOF element
        String tmpSystemSOF;
        try
        {
            Element elemSystemSOF = (Element) getElementsByTagName(elemSystem, SYSTEM_SOF_ELEMENT, 1).item(0);

            tmpSystemSOF = getElementText(elemSystemSOF);
            sofFileName = (tmpSystemSOF != null) && (tmpSystemSOF.length() > 0) ? tmpSystemSOF : null;
        }
        catch (ConfigurationSerializeException cse)
        {
            sofFileName = null;
        }

        // See if there are any memory elements
        NodeList elfSectionList = null;
        try
        {
            // getElementsByTagName throws unless exactly two elf_section elements exist anywhere
            // under the system element. One or three sections switch memory config off instead of
            // failing the load.
            elfSectionList = getElementsByTagName(elemSystem, ELF_SECTION_ELEMENT, 2);
        }
        catch (ConfigurationSerializeException cse) // Thrown unless exactly 2 elements are found
        {
            // Load only ever clears memoryConfigRequired. When two sections are found it keeps its
            // current value, true by default from the constructor.
            memoryConfigRequired = false;
        }

        // Get memory elements and values (if required)
        if (memoryConfigRequired)
        {
            // Each section must be named "text" or "data", or the load throws. Two sections with
            // the same name leave the other section's fields at their previous values.
            for (int i = 0; i < elfSectionList.getLength(); i++)
            {
                Element elemSection = (Element) elfSectionList.item(i);
                Element elemMemDevice = (Element) getElementsByTagName(elemSection, ELF_SECTION_MEM_DEVICE_ELEMENT, 1).item(0);
                String memDevice = getElementText(elemMemDevice);
                Element elemMemStartOffset = (Element) getElementsByTagName(elemSection, ELF_SECTION_MEM_START_OFFSET_ELEMENT, 1).item(0);
                String memStartOffsetStr = getElementText(elemMemStartOffset);
                long memStartOffset;
                try
                {
                    memStartOffset = Long.parseLong(memStartOffsetStr);
                }
                catch (NumberFormatException nfe)
                {
                    throw new ConfigurationSerializeException("ELF section memory start offset '"+memStartOffsetStr+"' cannot be parsed.");
                }
                String sectionName = elemSection.getAttribute("name");
                if (sectionName.equals("text"))
                {
                    textMemoryDevice = memDevice;
                    textMemoryStartOffset = memStartOffset;
                }
                else if (sectionName.equals("data"))
                {
                    dataMemoryDevice = memDevice;
                    dataMemoryStartOffset = memStartOffset;
                }
                else
                {
                    throw new ConfigurationSerializeException("Unrecognized ELF section name '"+sectionName+"'.");
                }
            }
        }

        // Load assigns fields directly, bypassing the setters, so the flag is cleared explicitly.
        // An exception thrown partway leaves earlier fields updated and the flag untouched.
        changed = false;
    }

    /**
     * Gets the NodeList for the given parent element and element name, 
     * checking that the required number of elements exists. 
     * 
     * @param parent parent element
     * @param elementName name of element to find
     * @param numElements number of elements to return
     * @return NodeList of the elements found
     * @throws ConfigurationSerializeException
     */
    private NodeList getElementsByTagName(Element parent, String elementName, int numElements) throws ConfigurationSerializeException
    {
        // DOM getElementsByTagName matches all descendants in document order, not just direct
        // children. A numElements of -1 skips the count check; otherwise, for example, expecting 2
        // and finding 3 throws.
        NodeList nodeList = parent.getElementsByTagName(elementName);
        if (numElements != -1 && nodeList.getLength() != numElements)
        {
            throw new ConfigurationSerializeException("Invalid system configuration. Expected "+numElements+" '"+elementName+"' element(s).");
        }
        
        return nodeList;
    }
    
    /**
     * Retrieves the text value of an element from its first child text node.
     * 
     * @param element element to retrieve text from
     * @return element text
     */
    private String getElementText(Element element) throws ConfigurationSerializeException
    {
        // Returns the first Text child, which in DOM includes CDATA sections. Other node types
        // such as comments are skipped. Throws for an element with no text child, as an empty
        // element parsed from a file has.
        Node curChildNode = element.getFirstChild();
        while (curChildNode != null)
        {
            if (curChildNode instanceof Text)
            {
                return curChildNode.getNodeValue();
            }
            
            curChildNode = curChildNode.getNextSibling();
        }
        
        throw new ConfigurationSerializeException("Could not find text value in element '"+element.getNodeName()+"'.");
    }

    /**
     * Saves an ELF section memory usage to the given XML DOM parent element.
     * 
     * @param doc XML document
     * @param parent parent element for this section
     * @param sectionName section name
     * @param memDevice memory device name used by this section
     * @param memStartOffset memory start offset used by this section
     */
    private void saveELFSection(Document doc, Node parent, String sectionName, String memDevice, long memStartOffset)
    {
        Element elemSection, elemMemDevice, elemMemStartOffset;

        // Create a section element
        elemSection = (Element) parent.appendChild(doc.createElement(ELF_SECTION_ELEMENT));
        // Load accepts only "text" and "data" here, in either order.
        elemSection.setAttribute("name", sectionName);

        // Create a section's memory device element
        elemMemDevice = (Element) elemSection.appendChild(doc.createElement(ELF_SECTION_MEM_DEVICE_ELEMENT));
        elemMemDevice.appendChild(doc.createTextNode(memDevice));

        // Create a section's memory start offset element
        elemMemStartOffset = 
            (Element) elemSection.appendChild(doc.createElement(ELF_SECTION_MEM_START_OFFSET_ELEMENT));
        // Offsets are written as plain decimal, matching Long.parseLong in load. For example, 4096
        // round-trips, but a hand-edited value like 0x1000 fails the load.
        elemMemStartOffset.appendChild(doc.createTextNode(String.valueOf(memStartOffset)));
    }

    /**
     * @return the systemInfo
     */
    public SystemInfo getSystemInfo()
    {
        return systemInfo;
    }

    /**
     * @param systemInfo the systemInfo to set
     */
    public void setSystemInfo(SystemInfo systemInfo)
    {
        this.systemInfo = systemInfo;
    }
}
