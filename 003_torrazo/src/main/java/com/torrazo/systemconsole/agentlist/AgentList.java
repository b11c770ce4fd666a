package com.torrazo.systemconsole.agentlist;

import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/** Agent list
 * Maps agent type names, short type names and "mfg:type" codes to
 * agent information loaded from the agentlist.xml resource.
 */
public class AgentList {

    // Constructor is private
    private AgentList() {
    }

    // A list of known agents
    private static final Map<String, AgentInfo> allAgents;
    private static final String loadErrors;

    // Static initializer
    static {
        // Used as an out-parameter so both static finals are assigned exactly once.
        AtomicReference<String> errs = new AtomicReference<String>();
        allAgents = loadAgents(errs);
        loadErrors = errs.get();
    }

    /** Look up the agent information for the slave
     * @param encodedId the mfg/type code from a header. Note the lower bits are the
     * bit and byte lengths and may be non zero.
     * @return the agent information, or null if the agent is unknown.
      */
    public static AgentInfo getAgentInfo(int encodedId) {
        // Bits 8..18 hold an 11-bit mfg code and bits 19..26 an 8-bit type code. The low 8 bits
        // and anything above bit 26 are ignored. For example (5<<19)|(3<<8)|0x42 gives mfg 3, type
        // 5 and looks up "3:5".
        int mfgCode = (encodedId>>8) & 0x7ff;
        int typeCode = (encodedId>>19) & 0xff;
        return getAgentInfo(mfgCode,typeCode);

    }
    /** look up the agent information
     * @param mfgCode the manufacturers code from the id indent register
     * @param typeCode the agents code from the id indent register
     * @return the agent information, or null if the agent is unknown.
     */
    public static AgentInfo getAgentInfo(int mfgCode, int typeCode) {
        // Decimal "mfg:type" with no padding, the same form loadAgents uses for numeric keys.
        String key = String.format("%d:%d",mfgCode,typeCode);
        return getAgentInfo(key);
    }
    /** Errors detected during load
     * @return any errors from loading the XML file.
     */
    public static String getLoadErrors() {
        return loadErrors;
    }
    public static class AgentInfo {
        private final String type;
        private final int mfgCode;
        private final int typeCode;

        AgentInfo(String type, int mfgCode, int typeCode) {
            this.type = type;
            this.mfgCode = mfgCode;
            this.typeCode = typeCode;
        }
        public String getDebugTypeName() {
            return type;
        }
        public int getMfgCode() {
            return mfgCode;
        }
        public int getTypeCode() {
            return typeCode;
        }
    }
    // Locate the agent from th m/f type name
    public static AgentInfo getAgentInfo(String key) {
        if (null==key) return null;
        // Name tags are stored lower-cased, so name lookups ignore case. Numeric keys are
        // unaffected.
        return allAgents.get(key.toLowerCase());
    }
    private static Map<String,AgentInfo> loadAgents(AtomicReference<String> errs) {
        try {
            String schema = AltFile.readResource(AgentList.class,"agentlist.xsd");
            String agentFile = AltFile.readResource(AgentList.class, "agentlist.xml");
            if (null==schema || null==agentFile) {
                throw new Exception("Agent list and/or schema file not found");
            }
            StringBuilder errors = new StringBuilder();
            // Schema violations are only recorded; loading goes on with the file as parsed.
            String[] verrors = AltNodeXML.validateXmlAgainstSchema(
                    agentFile,schema
                    );
            if (null!=verrors) {
                for (String verror : verrors) {
                    errors.append(verror).append('\n');
                }
            }
            // Scan agent file
            AltNode agentXml = AltNodeXML.xmlFromString(agentFile);
            if (!agentXml.getKey().equals("agentlist")) {
                throw new Exception("Agent list file top level is not <agentlist>");
            }
            Map<String, AgentInfo> agents = new TreeMap<String, AgentInfo>();
            for (AltNode agent : agentXml.getChildren("agent")) {
                String type = agent.getValue("typeName");
                if (null!=type && !type.isEmpty()) {
                    int mfgCode = -1, typeCode =-1;
                    String typeId = agent.getValue("typeId");
                    if (null!=typeId && typeId.length()>0) {
                        String[] parts = typeId.split(":");
                        // "1:2:3" or "12" fails this test. The agent is still registered by name,
                        // with codes -1.
                        if (2==parts.length) {
                            // This slave has both a type and mfg code
                            try {
                                mfgCode = Integer.valueOf(parts[0]);
                                typeCode = Integer.valueOf(parts[1]);
                            } catch (NumberFormatException nfe) {
                                errors.append(String.format(
                                        "Agent %s typeId should be mfg:type\n",type
                                        ));
                                continue;
                            }
                        } else {
                            errors.append(String.format(
                                    "Agent %s typeId should be mfg:type\n",type
                                    ));

                        }
                    }
                    AgentInfo info = new AgentInfo(type,mfgCode,typeCode);
                    List<String> tags = new ArrayList<String>();
                    tags.add(type.toLowerCase());
                    // Only an mfg code above zero gets a numeric key. Agents with no typeId (codes
                    // -1) or mfg 0 can only be found by name.
                    if (mfgCode>0) {
                        String numericKey = String.format("%d:%d",mfgCode,typeCode);
                        tags.add(numericKey);
                    }
                    String shortType = agent.getValue("shortTypeName");
                    if (null!=shortType && shortType.length()>0) {
                        tags.add(shortType.toLowerCase());
                    }
                    // Report tags used by more than one agent
                    for (String tag : tags) {
                        // The first agent to claim a tag keeps it. A later agent that collides
                        // still gets its other tags, and the clash is only recorded as a load
                        // error.
                        if (!agents.containsKey(tag)) {
                            agents.put(tag,info);
                        } else {
                            errors.append(String.format(
                                    "Two agents use the tag %s",tag
                                    ));
                        }
                    }
                }
            }
            // loadErrors stays null when nothing went wrong.
            if (errors.length()>0) {
                errs.set(errors.toString());
            }
            return Collections.unmodifiableMap(agents);
        } catch (Throwable e) {
            errs.set(e.getMessage());
            return Collections.emptyMap();
        }
    }
}
