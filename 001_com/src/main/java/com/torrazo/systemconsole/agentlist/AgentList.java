/*
 * Loads a table of agent types once, from an XML resource checked against an XSD, and answers
 * lookups by type name, short name, or manufacturer and type codes. The static initializer runs
 * loadAgents. It builds a TreeMap in which every tag of an agent points to the same AgentInfo,
 * then keeps the map read-only. Problems found along the way are gathered into one string that
 * getLoadErrors returns. Every lookup ends in getAgentInfo(String), so numeric lookups only
 * succeed for agents loaded with a manufacturer code above zero.
 */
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

public class AgentList
{
  public static class AgentInfo
  {
    private final String type;
    private final int mfgCode;
    private final int typeCode;
    
    AgentInfo(String type, int mfgCode, int typeCode)
    {
      this.type = type;
      this.mfgCode = mfgCode;
      this.typeCode = typeCode;
    }
    
    public String getDebugTypeName()
    {
      return type;
    }
    
    public int getMfgCode()
    {
      return mfgCode;
    }
    
    public int getTypeCode()
    {
      return typeCode;
    }
  }
  
  private static final Map<String, AgentInfo> allAgents; 
  /**
   * Null when loading found no problems. Otherwise it holds newline-joined schema and content
   * messages, or the single exception message if loading aborted.
   */
  private static final String loadErrors;
  
  static {
    AtomicReference<String> errs = new AtomicReference<>();
    allAgents = loadAgents(errs);
    loadErrors = errs.get();
  }
  
  private AgentList()
  {
  }
  
  public static AgentInfo getAgentInfo(int encodedId) {
    // Bits 8–18 hold the manufacturer code and bits 19–26 hold the type code. For example, (5 <<
    // 19) | (110 << 8) gives mfgCode 110, typeCode 5 and the key "110:5".
    int mfgCode = (encodedId >> 8) & 0x7FF;
    int typeCode = (encodedId >> 19) & 0xFF;
    return getAgentInfo(mfgCode, typeCode);
  }
  
  public static AgentInfo getAgentInfo(int mfgCode, int typeCode) {
    String key = String.format("%d:%d", mfgCode, typeCode);
    AgentInfo info = getAgentInfo(key);
    return info;
  }

  public static String getLoadErrors()
  {
    return loadErrors;
  }

  public static AgentInfo getAgentInfo(String key)
  {
    if (key == null) {
      return null;
    }
    // Keys are stored lowercased, so name lookups ignore case; numeric keys are unaffected.
    return allAgents.get(key.toLowerCase());
  }

  private static Map<String, AgentInfo> loadAgents(AtomicReference<String> errs)
  {
    try {
      String schema = AltFile.readResource(AgentList.class, "agentlist.xsd");
      String agentFile = AltFile.readResource(AgentList.class, "agentlist.xml");
      if (schema == null || agentFile == null) {
        throw new Exception("Agent list and/or schema file not found");
      }
      StringBuilder errors = new StringBuilder();
      // Schema violations are only recorded; the file is still parsed and loaded.
      String[] verrors = AltNodeXML.validateXmlAgainstSchema(agentFile, schema);
      if (verrors != null) {
        for (String verror : verrors) {
          errors.append(verror).append('\n');
        }
      }

      AltNode agentXml = AltNodeXML.xmlFromString(agentFile);
      if (!agentXml.getKey().equals("agentlist")) {
        throw new Exception("Agent list file top level is not <agentlist>");
      }
      Map<String, AgentInfo> agents = new TreeMap<>();

      for (AltNode agent : agentXml.getChildren("agent")) {
        String type = agent.getValue("typeName");
        if (type == null || type.isEmpty()) {
          continue;
        }

        // The value -1 stays when typeId is missing or malformed, and such agents get no numeric
        // key. A non-numeric part makes Integer.valueOf throw, which lands in the catch below and
        // empties the whole list.
        int mfgCode = -1;
        int typeCode = -1;

        String typeId = agent.getValue("typeId");
        if (typeId != null && typeId.length() > 0) {
          String[] parts = typeId.split(":");
          if (parts.length == 2) {
            mfgCode = Integer.valueOf(parts[0]);
            typeCode = Integer.valueOf(parts[1]);
          }
          else {
            errors.append(String.format("Agent %s typeId should be mfg:type\n", type));
          }
        }
        AgentInfo info = new AgentInfo(type, mfgCode, typeCode);

        List<String> tags = new ArrayList<>();
        tags.add(type.toLowerCase());

        if (mfgCode > 0) {
          String numericKey = String.format("%d:%d", mfgCode, typeCode);
          tags.add(numericKey);
        }

        String shortType = agent.getValue("shortTypeName");
        if (shortType != null && shortType.length() > 0) {
          tags.add(shortType.toLowerCase());
        }

        for (String tag : tags) {
          // The first agent to claim a tag keeps it; a later duplicate is only reported.
          if (!agents.containsKey(tag)) {
            agents.put(tag, info);
          }
          else {
            errors.append(String.format("Two agents use the tag %s", tag));
          }
        }
      }
      if (errors.length() > 0) {
        errs.set(errors.toString());
      }
      return Collections.unmodifiableMap(agents);
    }
    catch (Throwable e) {
      errs.set(e.getMessage());
      return Collections.emptyMap();
    }
  }
}
