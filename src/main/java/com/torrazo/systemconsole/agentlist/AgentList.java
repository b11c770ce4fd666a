package com.torrazo.systemconsole.agentlist;

import com.torrazo.utilities.AltFile;
import com.torrazo.utilities.AltString;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Known agent table. Used to decide which 'service' name to assign a given agent. Described in agentlist.xml file.
 */
public class AgentList
{
   /**
    * Immutable record for one agent, shared by every key it is registered under, so each key
    * returns the same instance.
    */
   public static class AgentInfo
   {
      private final String type;
      private final int mfgCode, typeCode;
      private final String service;

      AgentInfo(final String type, final int mfgCode, final int typeCode, final String service)
      {
         this.type = type;
         this.mfgCode = mfgCode;
         this.typeCode = typeCode;
         // A blank service is stored as null, so callers of getService only need to test for null.
         this.service = AltString.isNotBlank(service) ? service : null;
      }

      /**
       * Return the debug interface type of the agent.
       */
      public String getDebugTypeName()
      {
         return type;
      }

      /**
       * Return the manufacturer code this agent type supports, or -1 if either the manufacturer code or debug type are not assigned.
       */
      public int getMfgCode()
      {
         return mfgCode;
      }

      /**
       * Return the type code this agent type supports, or -1 if either the manufacturer code or debug type are not assigned.
       */
      public int getTypeCode()
      {
         return typeCode;
      }

      /**
       * Get the agent service name. May be null.
       */
      public String getService()
      {
         return service;
      }
   }

   /**
    * Keys are lower-case typeName, shortTypeName and alias names, "j<jtagId>" and "<mfg>:<type>".
    * The map is unmodifiable, and empty if loading failed.
    */
   private static final Map<String, AgentInfo> allAgents;
   private static final String loadErrors;

   /**
    * Loading runs once, at class initialization. Failures never escape; their text is kept for
    * getLoadErrors.
    */
   static
   {
      final AtomicReference<String> errs = new AtomicReference<String>();
      allAgents = loadAgents(errs);
      loadErrors = errs.get();
   }

   private AgentList()
   {
   }

   /**
    * Get the info for an agent by its JTAG id, or null.
    */
   public static AgentInfo getJtagAgentInfo(final int jtagId)
   {
      // The ID is widened as unsigned to match the positive longs used at load time. For example,
      // 0xFFFFFFFF gives "j4294967295", not "j-1".
      final long longJtagId = jtagId & 0xffffffffL;
      final String key = String.format("j%d", longJtagId);
      return getAgentInfo(key);
   }

   /**
    * Get the info for an agent from its encoded id, or null.
    *
    * @param encodedId This is the id returned by the CONFIG_ID register.
    */
   public static AgentInfo getAgentInfo(final int encodedId)
   {
      // Bits 8..18 hold the 11-bit manufacturer code and bits 19..26 the 8-bit type code. For
      // example, 0x80100 gives mfg 1, type 1, key "1:1".
      final int mfgCode = ((encodedId >> 8) & 0x7FF);
      final int typeCode = ((encodedId >> 19) & 0xFF);
      return getAgentInfo(mfgCode, typeCode);
   }

   /**
    * Get the info for an agent by manufacturer and type code, or null.
    */
   public static AgentInfo getAgentInfo(final int mfgCode, final int typeCode)
   {
      // This must match the "%d:%d" key format built in loadAgents.
      final String key = String.format("%d:%d", mfgCode, typeCode);
      return getAgentInfo(key);
   }

   /**
    * Get debug information about any errors loading the agent file resource.
    *
    * @return null if no errors.
    */
   public static String getLoadErrors()
   {
      return loadErrors;
   }

   /**
    * Access the AgentInfo object for the debug type name like "altera_hub". The key is matched in lower case.
    */
   public static AgentInfo getAgentInfo(final String key)
   {
      if (key == null)
      {
         return null;
      }
      // Lower-casing matches the name keys, which are all stored lower case; numeric keys are
      // unaffected.
      return allAgents.get(key.toLowerCase());
   }

