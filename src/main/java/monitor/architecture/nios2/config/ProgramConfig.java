/*
 * Holds the build and load settings for one program of a chosen kind, tracks whether any setter
 * altered them, and writes them to or reads them from a DOM document. Setters OR into one shared
 * changed flag by comparing the new value with the old one. The flag is cleared by save after
 * writing, by load after reading a program element, and by the blank SREC factory. save emits a
 * program element with a type and an options element that holds only the fields relevant to that
 * type. load expects the same shape, throwing ConfigurationSerializeException on a wrong element
 * count or missing text.
 */
package monitor.architecture.nios2.config;

import java.io.File;

import monitor.Globals;
import monitor.architecture.nios2.ConfigurationSerializeException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ProgramConfig
{   
    /**
     * A null type means no program is configured; isValid and therefore save, isCompilable and
     * isLoadable all depend on it.
     */
    private ProgramType progType;

    private String[] sourceFiles; // assembly, C, BSP
    private String startSymbol; // assembly only
    /**
     * load decides the file format with its own local flag, not with this field.
     */
    private boolean isOldNCFFile = false;
    private String compilerFlags; //C only
    private String linkerFlags; //C only
    private boolean emulateUnimplInstructions; //C only
    private boolean useSmallCLibrary; //C only
    private String bspTclFileName; // BSP only

    private String elfFileName; // ELF only
    private String srecFileName; // SREC only

    /**
     * Sticky: once any setter sets it, it stays true until save, load or the blank SREC factory
     * clears it.
     */
    private boolean changed;
    private boolean configurationEnabled = true;
    /**
     * True only for instances built by createBlankSRECProgramConfig.
     */
    private boolean blankSRECConfig = false;

    private static final String NIOS2_CONFIG_ELEMENT = "nios2_config";
    private static final String NIOS2_CONFIG_FILE_VERSION_ATTRIBUTE = "version";
    private static final String CURRENT_NCF_VERSION = "1.0";

    public static final String PROGRAM_ELEMENT = "program";
    public static final String PROGRAM_TYPE_ELEMENT = "type";
    public static final String OPTIONS_ELEMENT = "options";
    public static final String SOURCE_FILES_ELEMENT = "source_files";
    public static final String SOURCE_FILE_ELEMENT = "source_file";
    public static final String ELF_FILE_ELEMENT = "elf_file";
    public static final String SREC_FILE_ELEMENT = "srec_file";
    public static final String START_SYMBOL_ELEMENT = "start_symbol";
    public static final String COMPILER_FLAGS_ELEMENT = "compiler_flags";
    public static final String LINKER_FLAGS_ELEMENT = "linker_flags";
    public static final String EMULATE_UNIMPL_INSTRS_ELEMENT = "emulate_unimpl_instructions";
    public static final String USE_SMALL_C_LIBRARY_ELEMENT = "use_small_c_library";
    public static final String BSP_TCL_SCRIPT = "bsp_settings_tcl_script";
    
    public ProgramConfig()
    {
        //We assume we're a newer config unless we're reading an old config in which we have
        //reset this flag
        isOldNCFFile = false;
    }

    public boolean hasChanged()
    {
        return changed;
    }

    public boolean isValid()
    {
        return progType != null;
    }
    
    public void setOldNCFFile(boolean isOldNCFFile)
    {
        this.isOldNCFFile = isOldNCFFile;
    }

    public boolean isConfigurationEnabled()
    {
        return this.configurationEnabled;
    }

    public void setConfigurationEnabled(boolean flag)
    {
        this.configurationEnabled = flag;
    }

    /**
     * SREC programs are never compilable; ELF needs a non-empty ELF name; the source-based kinds
     * need at least one source file.
     */
    public boolean isCompilable()
    {
        if (!isValid())
            return false;

        switch(progType)
        {
            case ASSEMBLY:
            case C:
            case BSP:
                return sourceFiles != null && sourceFiles.length > 0;
                
            case ELF:
                return elfFileName != null && elfFileName.length() > 0;
                
            case SREC:
                return false;
            default:
                // Reached only by a ProgramType constant not listed in the cases above.
                throw new IllegalStateException("Invalid program type.");
        }
    }
    
    public boolean isLoadable()
    {
        if (!isValid())
            return false;

        switch(progType)
        {
            case ASSEMBLY:
            case C:
            case BSP:
            case ELF:
                // Because the file name setters store empty strings as null, a non-null name here
                // is also non-empty.
                return elfFileName != null && srecFileName != null;
                
            case SREC:
                return srecFileName != null;
                
            default:
                throw new IllegalStateException("Invalid program type.");
        }
    }

    public void setProgramType(ProgramType progType)
    {
        // Uses |= so that setting the same type again cannot clear a change recorded by an earlier
        // setter.
        changed |= this.progType != progType;
        this.progType = progType;
    }
    
    public ProgramType getProgramType()
    {
        return progType;
    }
    
    public void setSourceFiles(String[] sourceFiles)
    {
        // The argument must not be null because its length is read; a first assignment or a length
        // change marks a change, e.g. going from ["a.s"] to ["a.s","b.s"].
        changed |= this.sourceFiles == null || 
                sourceFiles.length != this.sourceFiles.length;
        
        if (!changed)
        {
            // Runs only when the lengths match, and stops at the first differing entry.
            for(int i = 0; i < sourceFiles.length && !changed; i++)
                changed |= !sourceFiles[i].equals(this.sourceFiles[i]);
        }
        
        this.sourceFiles = sourceFiles;
    }
    
    public String[] getSourceFiles()
    {
        return sourceFiles;
    }
    
    public void setStartSymbol(String startSymbol)
    {
        // The very first assignment always counts as a change, even when the value passed is null.
        changed |= this.startSymbol == null || 
                !this.startSymbol.equals(startSymbol);
        
        this.startSymbol = startSymbol;
    }
    
    public String getStartSymbol()
    {
        return startSymbol;
    }
    
    public void setELFFileName(String elfFileName)
    {
        // A new ELF name counts as a change only for ELF or SREC programs; with type ELF and no
        // stored name, even passing "" marks a change.
        changed |= (progType == ProgramType.ELF || progType == ProgramType.SREC) &&
                (this.elfFileName == null || !this.elfFileName.equals(elfFileName));
        
        // The argument must be non-null; an empty name is stored as null, which is what
        // isCompilable and isLoadable test for.
        this.elfFileName = elfFileName.length() > 0 ? elfFileName : null;
    }
    
    public String getELFFileName()
    {
        return elfFileName;
    }
    
    public void setSRECFileName(String srecFileName)
    {
        // Only SREC programs record a change here, and as above an empty name is stored as null.
        changed |= progType == ProgramType.SREC
        		&& (this.srecFileName == null || !this.srecFileName.equals(srecFileName));
        this.srecFileName = srecFileName.length() > 0 ? srecFileName : null;
    }
    
    public String getSRECFileName() 
    {
        return srecFileName;
    }

    public void setCompilerFlags(String compilerFlags)
    {
        changed |= this.compilerFlags == null || 
                !this.compilerFlags.equals(compilerFlags);
        
        this.compilerFlags = compilerFlags;
    }

    public String getCompilerFlags()
    {
        return compilerFlags;
    }

    public void setLinkerFlags(String linkerFlags)
    {
        changed |= this.linkerFlags == null || 
                !this.linkerFlags.equals(linkerFlags);
        
        this.linkerFlags = linkerFlags;
    }
    
    public String getLinkerFlags()
    {
        return linkerFlags;
    }
    
    public void setEmulateUnimplInstructions(boolean emulateUnimplInstructions)
    {
        changed |= this.emulateUnimplInstructions != emulateUnimplInstructions;
        this.emulateUnimplInstructions = emulateUnimplInstructions;
    }
    
    public void setUseSmallCLibrary(boolean useSmallCLibrary)
    {
        changed |= this.useSmallCLibrary != useSmallCLibrary;
        this.useSmallCLibrary = useSmallCLibrary;
    }
    
    public boolean getEmulateUnimplInstructions()
    {
        return emulateUnimplInstructions;
    }
    
    public boolean getUseSmallCLibrary()
    {
        return useSmallCLibrary;
    }

    public String getBspTclFileName() {
        return bspTclFileName;
    }

    public void setBspTclFileName(String bspTclFileName) {
    	// Moving from unset to an empty name is not a change, but the empty string is stored as
    	// given rather than as null.
    	if(this.bspTclFileName == null)
    		changed |= bspTclFileName != null && bspTclFileName.length() > 0;
    	else
        	changed |= !this.bspTclFileName.equals(bspTclFileName);
        this.bspTclFileName = bspTclFileName;
    }

    
    /**
     * Returns false and appends nothing when no program type is set.
     */
    public boolean save(Document doc, Element parent)
    {
        if (isValid())
        {
            Element elemProg = (Element) parent.appendChild(doc.createElement(PROGRAM_ELEMENT));

            Element elemProgType =
                    (Element) elemProg.appendChild(doc.createElement(PROGRAM_TYPE_ELEMENT));
            elemProgType.appendChild(doc.createTextNode(progType.name()));

            Element elemOptions =
                    (Element) elemProg.appendChild(doc.createElement(OPTIONS_ELEMENT));

            // The source_files element is written even when there are no sources, so load always
            // finds exactly one.
            if (progType == ProgramType.ASSEMBLY || progType == ProgramType.C || progType == ProgramType.BSP)
            {
                Element elemSrcFiles =
                        (Element) elemOptions.appendChild(doc.createElement(SOURCE_FILES_ELEMENT));
                
                if (sourceFiles != null)
                {
                    for(int i = 0; i < sourceFiles.length; i++)
                    {
                        Element elemSrcFile =
                                (Element) elemSrcFiles.appendChild(doc.createElement(SOURCE_FILE_ELEMENT));
                        // load does not read this attribute back.
                        elemSrcFile.setAttribute("filepath", "true");
                        elemSrcFile.appendChild(doc.createTextNode(sourceFiles[i]));
                    }
                }
            }
            else if (progType == ProgramType.ELF)
            {
                Element elemELFFile = 
                        (Element) elemOptions.appendChild(doc.createElement(ELF_FILE_ELEMENT));
                // A missing ELF name is written as empty text; load accepts an elf_file with no
                // children and maps empty text back to null.
                elemELFFile.appendChild(doc.createTextNode(elfFileName != null ? elfFileName : ""));
            }
            
            if (progType == ProgramType.ASSEMBLY)
            {
                Element elemStartSym =
                        (Element) elemOptions.appendChild(doc.createElement(START_SYMBOL_ELEMENT));
                elemStartSym.appendChild(doc.createTextNode(startSymbol));
            }
            else if (progType == ProgramType.C)
            {
                // For C programs compilerFlags must be non-null; empty flags omit the element, and
                // load then falls back to "".
                if (compilerFlags.length() > 0)
                {
                	Element elemCompilerFlags =
                            (Element) elemOptions.appendChild(doc.createElement(COMPILER_FLAGS_ELEMENT));
                	elemCompilerFlags.appendChild(doc.createTextNode(compilerFlags));
                }

                if (linkerFlags.length() > 0)
                {
                	Element elemLinkerFlags =
                            (Element) elemOptions.appendChild(doc.createElement(LINKER_FLAGS_ELEMENT));
                	elemLinkerFlags.appendChild(doc.createTextNode(linkerFlags));
                }

                Element elemEmulate =
                        (Element) elemOptions.appendChild(doc.createElement(EMULATE_UNIMPL_INSTRS_ELEMENT));
                // Booleans are written as "true" or "false" and read back with Boolean.valueOf.
                elemEmulate.appendChild(doc.createTextNode(String.valueOf(emulateUnimplInstructions)));
                
                Element elemSmallCLib = 
                        (Element) elemOptions.appendChild(doc.createElement(USE_SMALL_C_LIBRARY_ELEMENT));
                elemSmallCLib.appendChild(doc.createTextNode(String.valueOf(useSmallCLibrary)));
            }
            else if (progType == ProgramType.BSP)
            {
                Element elemBspTcl = 
                        (Element) elemOptions.appendChild(doc.createElement(BSP_TCL_SCRIPT));
                elemBspTcl.setAttribute("filepath", "true");
                // An unset script is written as empty text, which load turns back into null.
                elemBspTcl.appendChild(doc.createTextNode((bspTclFileName != null && bspTclFileName.length() > 0) ? bspTclFileName : ""));
            }
            else if (progType == ProgramType.SREC)
            {
                Element elemSRECFile = 
                        (Element) elemOptions.appendChild(doc.createElement(SREC_FILE_ELEMENT));
                elemSRECFile.appendChild(doc.createTextNode(srecFileName != null ? srecFileName : ""));
            }

            // Reached only after the whole program element has been appended.
            changed = false;
            return true;
        }

        return false;
    }
    
    public void load(Document doc, Element parent) throws ConfigurationSerializeException
    {
        // Stays false, meaning the current format, when the document has no nios2_config element
        // at all.
        boolean isOldNCFFile = false;
        
        //Determine which flavor of NCF file (old vs. new) we're reading in. We need to do this
        //because the format of the old NCF files being different, with some things changed.
        //We look for the version attribute of the NCF file's root element. For old versions,
        //this didn't exist, so it will return the empty string.
        NodeList nodeList = doc.getElementsByTagName(NIOS2_CONFIG_ELEMENT);
        if(nodeList.getLength() > 0)
        {
            Element elemRoot = (Element) nodeList.item(0);
            
            // getAttribute returns an empty string for an absent attribute, so a root element with
            // no version is treated as the older format.
            if(elemRoot.getAttribute(NIOS2_CONFIG_FILE_VERSION_ATTRIBUTE).length() > 0)
            {
                isOldNCFFile = false;
            }
            else
            {
                isOldNCFFile = true;
            }
        }
        
        // The -1 disables the count check; with no program element, load returns leaving every
        // field and the changed flag untouched.
        NodeList progNodeList = getElementsByTagName(parent, PROGRAM_ELEMENT, -1);

        if (progNodeList.getLength() == 0)
            return;

        if (progNodeList.getLength() > 1)
            throw new ConfigurationSerializeException("Invalid program configuration. Expected 1 'program' element(s).");
        
        Element elemProg = (Element) progNodeList.item(0);
        
        Element elemProgType =
                (Element) getElementsByTagName(elemProg, PROGRAM_TYPE_ELEMENT, 1).item(0);
        String progTypeStr = getElementText(elemProgType);
        
        try
        {
            // Enum.valueOf is case-sensitive, so the text must match exactly a name written by
            // save, e.g. "C" or "SREC".
            this.progType = Enum.valueOf(ProgramType.class, progTypeStr);
        }
        catch(IllegalArgumentException ex)
        {
            throw new ConfigurationSerializeException("Invalid program type '" + progTypeStr + "'.");
        }

        Element elemOptions =
                (Element) getElementsByTagName(elemProg, OPTIONS_ELEMENT, 1).item(0);
        
        // Only fields relevant to the loaded type are assigned; fields for other types keep
        // whatever values they already had.
        if (progType == ProgramType.ASSEMBLY || progType == ProgramType.C || progType == ProgramType.BSP)
        {
            Element elemSrcFiles =
                    (Element) getElementsByTagName(elemOptions, SOURCE_FILES_ELEMENT, 1).item(0);
            NodeList srcFilesList = getElementsByTagName(elemSrcFiles, SOURCE_FILE_ELEMENT, -1);
            // Zero source_file elements give an empty array, which isCompilable then reports as
            // not compilable.
            this.sourceFiles = new String[srcFilesList.getLength()];
            
            for(int i = 0; i < sourceFiles.length; i++)
            {
                Element elemSrcFile = (Element) srcFilesList.item(i);
                sourceFiles[i] = getElementText(elemSrcFile);
            }
        }
        else if (progType == ProgramType.ELF)
        {
            Element elemELFFile =
                    (Element) getElementsByTagName(elemOptions, ELF_FILE_ELEMENT, 1).item(0);
            // An element with no children is read as empty instead of making getElementText throw.
            this.elfFileName = elemELFFile.hasChildNodes() ? getElementText(elemELFFile) : "";
            
            if (this.elfFileName.length() == 0)
                this.elfFileName = null;
        }
        else if (progType == ProgramType.SREC)
        {
            Element elemSRECFile = 
                    (Element) getElementsByTagName(elemOptions, SREC_FILE_ELEMENT, 1).item(0);
            // This text is read directly, so an srec_file element with no text child makes load
            // throw.
            this.srecFileName = getElementText(elemSRECFile);
            
            if (this.srecFileName.length() == 0)
                this.srecFileName = null;
        }

        if (progType == ProgramType.ASSEMBLY)
        {
            Element elemStartSym =
                    (Element) getElementsByTagName(elemOptions, START_SYMBOL_ELEMENT, 1).item(0);
            this.startSymbol = getElementText(elemStartSym);
        }
        else if (progType == ProgramType.C)
        {
            try
            {
                Element elemCompilerFlags = (Element) getElementsByTagName(elemOptions, COMPILER_FLAGS_ELEMENT, 1).item(0);
                // Older files get "-g " prepended, so stored flags "-O2" load as "-g -O2".
                if(isOldNCFFile)
                {
                    compilerFlags = "-g " + getElementText(elemCompilerFlags);
                } 
                else
                {
                    compilerFlags = getElementText(elemCompilerFlags);
                }
                    
            }
            catch (ConfigurationSerializeException ex)
            {
                // Catches both a missing or duplicated compiler_flags element and one without
                // text.
                compilerFlags = "";
            }

            try
            {
                Element elemLinkerFlags =
                        (Element) getElementsByTagName(elemOptions, LINKER_FLAGS_ELEMENT, 1).item(0);
                this.linkerFlags = getElementText(elemLinkerFlags);
            }
            catch (ConfigurationSerializeException ex)
            {
                linkerFlags = "";
            }

            // With -1 an absent element is accepted and the option defaults to false;
            // Boolean.valueOf yields true only for "true", ignoring case.
            Element elemEmulate =
                    (Element) getElementsByTagName(elemOptions, EMULATE_UNIMPL_INSTRS_ELEMENT, -1).item(0);
            if (elemEmulate != null)    
                this.emulateUnimplInstructions = Boolean.valueOf(getElementText(elemEmulate));
            else
            	emulateUnimplInstructions = false;
            
            Element elemUseSmallC =
            		(Element) getElementsByTagName(elemOptions, USE_SMALL_C_LIBRARY_ELEMENT, -1).item(0);
            if(elemUseSmallC != null)
            	this.useSmallCLibrary = Boolean.valueOf(getElementText(elemUseSmallC));
            else
              	useSmallCLibrary = false;

        }
        else if (progType == ProgramType.BSP)
        {
        	try {
                Element elemBspTcl = (Element) getElementsByTagName(elemOptions, BSP_TCL_SCRIPT, 1).item(0);
                String tmpBspTcl = getElementText(elemBspTcl);
                bspTclFileName = tmpBspTcl != null && tmpBspTcl.length() > 0 ? tmpBspTcl : null;
        	}
        	catch (ConfigurationSerializeException ex)
        	{
        		// A missing script element or one without text leaves the BSP script unset.
        		bspTclFileName = null;
        	}
        }

        // Values assigned directly to the fields bypass the setters, so the freshly loaded state
        // counts as unchanged.
        changed = false;
    }
    
    private NodeList getElementsByTagName(Element parent, String elementName, int numElements) throws ConfigurationSerializeException
    {
        // Element.getElementsByTagName matches all descendants in document order, not only direct
        // children.
        NodeList nodeList = parent.getElementsByTagName(elementName);
        
        // For example, asking for exactly 1 options element and finding 2, or none, throws.
        if (numElements != -1 && nodeList.getLength() != numElements)
            throw new ConfigurationSerializeException("Invalid program configuration. Expected " + numElements + " '" + elementName + "' element(s).");
        
        return nodeList;
    }
    
    private String getElementText(Element element) throws ConfigurationSerializeException
    {
        // Returns only the first Text child, a CDATA section included, and skips other kinds of
        // child node; an empty text node yields "".
        for(Node curChildNode = element.getFirstChild(); curChildNode != null; curChildNode = curChildNode.getNextSibling())
        {
            if (curChildNode instanceof Text)
                return curChildNode.getNodeValue();
        }

        throw new ConfigurationSerializeException("Could not find text value in element '" + element.getNodeName() + "'.");
    }
    
    public boolean isBlankSRECConfig()
    {
        return blankSRECConfig;
    }
    
    /**
     * Builds an SREC config pointing at blank.srec in the monitor program root directory, then
     * clears the changed flag that its own setter calls had raised.
     */
    public static ProgramConfig createBlankSRECProgramConfig()
    {
        ProgramConfig newProgramConfig = new ProgramConfig();
        newProgramConfig.setProgramType(ProgramType.SREC);
        String blankSRECFilename = (Globals.gHost.getMonitorProgramRootDir() + File.separator + "blank.srec");
        newProgramConfig.setSRECFileName(blankSRECFilename);
        newProgramConfig.blankSRECConfig = true;
        newProgramConfig.changed = false;
        return newProgramConfig;
    }
}
