/*
 * Turns a sopcinfo XML report into one or more design nodes, each tied to a hierarchy path (hpath)
 * from a JDI file. findHpathsForSopcinfos decides which files to load and with which hpaths, using
 * a null list for a single legacy file and an empty list for each of several legacy files.
 * parseSopcinfoFile then reads the report and guesses hpaths from the module paths when none were
 * given. It makes one node per hpath, hands each to the loader, and attaches warning badges. Every
 * node made from one file shares the same parsed report and parameters.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.sopcreport.EnsembleReport;
import com.torrazo.sopcreport.ModuleReport;
import com.torrazo.systemconsole.core.IFileFinder;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.internal.core.SystemNodeBadge;
import com.torrazo.systemconsole.internal.core.SystemNodeBadger;
import com.torrazo.systemconsole.internal.utilities.HPath;
import com.torrazo.utilities.AltString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

@ISystemPlugin.Service(name = "sopcinfo_file")
public class SOPCInfoFile extends DesignFileSystemNode {
    /**
     * Null when the node was built from a bare file, or when no hpath could be guessed and the
     * single null entry was used.
     */
    private final HPath hpath;
    /**
     * Registered with SystemNodeBadger in the constructor, so badges that parseSopcinfoFile adds
     * after the import still show up on this node.
     */
    private final SopcInfoBadgeFactory badgeFactory;

    SOPCInfoFile(File file) {
        this(file.getName(), file, new FileFinder(file), null);
    }

    private SOPCInfoFile(String name, File file, IFileFinder ff, HPath hpath) {
        super(name, file, ff);
        // Registers the node under its own class, so interface lookups by SOPCInfoFile.class
        // return it.
        putInterface(SOPCInfoFile.class, this);
        this.badgeFactory = new SopcInfoBadgeFactory();
        SystemNodeBadger.addBadgeFactory(this, this.badgeFactory);
        this.hpath = hpath;
    }

    /**
     * Keeps a growing list and hands out a read-only view of it, so callers cannot add badges
     * except through addBadge; the node argument is ignored.
     */
    static class SopcInfoBadgeFactory implements SystemNodeBadger.IBadgeFactory {

        private final List<SystemNodeBadger.ISystemNodeBadge> badges = new ArrayList<>();

        @Override
        public List<SystemNodeBadger.ISystemNodeBadge> getBadges(ISystemNode node) {
            return Collections.unmodifiableList(this.badges);
        }

        public void addBadge(Level level, String message) {
            this.badges.add(new SystemNodeBadge(level, message));
        }

    }

    @Override
    List<Class<?>> getCopyClasses() {
        // SOPCParameters is listed because parseSopcinfoFile attaches it to each node, and it has
        // to survive a copy.
        return Arrays.asList(SOPCInfoFile.class,SOPCParameters.class);
    }

    public File getSOPCInfo() {
        return getFile();
    }

    public HPath getHpath() {
        return hpath;
    }

    public EnsembleReport createReport() throws IOException {
        return createReport(openFile());
    }

    private static EnsembleReport createReport(File file, IFileFinder ff) throws IOException {
        return createReport(ff.openFile(file));
    }

    /**
     * Reads the whole stream into memory using the platform default charset before parsing. The
     * loop stops when read returns -1, and closing the BufferedReader also closes the stream.
     */
    private static EnsembleReport createReport(InputStream is) throws IOException {
        InputStreamReader reader = new InputStreamReader(is);
        try (BufferedReader br = new BufferedReader(reader)) {
            StringBuilder contents = new StringBuilder();
            char[] buffer = new char[4096];
            for (;;) {
                int n = br.read(buffer);
                if (n <= 0)
                    break;
                contents.append(buffer, 0, n);
            }
            return EnsembleReport.fromXml(contents.toString());
        }
    }

    /**
     * A null hpaths list means a legacy single file, and an empty list means one of several legacy
     * files; both go through the guesser. A non-empty list is used as given with linking enabled,
     * so two supplied paths give two linked nodes.
     */
    static void parseSopcinfoFile(SopcInfoLoader loader, File file, IFileFinder ff,
            IJdiFile jdi, List<HPath> hpaths) throws Exception {
        // jdi is required even when hpaths are supplied, because it is also passed to the loader.
        if (jdi == null) {
            throw new NullPointerException();
        }
        EnsembleReport er = createReport(file, ff);
        SOPCParameters parameters = new SOPCParameters(er);
        boolean sopcFabric = er.isSopcFabric();
        boolean linkPointsValid = true;
        if (hpaths == null || hpaths.isEmpty()) {
            if (hpaths != null) {
                // an empty list marks one of several sopcinfo files in an
                // old style design, so link points cannot be trusted
                linkPointsValid = false;
            }
            hpaths = calculateHpath(jdi, er.getModules(), sopcFabric);
            if (hpaths.size() == 1) {
                // success
            } else if (hpaths.size() > 1) {
                // don't know what to do with multiple paths
                linkPointsValid = false;
                // Keeps only the first guess, so a single node is still created, with linking
                // disabled.
                hpaths = Collections.singletonList(hpaths.get(0));
            } else if (hpaths.isEmpty()) {
                // unable to find
                hpaths = Collections.<HPath> singletonList(null);
            }
        }
        int n = 1;
        for (HPath hpath : hpaths) {
            String name = file.getName();
            // Example: "sys.sopcinfo" with two hpaths gives "sys.sopcinfo#1" and "sys.sopcinfo#2",
            // while a single hpath keeps the plain name.
            if (hpaths.size() > 1) {
                name = String.format("%s#%d", name, n++);
            }
            SOPCInfoFile sif = new SOPCInfoFile(name, file, ff, hpath);
            sif.putInterface(SOPCParameters.class, parameters);
            boolean deepConnectionsMissing = loader.importSopcinfoFile(sopcFabric, hpath,
                    linkPointsValid, sif, er, jdi);
            // This badge covers both the several-legacy-files case and the case where several
            // hpaths were guessed.
            if (!linkPointsValid) {
                sif.badgeFactory.addBadge(Level.SEVERE, "Multiple instances, linking disabled");
            }
            if (deepConnectionsMissing) {
                sif.badgeFactory.addBadge(Level.WARNING,
                        "Debug connections are missing (sopcinfo file may be broken)");
            }
        }
    }

    private static List<HPath> calculateHpath(IJdiFile jdi, List<ModuleReport> modules,
            boolean sopcFabric) {
        // If two modules share a name, the later module's path overwrites the earlier one.
        Map<String, String> modulePaths = new HashMap<>();
        for (ModuleReport m : modules) {
            modulePaths.put(m.getName(), getModulePath(m, sopcFabric));
        }
        return LegacyHpathGuesser.guessHpath(jdi, modulePaths);
    }

    /**
     * The result keeps insertion order, so new-style keys follow the order of the JDI SLD entries.
     * A null sopcinfos list gives an empty map, but a null warnings list would fail on the first
     * warning.
     */
    static Map<File, List<HPath>> findHpathsForSopcinfos(IJdiFile jdi, List<File> sopcinfos,
            List<String> warnings) {
        if (sopcinfos == null) {
            return Collections.emptyMap();
        }
        boolean newStyle = false;
        // Example: "My_Sys.sopcinfo" becomes the key "my_sys". Files whose names differ only in
        // case collide here, and the last one wins.
        Map<String, File> qsysNameToFile = new LinkedHashMap<>();
        for (File file : sopcinfos) {
            // names are matched case-insensitively
            qsysNameToFile.put(file.getName().toLowerCase().replaceFirst("\\.sopcinfo$", ""), file);
        }

        Map<File, List<HPath>> infosToLoad = new LinkedHashMap<>();
        if (jdi != null) {
            for (LoadedJdiFile.SldInfo sldInfo : jdi.getSldInfos()) {
                // Any SLD entry marks the JDI as new style, even if that entry is skipped below,
                // and that suppresses the legacy fallback.
                newStyle = true;
                Map<String, String> values = sldInfo.getValues();
                String qsysName = values.get("QSYS_NAME");
                String hasSopcinfo = values.get("HAS_SOPCINFO");
                if (qsysName == null || hasSopcinfo == null) {
                    continue;
                }
                // A HAS_SOPCINFO value of zero means the component's sopcinfo was absent, so no
                // file is mapped and only a warning is recorded.
                if (AltString.stringToInt(hasSopcinfo) == 0) {
                    warnings.add(String.format(
                            "%s.sopcinfo not found, debug agents within this component may not function correctly",
                            qsysName));
                } else {
                    File qsysFile = qsysNameToFile.get(qsysName.toLowerCase());
                    // if its not in our list of sopcinfos then
                    // ignore it
                    if (qsysFile == null) {
                        continue;
                    }
                    // several hpaths may map to a single sopcinfo
                    List<HPath> hpaths = infosToLoad.get(qsysFile);
                    if (hpaths == null) {
                        hpaths = new ArrayList<>();
                        infosToLoad.put(qsysFile, hpaths);
                    }
                    hpaths.add(sldInfo.getHpath());
                }
            }
        }
        // not a new style jdi, so fall back to the old approach
        if (!newStyle && sopcinfos.size() >= 1) {
            String message;
            if (sopcinfos.size() == 1) {
                File sopcinfo = sopcinfos.get(0);
                message = "Old style JDI file, legacy loading SOPCINFO file " + sopcinfo.toString();
                // hpath == null signifies a legacy system
                infosToLoad.put(sopcinfo, null);
            } else {
                message = "Old style JDI file, unable to handle multiple SOPCINFO files";
                // empty hpath list signifies multiple sopcinfos
                for (File sopcinfo : sopcinfos) {
                    infosToLoad.put(sopcinfo, Collections.<HPath> emptyList());
                }
            }
            warnings.add(message);
        }
        return infosToLoad;
    }

    /**
     * Example: for a module "cpu", a fabric design gives "the_cpu"; otherwise a path "top.sub.cpu"
     * gives "top|sub|cpu", and a null path falls back to "cpu".
     */
    static String getModulePath(ModuleReport m, boolean sopcFabric) {
        if (sopcFabric) {
            return "the_" + m.getName();
        }
        String path = m.getPath();
        if (path != null) {
            return path.replace('.', '|');
        }
        return m.getName();
    }
}