   /* Load the agent file, recreate in memory map */
   private static Map<String, AgentInfo> loadAgents(final AtomicReference<String> errs)
   {
      // Any Throwable leaves an empty table and records its message. Schema, typeId-format and
      // duplicate-tag problems are only collected and do not stop the load.
      try
      {
         final String schema = AltFile.readResource(AgentList.class, "agentlist.xsd");
         String agentFile = AltFile.readResource(AgentList.class, "agentlist.xml");
         String testAgentFile = AltFile.readResource(AgentList.class, "testagentlist.xml");
         // The test list is optional and is only spliced in when both files were found.
         if (testAgentFile != null && agentFile != null)
         {
            // Insert the test agents before the closing "</agentlist>" tag
            int index = agentFile.indexOf("</agentlist>");
            agentFile = agentFile.substring(0, index-1) + "\n" + testAgentFile + "\n" + agentFile.substring(index); // Make it human readable
         }
         // This is checked after the splice, which was skipped for a missing agent file.
         if (schema == null || agentFile == null)
         {
            throw new Exception("Agent list and/or schema file not found");
         }
         final StringBuilder errors = new StringBuilder();

         // Validate against schema
         final String[] verrors = AltNodeXML.validateXmlAgainstSchema(agentFile, schema);
         // Schema violations are recorded but not fatal; parsing continues.
         if (verrors != null)
         {
            for (final String verror : verrors)
            {
               errors.append(verror).append('\n');
            }
         }

         final AltNode agentXml = AltNodeXML.xmlFromString(agentFile);
         if (!agentXml.getKey().equals("agentlist"))
         {
            throw new Exception("Agent list file top level is not <agentlist>");
         }
         // The first agent in file order to claim a tag keeps it.
         final Map<String, AgentInfo> agents = new TreeMap<String, AgentInfo>();
         for (final AltNode agent : agentXml.getChildren("agent"))
         {
            // Get type
            final String type = agent.getValue("typeName");
            // Entries without a typeName are skipped silently, with no keys and no error.
            if (type == null || type.isEmpty())
            {
               continue; // Not a real agent
            }

            // Get JTAG ID
            final long jtagId = agent.getValueLong("jtagId");

            // Get mfg+type if available
            int mfgCode = -1, typeCode = -1;
            final String typeId = agent.getValue("typeId");
            if (typeId != null && typeId.length() > 0)
            {
               final String[] parts = typeId.split(":");
               // Anything other than exactly two parts leaves both codes at -1; the agent is still
               // registered by name.
               if (parts.length == 2)
               {
                  // A non-numeric part skips this agent, with an error.
                  try
                  {
                     mfgCode = Integer.valueOf(parts[0]);
                     typeCode = Integer.valueOf(parts[1]);
                  }
                  catch (NumberFormatException nfe)
                  {
                     errors.append(String.format("Agent %s typeId should be mfg:type\n", type));
                     continue;
                  }
               }
               else
               {
                  errors.append(String.format("Agent %s typeId should be mfg:type\n", type));
               }
            }

            // Get service
            final String service = agent.getValue("service");

            final AgentInfo info = new AgentInfo(type, mfgCode, typeCode, service);

            // Get all types to register for this agent. The "typeName" and "shortTypeName" values get a simple string key
            final List<String> tags = new ArrayList<String>();
            // The typeName key comes first, ahead of the numeric, short and alias keys.
            tags.add(type.toLowerCase());

            // If jtagId is available, add a key for that
            if (jtagId > 0)
            {
               // A jtagId of zero or less registers no "j" key.
               final String numericKey = String.format("j%d", jtagId);
               tags.add(numericKey);
            }

            // If type/mfg is available, add a key for that
            if (mfgCode > 0)
            {
               // An mfgCode of 0, or -1 when typeId is absent, registers no "mfg:type" key.
               final String numericKey = String.format("%d:%d", mfgCode, typeCode);
               tags.add(numericKey);
            }

            // Add short name field
            final String shortType = agent.getValue("shortTypeName");
            if (shortType != null && shortType.length() > 0)
            {
               tags.add(shortType.toLowerCase());
            }

            // Add alias fields
            for (final AltNode child : agent.getChildren("alias"))
            {
               final String aliasType = child.getValue("typeName");
               if (aliasType != null && !aliasType.isEmpty())
               {
                  tags.add(aliasType.toLowerCase());
               }
            }

            // Add all keys to the map
            for (final String tag : tags)
            {
               // On a clash the earlier agent keeps the tag. A tag repeated within one agent, such
               // as a shortTypeName equal to typeName, is also reported.
               if (!agents.containsKey(tag))
               {
                  agents.put(tag, info);
               }
               else
               {
                  errors.append(String.format("Two agents use the tag %s", tag));
               }
            }
         }

         // Store this load status, for later
         if (errors.length() > 0)
         {
            // errs stays null when nothing went wrong, so getLoadErrors returns null.
            errs.set(errors.toString());
         }

         // Wrapped so callers cannot alter the shared static table.
         return Collections.unmodifiableMap(agents);
      }
      catch (Throwable e)
      {
         errs.set(e.getMessage());

         return Collections.emptyMap();
      }
   }
}
