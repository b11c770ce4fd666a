package monitor.systeminfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import monitor.Logger;

/**
 * An object containing information about the Altera FPGA design system that the
 * Monitor Program is testing.
 */
public abstract class SystemInfo {

    // information files
    protected String systemFileName;
    protected String jdiFileName;

    // all of the system components
    protected ArrayList<ProcessorComponent> processorComponents; 
    protected ArrayList<SystemIDComponent> systemIDComponents;
    protected ArrayList<TerminalComponent> terminalComponents;
    protected ArrayList<PeripheralComponent> peripheralComponents;

    // mappings of the system components
    protected ArrayList<SystemComponent> allComponents;
    protected ArrayList<SystemComponent> addressableMemoryComponents;
    protected ArrayList<SystemComponent> addressableNonMemoryComponents;

    // master interfaces for use with getting memories of specific types
    protected String textSectionMasterInterface;
    protected String dataSectionMasterInterface;

    /**
     * Passes a null JDI file name, so getJDIFileName returns null for objects built this way.
     */
    public SystemInfo(String systemFileName)
    throws FileNotFoundException, IOException, SystemInfoParseException {
        this(systemFileName, null);
    }

    /**
     * Builds the component lists, fills them through the subclass's load, rebuilds allComponents,
     * then runs the quick check. Errors from load reach the caller and no object is returned.
     */
    public SystemInfo(String systemFileName, String jdiFileName)
    throws FileNotFoundException, IOException, SystemInfoParseException {
        // A null or empty name is reported as FileNotFoundException before any list is created, so
        // callers need only the declared exceptions.
        if (systemFileName == null ||
            systemFileName.length() == 0) {
                throw new FileNotFoundException("Null or empty file name.");
        }

        this.systemFileName = systemFileName;
        this.jdiFileName = jdiFileName;

        // create memory for all of the system components
        processorComponents = new ArrayList<ProcessorComponent>();
        systemIDComponents = new ArrayList<SystemIDComponent>();
        terminalComponents = new ArrayList<TerminalComponent>();
        peripheralComponents = new ArrayList<PeripheralComponent>();

        // create memory for the mappings of the system components
        allComponents = new ArrayList<SystemComponent>();
        addressableMemoryComponents = new ArrayList<SystemComponent>();
        addressableNonMemoryComponents = new ArrayList<SystemComponent>();

        // load the system information file
        load(systemFileName);

        // update the mappings of the system components
        updateAllComponents();

        // check the validity of the system
        checkSystemInfo();
    }

    /**
     * Returns null instead of throwing; see the two-argument form.
     */
    public static SystemInfo createNewSystemInfo(String systemFileName) {
        return createNewSystemInfo(systemFileName, null);
    }

    /**
     * Returns null for an empty name, for a suffix other than ".ptf", ".qsys" or ".sopcinfo", or
     * when construction fails. Failures are only logged. The suffix test is case-sensitive, so
     * "system.QSYS" gives null.
     */
    public static SystemInfo createNewSystemInfo(String systemFileName, String jdiFileName) {
        if (systemFileName == null ||
            systemFileName.length() == 0) {
                return null;
        }

        SystemInfo systemInfo = null;

        try {
            if (systemFileName.endsWith(".ptf")) {
                systemInfo = new PTFSpecifiedSystemInfo(systemFileName, jdiFileName);
            } else if (systemFileName.endsWith(".qsys")) {
                systemInfo = new QsysSpecifiedSystemInfo(systemFileName, jdiFileName);
            } else if (systemFileName.endsWith(".sopcinfo")) {
                systemInfo = new SopcinfoSpecifiedSystemInfo(systemFileName, jdiFileName);
            }
        } catch (FileNotFoundException ex) {
            Logger.error("ERROR: File not found. (" + ex + ")");
        } catch (IOException ex) {
            Logger.error("ERROR: IO error. (" + ex + ")");
        } catch (SystemInfoParseException ex) {
            Logger.error("ERROR: System information file parsing error. (" + ex + ")");
        }

        return systemInfo;
    }

    public final String getSystemFileName() {
        return systemFileName;
    }

