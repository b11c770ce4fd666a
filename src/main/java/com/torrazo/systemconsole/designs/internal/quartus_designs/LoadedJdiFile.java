/*
 * Parses a JDI XML stream into a read-only record of SLD agents, endpoints and SOF properties,
 * which the query methods then search. The static loadJdiFile reads SOF properties from the first
 * .sof file entry and the project hash, assignment values and fabric endpoint settings from
 * sld_info elements, and encoded-ID agents from every node element. It then passes these
 * collections to the private constructor, which wraps most of them in unmodifiable views. Lookups
 * go by encoded ID, by hpath prefix plus mfg:type filter, or by fabric plus hpath prefix, and
 * return 0 or null on zero or ambiguous matches. Named agents resolve their service class through
 * a static cache keyed by type string.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.agentlist.AgentList;
import com.torrazo.systemconsole.core.IFileFinder;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.utilities.HPath;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.TclUtilities;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoadedJdiFile implements IJdiFile
{
    /**
     * Attribute read from both sld_info and node elements; elements without it are skipped.
     */
    private static final String HPATH_ATTR = "hpath";
    
    private final File path;
    /**
     * Seeded from the caller's map, then overwritten by values found in the file; stored without
     * an unmodifiable wrapper.
     */
    private final Map<IFileFinder.SofProperty, Object> sofOptions;
    private final List<SldInfo> sldInfos;
    private final Map<HPath, EndpointInfo> endpoints; // keyed on the endpoint's hpath
    /**
     * Keyed by encoded SLD node ID; a later node with the same ID replaces the value but keeps the
     * first entry's iteration position.
     */
    private final Map<Integer, JdiSldAgent> fullSldAgents;
    /**
     * Null when the file has no node elements at all, which is distinct from an empty list where
     * every node was skipped.
     */
    private final List<ISldAgent> standaloneAgents;
    /**
     * When set, getVisibleAgentIds reports no agents.
     */
    private final boolean hasHubController;
    
    /**
     * The stream must hold the whole XML document and sofProps may be null; throws on a parse
     * failure or when the first child is not sld_project_info.
     */
    static LoadedJdiFile loadJdiFile (File jdiPath, InputStream in, Map<IFileFinder.SofProperty, Object> sofProps) throws Exception
    {
        Map<IFileFinder.SofProperty, Object> sofOptions = new EnumMap<IFileFinder.SofProperty, Object>(IFileFinder.SofProperty.class);
        List<SldInfo> sldInfos = new ArrayList<SldInfo>();
        Map<HPath, EndpointInfo> endpoints = new LinkedHashMap<HPath, EndpointInfo>();
        Map<Integer, JdiSldAgent> fullSldAgents = new LinkedHashMap<Integer, JdiSldAgent>();
        List<JdiSldAgentWithName> standaloneAgents = new ArrayList<JdiSldAgentWithName>();
        boolean hasHubController = false;
        
        // Caller properties go in first so that values parsed from the file take precedence.
        if (sofProps != null)
            sofOptions.putAll(sofProps);
        
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or DTDs
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document doc = builder.parse(in);
        // Only the document's first child node is checked for the expected root name.
        Node sldProjectInfo = doc.getFirstChild();
        if (!sldProjectInfo.getNodeName().equals("sld_project_info"))
            throw new Exception("JDI file is corrupted");
        
        // find the .sof file path
        List<Element> fileNodes = XmlHelper.getChildElements(sldProjectInfo, "file_info", "file");
        // Only the first file entry whose path ends in .sof, in any letter case, is used; the
        // break stops the search after it.
        for (Element fileNode : fileNodes)
        {
            String path = fileNode.getAttribute("path");
            if (path == null || !path.toLowerCase().endsWith(".sof"))
                continue;
            
            sofOptions.put(IFileFinder.SofProperty.SOF_PATH, path);
            
            String device = fileNode.getAttribute("device");
            if (device != null)
                sofOptions.put(IFileFinder.SofProperty.DEVICE, device);
            
            String usercode = fileNode.getAttribute("usercode");
            // Usercode and checksum are stored only when they parse as integers; otherwise the
            // property is left as the caller set it.
            if (AltString.stringIsInt(usercode))
                sofOptions.put(IFileFinder.SofProperty.JTAG_USERCODE, AltString.stringToInt(usercode));

            String checksum = fileNode.getAttribute("checksum");
            if (AltString.stringIsInt(checksum))
                sofOptions.put(IFileFinder.SofProperty.CHECKSUM, AltString.stringToInt(checksum));
            
            break;
        }
        
        // find the hash id
        List<Element> hashNodes = XmlHelper.getChildElements(sldProjectInfo, "project", "hash");
        if (!hashNodes.isEmpty())
        {
            String hashStr = hashNodes.get(0).getAttribute("md5_digest_80b");
            if (hashStr != null && hashStr.length() > 0)
            {
                // strip off leading 0x
                if (hashStr.startsWith("0x"))
                    hashStr = hashStr.substring(2);
                
                if (hashStr.length() == 20) // must be exactly 80 bits
                    sofOptions.put(IFileFinder.SofProperty.DESIGN_HASH, new BigInteger(hashStr, 16));
            }
        }
        
        // Keep track of agent indices for each fabric.
        Map<String, AtomicInteger> fabricIndices = new HashMap<String, AtomicInteger>();

        // find SLD info details
        List<Element> sldInfoNodes = XmlHelper.getChildElements(sldProjectInfo, "sld_infos", "sld_info");
        for (Element sldInfoNode : sldInfoNodes)
        {
            if (!sldInfoNode.hasAttribute(HPATH_ATTR))
                continue;
            
            String hpathStr = sldInfoNode.getAttribute(HPATH_ATTR);
            if (hpathStr == null)
                continue;
            HPath hpath = new HPath(hpathStr);
            
            List<Element> valueNodes = XmlHelper.getChildElements(sldInfoNode, "assignment_values", "assignment_value");
            
            for (Element valueNode : valueNodes)
            {
                String valueStr = valueNode.getAttribute("text");
                // Tokens pair up as name/value, so "a 1 b 2 c" yields {a=1, b=2} and the unpaired
                // trailing token is dropped.
                String[] valueStrs = valueStr.split("\\s+");
                Map<String, String> values = new LinkedHashMap<String, String>();
                // pull all names/values into a Map
                for (int i = 0; i < valueStrs.length-1; i += 2)
                    values.put(valueStrs[i], valueStrs[i+1]);
                
                if (!values.isEmpty())
                    sldInfos.add(new SldInfo(hpath, values));
            }
            
            List<Element> paramNodes = XmlHelper.getChildElements(sldInfoNode, "parameters", "assignment");

            Map<String, String> parameters = new LinkedHashMap<String, String>();
            for (Element paramNode : paramNodes)
            {
                // Names are lowercased so the lookups of sld_node_info, sld_endpoint_type and
                // settings below match regardless of case; values keep their case.
                String nameStr = paramNode.getAttribute("name").toLowerCase();
                String valueStr = paramNode.getAttribute("value");
                parameters.put(nameStr, valueStr);
            }

            Map<String, String> settings = decodeSettingsParameter(parameters);
            if (settings != null) // this is a regular fabric agent
            {
                String fabric = settings.get("fabric");
                if (fabric != null)
                {
                    AtomicInteger indexRef = fabricIndices.get(fabric);
                    if (indexRef == null)
                    {
                        indexRef = new AtomicInteger();
                        fabricIndices.put(fabric, indexRef);
                    }
                    // Stored as a string in the decoded settings map, overriding any index key
                    // from the file; three endpoints in fabric x get 1, 2, 3, and another fabric
                    // starts again at 1.
                    settings.put("index", Integer.toString(indexRef.incrementAndGet()));

                    EndpointInfo info = new EndpointInfo(hpath, settings);
                    // Keyed by hpath, so a later sld_info with the same hpath replaces the earlier
                    // endpoint.
                    endpoints.put(hpath, info);
                }
            }
            // The hub test is independent of whether settings decoded, since hub endpoints have
            // endpoint type 1 rather than 0.
            if (isSldHubController(parameters))
                hasHubController = true;
        }
        
        // find top-level agents
        NodeList jdiNodes = doc.getElementsByTagName("node");
        for (int i = 0; i < jdiNodes.getLength(); i++)
        {
            Element nodeElem = (Element) jdiNodes.item(i);

            // Get the encoded id (required)
            String nodeInfoStr = nodeElem.getAttribute("sld_node_info");
            if (nodeInfoStr == null)
                continue;

            int id;
            try
            {
                // Accepts 0x-prefixed hex or decimal; parsing as long then casting keeps the low
                // 32 bits, so 0x80000000 becomes a negative int. An unparsable value skips the
                // node.
                id = (int) (nodeInfoStr.startsWith("0x") ? Long.parseLong(nodeInfoStr.substring(2), 16) : Long.parseLong(nodeInfoStr));
            }
            catch (NumberFormatException nfe)
            {
                continue;
            }

            // Get the hpath (required)
            if (!nodeElem.hasAttribute(HPATH_ATTR))
                continue;
            String hpathStr = nodeElem.getAttribute(HPATH_ATTR);
            if (hpathStr == null)
                continue;

            Map<String, String> params = loadParameters(nodeElem);


            HPath hpath = new HPath(hpathStr);
            // Every node with a valid ID and hpath is recorded here, including those dropped below
            // as Void.
            fullSldAgents.put(id, new JdiSldAgent(id, hpath, params));

            // Get the id pieces
            int mfgCode = (id >> 8) & 0x7ff;
            int typeCode = (id >> 19) & 0xff;
            int instId = id & 0xff;

            // Other mfg codes get a null class; with mfg 0x6e, a type code missing from
            // standaloneTypes passes null and gets the IJtagChannelFactory default.
            Class<?> clazz = mfgCode == 0x6e ? findServiceClass(standaloneTypes.get(typeCode)) : null;
            // Only type code 1 maps to java.lang.Void, so these hub endpoints are kept in
            // fullSldAgents but not in the named list.
            if (clazz == Void.class)
                continue;

            // If the type is a known FPGA type, we want to use the debug name of the type, but strip off anything
            // after the first '.'. Otherwise we're building it from the mfg/type codes.
            String typeName;
            // For example a debug name "abc.def" becomes type name "abc", and an unknown agent
            // becomes "110:3"; instance 5 then gives the name "abc_5" or "110:3_5".
            AgentList.AgentInfo info = AgentList.getAgentInfo(mfgCode, typeCode);
            if (info != null)
                typeName = info.getDebugTypeName().replaceAll("\\..+", "");
            else
                typeName = String.format("%d:%d", mfgCode, typeCode);
            String name = String.format("%s_%d", typeName, instId);
            JdiSldAgentWithName agent = new JdiSldAgentWithName(name, typeName, clazz, id, hpath, params);
            standaloneAgents.add(agent);
        }

        // Null here, rather than an empty list, lets getNamedSldAgents report that the file
        // provides no names at all.
        if (jdiNodes.getLength() == 0)
            standaloneAgents = null;

        return new LoadedJdiFile(jdiPath, sofOptions, sldInfos, endpoints, fullSldAgents, standaloneAgents, hasHubController);
    }
    
    /**
     * Returns null unless sld_node_info and sld_endpoint_type are both exactly "0" and settings is
     * present. Strips one pair of surrounding braces, splits the rest as a Tcl list and hands the
     * items to Utility.listToMap; loadJdiFile later puts an index key into the returned map.
     */
    static Map<String, String> decodeSettingsParameter(Map<String, String> parameters)
    {
        String sldNodeInfo = parameters.get("sld_node_info");
        if (sldNodeInfo == null || !"0".equals(sldNodeInfo))
            return null;

        String sldEndpointType = parameters.get("sld_endpoint_type");
        if (sldEndpointType == null || !"0".equals(sldEndpointType))
            return null;

        String settingsStr = parameters.get("settings");
        if (settingsStr == null)
            return null;

        int settingsLen = settingsStr.length();
        if (settingsLen >= 2 && settingsStr.charAt(0) == '{'
                && settingsStr.charAt(settingsLen - 1) == '}')
            settingsStr = settingsStr.substring(1, settingsLen - 1);

        List<String> settingsList = TclUtilities.splitTclList(settingsStr);
        if (settingsList == null)
            return null;

        return Utility.listToMap(settingsList);
    }

    private final static int SLD_HUB_ENDPOINT_TYPE = 1;

    /**
     * True only for endpoint type "1" whose settings string contains the hub marker as a substring
     * anywhere in it.
     */
    static boolean isSldHubController(Map<String, String> parameters)
    {
        String sldEndpointType = parameters.get("sld_endpoint_type");
        if (!Integer.toString(SLD_HUB_ENDPOINT_TYPE).equals(sldEndpointType))
            return false;
        String settingsStr = parameters.get("settings");
        if (settingsStr == null)
            return false;
        if (!settingsStr.contains("ALTERA_SLD_HUB_CONTROLLER_INTERNAL=1"))
            return false;
        return true;
    }

    /*
     * A map of FPGA-internal type codes to Java service interface names. The special value of *traceCapture 
     * indicates traceCapture or traceMemory control based on available hardware. The special value of
     * java.lang.Void indicates to omit the agent from the named agents.
     */
    private final static Map<Integer,String> standaloneTypes;
    
    /**
     * Keys are type codes that are looked up only for mfg code 0x6e.
     */
    static
    {
        Map<Integer,String> types = new HashMap<Integer, String>();
        types.put(0, "*traceCapture");
        types.put(2, "*traceCapture");
        types.put(3, "IMasterChannelFactory");
        types.put(9, "com.torrazo.systemconsole.issp.IProbeChannelFactory");
        types.put(130, "IMasterChannelFactory");
        types.put(134, "IMasterChannelFactory");
        types.put(SLD_HUB_ENDPOINT_TYPE, "java.lang.Void");
        standaloneTypes = Collections.unmodifiableMap(types);
    }
    
    /**
     * Filled lazily and never cleared; keys include null, and a failed class load caches the
     * default so each type string is resolved at most once.
     */
    private final static Map<String,Class<?>> serviceClasses = new HashMap<String, Class<?>>();
    
    /**
     * Starred names first take a marker from MarkerBuilder, and the marker is kept unless a class
     * with the prefixed starred name loads. Other names start from the IJtagChannelFactory default
     * and are replaced by the loaded class when loading succeeds.
     */
    private static Class<?> findServiceClass(String type)
    {
        Class<?> result = serviceClasses.get(type);
        if (result == null)
        {
            result = IJtagChannelFactory.class;
            if (type != null && type.startsWith("*"))
            {
                result = MarkerBuilder.getMarker(type.substring(1));
            }
            if (type != null)
            {
                try
                {
                    String fullType = type;
                    // A name without a dot, such as IMasterChannelFactory, is qualified with the
                    // core services package; dotted names like java.lang.Void are loaded as given.
                    if (fullType.indexOf('.') <= 0)
                        fullType = "com.torrazo.systemconsole.core.services." + type;
                    result = LoadedJdiFile.class.getClassLoader().loadClass(fullType);
                }
                catch (Exception e)
                {
                    // Keep the default service type.
                }
            }
            serviceClasses.put(type, result);
        }
        return result;
    }
    
    /**
     * Reads the first parameters element anywhere below the node, then every parameter element
     * below it, keeping attribute names in their original case. Returns the shared empty map when
     * none are found, otherwise an unmodifiable map in document order.
     */
    private static Map<String, String> loadParameters(Element nodeElem)
    {
        NodeList params = nodeElem.getElementsByTagName("parameters");
        Element paramsElem = (Element) params.item(0);
        if (paramsElem == null)
            return Collections.emptyMap();
        
        Map<String, String> result = new LinkedHashMap<String, String>();
        
        NodeList paramNodes = paramsElem.getElementsByTagName("parameter");
        for (int i = 0; i < paramNodes.getLength(); ++i) 
        {
            Element paramElem = (Element) paramNodes.item(i);
            String key = paramElem.getAttribute("name");
            String value = paramElem.getAttribute("value");
            if (key != null && value != null)
                result.put(key, value);
        }
        
        if (result.isEmpty())
            return Collections.emptyMap();
        
        return Collections.unmodifiableMap(result);
    }

    /**
     * One instance per non-empty assignment_value of an sld_info; several may share an hpath.
     */
    static class SldInfo
    {
        private final HPath hpath;
        private final Map<String, String> values;
        
        SldInfo (HPath hpath, Map<String, String> values)
        {
            this.hpath = hpath;
            this.values = Collections.unmodifiableMap(values);
        }
        
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(hpath.toString());
            sb.append(" => ");
            sb.append(values.toString());
            return sb.toString();
        }
        
        public HPath getHpath()
        {
            return hpath;
        }
        
        public Map<String, String> getValues()
        {
            return values;
        }
    }
    
    /**
     * Settings are the decoded Tcl list plus the per-fabric index added during loading.
     */
    static class EndpointInfo
    {
        private final HPath hpath;
        private final Map<String, String> settings;
        
        public EndpointInfo (HPath hpath, Map<String, String> settings)
        {
            this.hpath = hpath;
            this.settings = Collections.unmodifiableMap(settings);
        }
        
        @Override
        public String toString ()
        {
            return String.format("%s %s", hpath.toString(), settings.toString());
        }
        
        public HPath getHpath()
        {
            return hpath;
        }
        
        public Map<String, String> getSettings ()
        {
            return settings;
        }
    }
    
    static class JdiSldAgent
    {
        private final int id;
        private final HPath hpath;
        private final Map<String, String> params;
        
        JdiSldAgent(int id, HPath hpath, Map<String, String> params)
        {
            this.id = id;
            this.hpath = hpath;
            // Stored as given; from loadJdiFile this is either the shared empty map or an
            // unmodifiable map.
            this.params = params;
        }

        public int getEncodedId()
        {
            return id;
        }

        public HPath getHpath()
        {
            return hpath;
        }
        
        public Map<String, String> getParams()
        {
            return params;
        }
    }

    /**
     * Kind is the derived type name; type is null when the mfg code is not 0x6e.
     */
    static class JdiSldAgentWithName extends JdiSldAgent implements ISldAgent
    {
        private final String name;
        private final String kind;
        private final Class<?> type;

        JdiSldAgentWithName(String name, String kind, Class<?> type, int id, HPath hpath, Map<String, String> params)
        {
            super(id, hpath, params);
            this.name = name;
            this.kind = kind;
            this.type = type;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public String getKind()
        {
            return kind;
        }

        @Override
        public Class<?> getType()
        {
            return type;
        }
        
        @Override 
        public String toString()
        {
            // For example "abc_5:abc 0x186E05 @ " followed by the hpath.
            return String.format("%s:%s 0x%X @ %s", name, kind, getEncodedId(), getHpath().toString());
        }
    }

    private LoadedJdiFile(File jdiPath, Map<IFileFinder.SofProperty, Object> sofOptions, List<SldInfo> sldInfos, 
            Map<HPath, EndpointInfo> endpoints, Map<Integer, JdiSldAgent> fullSldAgents, List<JdiSldAgentWithName> standalone, 
            boolean hasHubController)
    {
        this.path = jdiPath;
        this.sofOptions = sofOptions;
        this.sldInfos = Collections.unmodifiableList(sldInfos);
        this.endpoints = Collections.unmodifiableMap(endpoints);
        this.fullSldAgents = Collections.unmodifiableMap(fullSldAgents);
        // Null is preserved so getNamedSldAgents can tell a file without node elements from one
        // whose nodes were all filtered out.
        this.standaloneAgents = standalone != null ? Collections.unmodifiableList(standalone) :null;
        this.hasHubController = hasHubController;
    }

    @Override
    public File getFile()
    {
        return path;
    }

    @Override
    public <T> T getSofProperty(IFileFinder.SofProperty key, Class<T> clazz)
    {
        // The check compares the requested class with the property's declared class before
        // reading, so a mismatched request throws even when the property is absent; an absent
        // property otherwise yields null.
        if (!clazz.isAssignableFrom(key.getPropertyClass()))
            throw new ClassCastException();
        return clazz.cast(sofOptions.get(key));
    }

    
    /*
     * Returns SLD agent information for all SLD agents in <jdi_file>, based on 'sld_infos'. 
     */
    @Override
    public List<SldInfo> getSldInfos()
    {
        return sldInfos;
    }
    
    /*
     * Returns SLD agent information for all SLD agents in <jdi_file>, based on the 'node' elements. 
     */
    @Override
    public Collection<JdiSldAgent> getAllSldAgents()
    {
        return fullSldAgents.values();
    }
    
    public boolean hasSldAgents()
    {
        return !fullSldAgents.isEmpty();
    }
    
    /*
     * Returns the integer, encoded ID for all SLD agents visible from the JTAG port. Empty if the design has an SLD hub controller.
     */
    @Override
    public List<Integer> getVisibleAgentIds()
    {
        // A hub controller anywhere in sld_infos hides every agent, even though fullSldAgents
        // still holds them.
        if (hasHubController)
            return Collections.emptyList();
        
        // A fresh copy in the map's insertion order, so callers may modify it.
        List<Integer> result = new ArrayList<Integer>(fullSldAgents.keySet());
        return result;
    }
    
    /*
     * Returns the hpath of the SLD agent with node id 'sldId'.
     */
    @Override
    public HPath getAgentHpath(int sldId)
    {
        JdiSldAgent agent = fullSldAgents.get(sldId);
        return (agent != null) ? agent.getHpath() : null;
    }
    
    /*
     * Returns the fully-encoded, integer ID corresponding to the hpath 'moduleHpath'.
     * Only SLD agents in hierarchical scope of the hpath are considered, and of those, 
     * only those with a mfg:type code in the 'moduleIds' pipe-separated list are considered.
     */
    @Override
    public int getFullSldId(HPath moduleHpath, String moduleIds)
    {        
        // Zero means no unique match: it is returned both when nothing matches and as soon as a
        // second match is found.
        Integer match = null;
        
        for (Map.Entry<Integer, JdiSldAgent> entry : fullSldAgents.entrySet())
        {
            if (!moduleHpath.isPrefixOf(entry.getValue().getHpath()))
                continue;

            int fullId = entry.getKey();
            // Builds decimal "mfg:type" with the same bit layout as loadJdiFile, so moduleIds such
            // as "110:3|110:130" must use decimal codes.
            String idStr = String.format("%d:%d", (fullId >> 8) & 0x7ff, (fullId >> 19) & 0xff);
            boolean idMatch = false;
            for (String moduleId : moduleIds.split("\\|"))
                if (idStr.equals(moduleId))
                    idMatch = true;
            if (!idMatch)
                continue;
                
            if (match != null)
                return 0; // cannot unambiguously disambiguate
            match = fullId;
        }
        
        if (match != null)
            return match;     
        return 0;
    }
    
    @Override
    public Map<String, String> getEndpointSettings(String fabric, HPath moduleHpath)
    {
        // A null fabric matches endpoints of any fabric; null is returned on zero or multiple
        // matches under the hpath.
        EndpointInfo match = null;
        
        for (EndpointInfo endpoint : endpoints.values())
        {
            Map<String, String> settings = endpoint.getSettings();
            if (fabric != null && !fabric.equals(settings.get("fabric")))
                continue;
            if (!moduleHpath.isPrefixOf(endpoint.getHpath()))
                continue;
            if (match != null)
                return null;
            match = endpoint;
        }
        
        if (match != null)
            return match.getSettings();
        
        return null;
    }
    
    /*
     * If the JDI file provides names for these modules, then this field will be non-null.
     */
    @Override
    public List<ISldAgent> getNamedSldAgents()
    {
        // Null when the file had no node elements; otherwise possibly empty, and unmodifiable.
        return standaloneAgents;
    }
}
