package com.torrazo.systemconsole.designs.internal;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.designs.core.IDesign;
import com.torrazo.systemconsole.designs.internal.hybrid.DeviceLinker;
import com.torrazo.systemconsole.designs.internal.quartus_designs.IQuartusDesign;
import com.torrazo.systemconsole.designs.internal.quartus_designs.QuartusDesign;
import com.torrazo.systemconsole.designs.internal.quartus_designs.SOFFile;
import com.torrazo.systemconsole.designs.internal.sof.LoadedSofFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Various helper commands for each system node that has the IDesign
 * interface.
 */
public class DesignDecorator {

    /**
     * Returns a new DesignDecorator if node has a direct IDesign
     * result, or null otherwise.  (This sort of test helps
     * the command manager know whether a DesignDecorator is relevant
     * or not. )
     */
    public static DesignDecorator create(ISystemNode node) {
        // Route.THIS limits the lookup to this node itself, so only a node that directly carries
        // IDesign gets the decorator. A null return tells the caller that these commands do not
        // apply to the node.
        IDesign des = node.getInterface(IDesign.class, IInterfaceContext.Route.THIS);
        if (des != null)
            return new DesignDecorator(des);
        return null;
    }
    
    /**
     * Commands on this object will operate on the provided
     * IDesign object.
     */
    private DesignDecorator(IDesign design) {
        this.design = design;
    }
    
    /**
     * Create a new instance of this design with the given instance name.
     * @return the path of the instantiated device.
     */
    @ISystemPlugin.Command(name="instantiate", help="DESIGN_INSTANTIATE", requiredParams=0)
    public String intantiate(String instanceName) {
        // requiredParams=0 lets the command run without an instance name. The result is the path
        // of the node that DeviceLinker creates.
        ISystemNode n = DeviceLinker.instantiate(design, instanceName);
        return n.getPath();
    }

    /**
     * Get a list of warnings that were emitted in creating this design.
     * 
     * @return A possibly empty list of strings.
     */
    @ISystemPlugin.Command(name="get_warnings",help="DESIGN_GET_WARNINGS")
    public List<String> getWarnings() {
        // Only Quartus designs carry warnings. Any other design, or a null or empty list, gives an
        // immutable empty list, so callers never see null.
        List<String> warnings = design instanceof IQuartusDesign ? 
                ((IQuartusDesign)design).getWarnings() : 
                null;
        return warnings == null || warnings.isEmpty() ? Collections.<String>emptyList() : warnings;                
    }

    /**
     * Extracts the various debug files embedded within the sof file.
     * 
     * @param zipPath Zip file into which results will be placed.
     * @throws IOException
     */
    @ISystemPlugin.Command(name="extract_debug_files", remoteSafe=false, help="DESIGN_EXTRACT_DEBUG_FILES")
    public void extractDebugFiles(String zipPath) throws IOException {
        ISystemNode designNode = design.getNode();
        SOFFile sofFile = null;
        // The first child that exposes SOFFile on itself is used. Later children are not examined.
        for (ISystemNode child : designNode.getChildren()) {
            sofFile = child.getInterface(SOFFile.class, IInterfaceContext.Route.THIS);
            if (sofFile != null)
                break;
        }
        if (sofFile == null) {
            throw new RuntimeException("Cannot find a sof file within this design.");
        }
        LoadedSofFile sof = LoadedSofFile.read(sofFile.openFile(), false);
        try (OutputStream zipFileStream = new FileOutputStream(new File(zipPath))) {
            sof.extractToZip(zipFileStream);
        }
    }

    /**
     * Updates the sof file by adding or removing files from the data section.
     * This isn't terribly efficient, as it has to load and re-write the entire
     * sof file.  Supply a sub-set of strings referencing the files to be
     * included.  Files will be copied into the sof file.  If you wish to 
     * remove files, simply prepend with a single '~'.  e.g.
     * 
     * <pre>
     * design my_design :
     *   update_debug_files("/home/me/hello.txt", "~/home/me/old_file.txt")
     * </pre>
     * 
     * @throws IOException 
     */
    @ISystemPlugin.Command(name="update_debug_files", remoteSafe=false, help="DESIGN_UPDATE_DEBUG_FILES", experimental=true, varargs=true)
    public void updateDebugFiles(List<String> names) throws IOException {
        ISystemNode designNode = design.getNode();
        SOFFile sofFile = null;
        for (ISystemNode child : designNode.getChildren()) {
            sofFile = child.getInterface(SOFFile.class,IInterfaceContext.Route.THIS);
            if (sofFile != null)
                break;
        }
        if (sofFile == null) {
            throw new RuntimeException("Cannot find a sof file within this design.");
        }
        File origSofFile = sofFile.getFile();
        LoadedSofFile sof = LoadedSofFile.read(origSofFile, false);
        for (String fileName : names) {
            // A leading '~' marks a removal, and only that one character is stripped. For example,
            // "~~a.txt" removes a file named "~a.txt".
            if (fileName.startsWith("~")) {
                sof.removeDesignFile(new File(fileName.substring(1)));
            } else {
                File newFile = new File(fileName);
                sof.addDesignFile(newFile);
            }
        }

        // OK, done with the sof file manipulation.  Write it back to disk.
        File backupSofFile = new File(origSofFile.getPath() + ".bak");
        // Any earlier backup is deleted first so that an existing .bak file does not block the
        // rename. The updated contents are then written under the original path.
        backupSofFile.delete();
        origSofFile.renameTo(backupSofFile);
        try (OutputStream sofStream = new FileOutputStream(origSofFile)) {
            sof.write(sofStream);
        }
    }

    /**
     * requiredParams=1 makes only the output path mandatory. With varargs, the remaining arguments
     * form skipPasses.
     */
    @ISystemPlugin.Command(name="extract_dotty", remoteSafe=false, help="DESIGN_EXTRACT_DOTTY",
            requiredParams=1, varargs=true, experimental=true)
    public void extractDotty(String dotFile, List<String> skipPasses) throws IOException {
        // Only the concrete QuartusDesign can write a dotty graph. Any other IDesign is rejected,
        // and the message includes the node path.
        if (!(design instanceof QuartusDesign)) {
            throw new RuntimeException("Design at " + design.getNode().getPath()
                    + " is not debuggable.");
        }
        QuartusDesign qd = (QuartusDesign)design;
        qd.writeDotty(new File(dotFile), skipPasses);
    }
    
    private final IDesign design;
}