    public final String getJDIFileName() {
        return jdiFileName;
    }

    /**
     * Loads the system components from the given system information file.
     *
     * @param fileName name of the system information file
     * @throws FileNotFoundException
     * @throws IOException
     * @throws SystemInfoParseException
     */
    protected abstract void load(String fileName)
    throws FileNotFoundException, IOException, SystemInfoParseException;

    /**
     * Returns all of the system's processors.
     *
     * @return all of the system's processors
     */
    public final ArrayList<ProcessorComponent> getProcessorComponents() {
        // Returns the internal list itself, not a copy. Changes made through it are not seen by
        // allComponents until updateAllComponents runs again.
        return processorComponents;
    }

    /**
     * Returns all of the system's terminal devices.
     *
     * @return all of the system's terminal devices
     */
    public final ArrayList<TerminalComponent> getTerminalComponents() {
        return terminalComponents;
    }

    /**
     * Returns the terminal devices that are relevant to testing on a particular
     * processor.
     *
     * @param processorName name of the desired processor (eventually needs to be searched for within master names)
     * @return the terminal devices that are relevant to testing on a particular processor
     */
    public final ArrayList<TerminalComponent> getTerminalComponentsForProcessor(String processorName) {
        // Matching is by prefix, so "cpu" matches "cpu/data_master" and also any entry beginning
        // "cpu2/". A terminal is added once for each matching entry, so it can appear more than
        // once.
        if (processorName == null ||
            processorName.length() == 0) {
                return null;
        }

        ArrayList<TerminalComponent> desiredComponents = new ArrayList<TerminalComponent>();

        for (TerminalComponent terminalComponent : terminalComponents) {
            for (String masterNameAndInterface : terminalComponent.getMasterNamesAndInterfaces()) {
                if (masterNameAndInterface.startsWith(processorName)) {
                    desiredComponents.add(terminalComponent);
                }
            }
        }

        return desiredComponents;
    }

    /**
     * Returns all of the system's system IDs.
     * 
     * @return all of the system's system IDs
     */
    public final ArrayList<SystemIDComponent> getSystemIDComponents() {
        return systemIDComponents;
    }

    /**
     * Returns all of the system's peripheral components.
     *
     * @return all of the system's peripheral components
     */
    public final ArrayList<PeripheralComponent> getPeripheralComponents() {
        return peripheralComponents;
    }

    /**
     * Returns all of the addressable memory components.
     *
     * @return all of the addressable memory components
     */
    public final ArrayList<SystemComponent> getAddressableMemoryComponents() {
        return addressableMemoryComponents;
    }

    /**
     * Returns the addressable memory component of the given name.
     *
     * @param componentName name of the desired component (case-insensitive)
     * @return the addressable memory component of the given name
     */
    public final SystemComponent getAddressableMemoryComponent(String componentName) {
        if (componentName == null ||
            componentName.length() == 0) {
                return null;
        }

        // The first case-insensitive match wins when names repeat.
        for (SystemComponent nonMemoryComponent : addressableMemoryComponents) {
            if (nonMemoryComponent.getName().equalsIgnoreCase(componentName)) {
                return nonMemoryComponent;
            }
        }

        return null;
    }

    /**
     * Returns the slave interface of the specified addressable memory component.
     *
     * @param componentAndSlaveInterfaceName full name (with the component name prepended) of the desired slave interface
     * @return the slave interface of the specified addressable memory component
     */
    public final SystemComponentSlaveInterface getAddressableMemorySlaveInterface(String componentAndSlaveInterfaceName) {
        if (componentAndSlaveInterfaceName == null ||
            componentAndSlaveInterfaceName.length() == 0) {
                return null;
        }

        // The name must contain '/'. Without one indexOf gives -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException. It splits at the first slash, so "onchip_mem/s1" gives
        // component "onchip_mem" and interface "s1".
        int slashLocation = componentAndSlaveInterfaceName.indexOf('/');
        String componentName = componentAndSlaveInterfaceName.substring(0, slashLocation);
        String slaveInterfaceName = componentAndSlaveInterfaceName.substring(slashLocation + 1);

        for (SystemComponent nonMemoryComponent : addressableMemoryComponents) {
            if (nonMemoryComponent.getName().equalsIgnoreCase(componentName)) {
                for (SystemComponentSlaveInterface slaveInterface : nonMemoryComponent.getSlaveInterfaces()) {
                    if (slaveInterface.getName().equalsIgnoreCase(slaveInterfaceName)) {
                        return slaveInterface;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the addressable memory components that are relevant to testing
     * on a particular processor.
     *
     * @param processorName name of the desired processor (eventually needs to be searched for within master names)
     * @return the addressable memory components that are relevant to testing on
       a particular processor
     */
    public final ArrayList<SystemComponent> getAddressableMemoryComponentsForProcessor(String processorName) {
        // Same prefix rule and possible duplicates as getTerminalComponentsForProcessor.
        if (processorName == null ||
            processorName.length() == 0) {
                return null;
        }

        ArrayList<SystemComponent> desiredComponents = new ArrayList<SystemComponent>();

        for (SystemComponent memoryComponent : addressableMemoryComponents) {
            for (String masterNameAndInterface : memoryComponent.getMasterNamesAndInterfaces()) {
                if (masterNameAndInterface.startsWith(processorName)) {
                    desiredComponents.add(memoryComponent);
                }
            }
        }

        return desiredComponents;
    }

    /**
     * Returns the addressable memory components that the processor can reach
     * through both its text section and its data section master interfaces.
     *
     * @param processorName name of the desired processor (eventually needs to be searched for within master names)
     * @return the addressable memory components reachable by both the text section and data section master interfaces
     */
    public final ArrayList<SystemComponent> getAddressableTextSectionMemoryComponentsForProcessor(String processorName) {
        // This list is the data-section result. The loop below keeps only components that the
        // text-section master can also reach, so the result is the intersection of both.
        ArrayList<SystemComponent> textSectionMemoryComponents = getAddressableDataSectionMemoryComponentsForProcessor(processorName);
        ArrayList<SystemComponent> desiredComponents = new ArrayList<SystemComponent>();

        // grab the memories that the processor should be able to execute from
        for (SystemComponent memoryComponent : addressableMemoryComponents) {
            // The test is an exact string match on "<processor>/<interface>". For processor "cpu"
            // and interface "instruction_master" it looks for "cpu/instruction_master", unlike the
            // prefix test used by getAddressableMemoryComponentsForProcessor.
            if ( memoryComponent.getMasterNamesAndInterfaces().contains(processorName + "/" + textSectionMasterInterface) &&
                 textSectionMemoryComponents.contains(memoryComponent) ) {
                    desiredComponents.add(memoryComponent);
            }
        }

        return desiredComponents;
    }

    /**
     * Returns the addressable memory components that the processor can reach
     * through its data section master interface.
     *
     * @param processorName name of the desired processor (eventually needs to be searched for within master names)
     * @return the addressable memory components reachable by the data section master interface
     */
    public final ArrayList<SystemComponent> getAddressableDataSectionMemoryComponentsForProcessor(String processorName) {
        ArrayList<SystemComponent> desiredComponents = new ArrayList<SystemComponent>();

        // grab the memories that the processor should be able to data access
        for (SystemComponent memoryComponent : addressableMemoryComponents) {
            if ( memoryComponent.getMasterNamesAndInterfaces().contains(processorName + "/" + dataSectionMasterInterface) ) {
                desiredComponents.add(memoryComponent);
            }
        }

        return desiredComponents;
    }

    /**
     * Returns the slave interfaces of the memory components that the processor
     * can reach through its text section master interface.
     *
     * @param processorName name of the desired processor (eventually needs to be searched for within master names)
     * @return the slave interfaces reachable by the text section master interface
     */
    public final ArrayList<SystemComponentSlaveInterface> getAddressableTextSectionMemorySlaveInterfacesForProcessor(String processorName) {
        // Unlike the component version, this checks each slave interface's own master list and
        // does not require data-section reach. It can return several interfaces of one component.
        ArrayList<SystemComponentSlaveInterface> desiredInterfaces = new ArrayList<SystemComponentSlaveInterface>();

        // grab the memories that the processor should be able to text section access
        for (SystemComponent memoryComponent : addressableMemoryComponents) {
            for (SystemComponentSlaveInterface slaveInterface : memoryComponent.getSlaveInterfaces()) {
                if ( slaveInterface.getMasterNamesAndInterfaces().contains(processorName + "/" + textSectionMasterInterface) ) {
                    desiredInterfaces.add(slaveInterface);
                }
            }
        }

        return desiredInterfaces;
    }

    /**
     * Returns the slave interfaces of the memory components that the processor
     * can reach through its data section master interface.
     *
     * @param processorName name of the desired processor (eventually needs to be searched for within master names)
     * @return the slave interfaces reachable by the data section master interface
     */
    public final ArrayList<SystemComponentSlaveInterface> getAddressableDataSectionMemorySlaveInterfacesForProcessor(String processorName) {
        ArrayList<SystemComponentSlaveInterface> desiredInterfaces = new ArrayList<SystemComponentSlaveInterface>();

        // grab the memories that the processor should be able to data access
        for (SystemComponent memoryComponent : addressableMemoryComponents) {
            for (SystemComponentSlaveInterface slaveInterface : memoryComponent.getSlaveInterfaces()) {
                if ( slaveInterface.getMasterNamesAndInterfaces().contains(processorName + "/" + dataSectionMasterInterface) ) {
                    desiredInterfaces.add(slaveInterface);
                }
            }
        }

        return desiredInterfaces;
    }

    /**
     * Returns all of the addressable non-memory components.
     *
     * @return all of the addressable non-memory components
     */
    public final ArrayList<SystemComponent> getAddressableNonMemoryComponents() {
        return addressableNonMemoryComponents;
    }

    /**
     * Returns the addressable non-memory component of the given name.
     *
     * @param componentName name of the desired component (case-insensitive)
     * @return the addressable non-memory component of the given name
     */
    public final SystemComponent getAddressableNonMemoryComponent(String componentName) {
        if (componentName == null ||
            componentName.length() == 0) {
                return null;
        }

        for (SystemComponent nonMemoryComponent : addressableNonMemoryComponents) {
            if (nonMemoryComponent.getName().equalsIgnoreCase(componentName)) {
                return nonMemoryComponent;
            }
        }

        return null;
    }


    /**
     * Checks if the given address is mapped to a memory device.
     *
     * @param address address to check
     * @return if the given address is mapped to a memory device
     */
    public final boolean isMappedToAddressableMemoryComponents(long address) {
        // Negative addresses are never mapped.
        if (address < 0) {
            return false;
        }

        for (SystemComponent memoryComponent : addressableMemoryComponents) {
            // The range is half-open, from base up to base plus memory size. Base 0x1000 with size
            // 0x100 covers 0x1000 through 0x10FF, and 0x1100 is outside.
            if ( (memoryComponent.getBaseAddress() <= address) &&
                 ((memoryComponent.getBaseAddress() + memoryComponent.getMemorySize()) > address) ) {
                    return true;
            }
        }

        return false;
    }

    /**
     * Checks if the given address is mapped to a non-memory addressable component.
     *
     * @param address address to check
     * @return if the given address is mapped to a non-memory addressable component
     */
    public final boolean isMappedToAddressableNonMemoryComponents(long address) {
        if (address < 0) {
            return false;
        }

        for (SystemComponent nonMemoryComponent : addressableNonMemoryComponents) {
            // Non-memory components are measured by address span rather than memory size. The
            // range is half-open, as in the memory check.
            if ( (nonMemoryComponent.getBaseAddress() <= address) &&
                 ((nonMemoryComponent.getBaseAddress() + nonMemoryComponent.getAddressSpan()) > address) ) {
                    return true;
            }
        }

        return false;
    }

    /**
     * Returns a component of the given name.
     *
     * @param componentName name of the desired component (case-insensitive)
     * @return a component of the given name
     */
    public final SystemComponent getComponent(String componentName) {
        if (componentName == null ||
            componentName.length() == 0) {
                return null;
        }

        // Only processors, system IDs, terminals and peripherals are searched, because these are
        // the only lists updateAllComponents copies into allComponents.
        for (SystemComponent component : allComponents) {
            if (component.getName().equalsIgnoreCase(componentName)) {
                return component;
            }
        }

        return null;
    }

    /**
     * Returns all of the components.
     *
     * @return all of the components
     */
    public final ArrayList<SystemComponent> getAllComponents() {
        return allComponents;
    }

    /**
     * Updates the set of all components.
     */
    protected final void updateAllComponents() {
        // Clearing first keeps repeated calls from adding duplicates. The list order is
        // processors, system IDs, terminals, then peripherals, so on a name clash getComponent
        // returns the earlier kind.
        allComponents.clear();
        allComponents.addAll(processorComponents);
        allComponents.addAll(systemIDComponents);
        allComponents.addAll(terminalComponents);
        allComponents.addAll(peripheralComponents);
    }

    /**
     * Returns a slave interface of the given name in the given component.
     *
     * @param componentAndSlaveInterfaceName full name (with the component name prepended) of the desired slave interface
     * @return a slave interface of the correct name in the correct component
     */
    public final SystemComponentSlaveInterface getSlaveInterface(String componentAndSlaveInterfaceName) {
        if (componentAndSlaveInterfaceName == null ||
            componentAndSlaveInterfaceName.length() == 0) {
                return null;
        }

        String componentName = componentAndSlaveInterfaceName;
        String slaveInterfaceName = "";

        // A slash takes priority over a dot. "a.b/c" splits into component "a.b" and interface
        // "c", and "jtag_uart.avalon_jtag_slave" splits at its first dot.
        int slashLocation = componentAndSlaveInterfaceName.indexOf('/');
        int dotLocation = componentAndSlaveInterfaceName.indexOf('.');
        // With neither separator the whole string is the component name and the interface name
        // stays empty.
        if (slashLocation != -1) {
            componentName = componentAndSlaveInterfaceName.substring(0, slashLocation);
            slaveInterfaceName = componentAndSlaveInterfaceName.substring(slashLocation + 1);
        } else if (dotLocation != -1) {
            componentName = componentAndSlaveInterfaceName.substring(0, dotLocation);
            slaveInterfaceName = componentAndSlaveInterfaceName.substring(dotLocation + 1);
        }

        // Like getComponent, this searches only allComponents, and it returns the first interface
        // match across all components with the given name.
        for (SystemComponent component : allComponents) {
            if (component.getName().equalsIgnoreCase(componentName)) {
                for (SystemComponentSlaveInterface slaveInterface : component.getSlaveInterfaces()) {
                    if (slaveInterface.getName().equalsIgnoreCase(slaveInterfaceName)) {
                        return slaveInterface;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Quickly checks the system for some common mistakes so the user is
     * informed in advance.
     */
    private void checkSystemInfo() {
        Logger.debug("Commencing quick check on system specified by " + systemFileName + "...");

        boolean warningFlag = false;

        /*
         * The system contains multiple processors with the same JTAG Hub
         * Instance ID.
         */
        ArrayList<Integer> JTAGHubInstanceIDs = new ArrayList<Integer>();
        Integer curJTAGHubInstanceID = null;

        // Stops at the first repeated JTAG Hub Instance ID, so the warning is logged once no
        // matter how many processors share an ID.
        for (ProcessorComponent processorComponent : processorComponents) {
            curJTAGHubInstanceID = new Integer(processorComponent.getJTAGHubInstanceID());

            if (JTAGHubInstanceIDs.contains(curJTAGHubInstanceID)) {
                Logger.info("WARNING: The system contains multiple processors with the same " +
                            "JTAG Hub Instance ID. Adding a JDI file to this project's " +
                            "system setting may resolve the issue.");
                warningFlag = true;
                break;
            }

            JTAGHubInstanceIDs.add(curJTAGHubInstanceID);
        }

        if (warningFlag) {
            Logger.info("WARNING: The specified system may cause the Monitor Program to not work as expected.");
        } else {
            Logger.debug("The specified system seems to valid for the Monitor Program.");
        }
    }

}
