package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.IDeviceConnection.Type;
import com.torrazo.systemconsole.core.ISystemPlugin;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IDebugMarker.InfoKey;
import com.torrazo.systemconsole.internal.core.SystemNodeDumper;
import com.torrazo.systemconsole.internal.core.Utility;
import com.torrazo.systemconsole.internal.utilities.HPath;
import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A link point in the SLD identity tree. Holds parent and children so that the
 * overall structure of the link point hierarchy can be maintained.
 *
 * Link points carry the connection type ({@code type} parameter) and
 * the service class ({@code interfaceClass} parameter) that they represent,
 * either of which may be unset.
 */
public class LinkPoint {
  private final List<LinkRelation> parents = new ArrayList<LinkRelation>(1);
  private final List<LinkRelation> children = new ArrayList<LinkRelation>(1);
  
  /**
   * May be null, meaning any
   */
  private Type type;

  private final Map<String,String> userAssign;
  private Class<?> interfaceClass=null;
  private boolean expectLink=true;
  
  static LinkPoint create(IJdiFile jdi,List<String> raw,HPath moduleHpath) {
    Map<String,String> assignments = Utility.listToMap(raw);
    Type t;
      try {
        String type = assignments.get("type").toUpperCase();
        // A type name that is not a Type constant becomes OTHER instead of failing.
        t = Type.valueOf(type);
      } catch (IllegalArgumentException e) {
        t = Type.OTHER;
      }
      Map<InfoKey,String> match = new EnumMap(InfoKey.class);

      // Use hpath for index info
      if (moduleHpath != null) {
        Map<String, String> settings = jdi.getEndpointSettings("ident", moduleHpath);
        String index = settings != null ? settings.get("index") : null;
        // An index of 0 is never stored, so create() never yields a link point matching index 0.
        // Only createSldHub() stores 0 explicitly.
        int connIndex = AltString.stringToInt(index);
        if (connIndex != 0) {
          match.put(InfoKey.CONN_INDEX, Integer.toString(connIndex));
        }
      }
      String purpose = assignments.get("purpose");

      if (AltString.isNotBlank(purpose)) {
        match.put(InfoKey.PURPOSE_ID, purpose);
      }

      // Returning null means the raw entry cannot identify a link. USB accepts a purpose or a
      // nonzero index; every other type needs a nonzero index. Because of this check, addParent
      // below always gets a non-empty match.
      switch (t) {
        case USB:
          if (!(match.containsKey(InfoKey.PURPOSE_ID) || match.containsKey(InfoKey.CONN_INDEX))) {
            // A USB link needs a purpose or an index to identify it
            return null;
          }
          break;
          
        default :
          if (!match.containsKey(InfoKey.CONN_INDEX)) {
            return null;
          }
          break;
      }
      
      LinkPoint result = new LinkPoint(t,null,null);
      result.addParent(null,match);
      return result;
  }
  
  static LinkPoint createSldHub() {
    Map<InfoKey,String> match = new EnumMap(InfoKey.class);
    match.put(InfoKey.CONN_INDEX, Integer.toString(0));
    LinkPoint result = new LinkPoint(Type.JTAG,null,null);
    result.addParent(null,match);
    return result;
  }

  public static LinkPoint createStandaloneSld(int fullId) {
    Map<InfoKey,String> match = new EnumMap(InfoKey.class);
    match.put(InfoKey.SLD_ENCODED_ID, Integer.toString(fullId));
    LinkPoint lp = new LinkPoint(Type.JTAG, null, null);
    lp.addParent(null, match);
    return lp;
  }

  public static LinkPoint create(Map<String, String> userAssign) {
      return new LinkPoint(null, userAssign, null);
  }

  private LinkPoint(Type t, Map<String,String> userAssign, Class<?> clazz) {
    type = t;
    // Null or empty input shares one empty map. Otherwise this is a read-only view, so later
    // changes to the caller's map remain visible.
    this.userAssign = userAssign!=null && !userAssign.isEmpty()
          ? Collections.unmodifiableMap(userAssign) : Collections.<String,String>emptyMap();
   interfaceClass = clazz;
  }

  

  /**
   * Use with great care. Link validation depends on the types being correct,
   * so changing the type affects which markers this link point matches.
   * @param type 
   */
  void setType(Type type) {
    this.type=type;
  }
  
  public Type getType() {
    return type;
  }
  
  public Map<InfoKey,String> getMatchInfo(LinkPoint parent) {
    for(LinkRelation rel : parents) {
      // A null parent selects the root relation, so getMatchInfo(null) returns the match added
      // with addParent(null, ...).
      if(rel.parent == null ? parent == null : rel.parent.equals(parent)) {
        return rel.markerMatch;
      }
    }
    return null;
  }
  
  public void addParent(LinkPoint parent, Map<InfoKey,String> match) {
    // A root relation (no parent) is the only place match info can live, so it must not be empty.
    // Relations to a real parent may carry an empty match.
    if (match.isEmpty() && parent==null) {
      throw new IllegalArgumentException();
    }
    LinkRelation rel = new LinkRelation(parent,this,match);
    parents.add(rel);
    if (parent!=null) {
      parent.children.add(rel);
    }
  }


  /**
   * Set a new parent, clearing existing parents.
   * Deprecated because this has a side effect of clearing existing parents.
   * @deprecated
   */
  @Deprecated
  void setParent(LinkPoint parent) {
    // Keeps only the first relation's match info. This throws if there are no parents yet.
    // Children lists of the former parents still hold their relations.
    Map<InfoKey,String> match = parents.get(0).markerMatch;
    parents.clear();
    addParent(parent,match);
  }
  
  public List<LinkPoint> getParents() {
    List<LinkPoint> result = new ArrayList();
    for(LinkRelation rel : parents) {
      // Root relations have no parent and are left out, so a link point with only a root relation
      // reports no parents.
      if (rel.parent!=null) result.add(rel.parent);
    }
    return Collections.unmodifiableList(result);
  }
  
  public List<LinkPoint> getChildren() {
    List<LinkPoint> result = new ArrayList();
    for(LinkRelation rel : children) {
      result.add(rel.child);
    }
    return Collections.unmodifiableList(result);
  }
  
  /** 
   * These are user assigned identifiers that might be referenced from a node in the identity tree.
   * 
   * @return An unmodifiable map.
   */
  public Map<String,String> getUserAssignments() {    
    return userAssign;
  }
  
  /**
   * Sets the service class this link point represents.
   * Once set, it may not be changed to a different class.
   */
  void setInterfaceClass(Class<?> clazz) {
    // Setting the same class again is allowed. Clearing it with null after it is set throws.
    if (interfaceClass != null && interfaceClass!=clazz) {
      // don't allow this to change
      throw new IllegalStateException();
    }
    interfaceClass = clazz;
  }

  /**
   * @return The interface type expected, or null if not set.
   */
  public Class<?> getInterfaceClass() {
    return interfaceClass;
  }

  public void setExpectLink(boolean expectLink) {
    this.expectLink = expectLink;
  }

  public boolean isExpectLink() {
    return expectLink;
  }
  
  private static final Set<String> specialTypes = new HashSet<String>(Arrays.asList("configrom"));

  /**
   * Registers a summariser so link points are dumped using their toString form.
   */
  static {
    // Runs once when the class loads, so dumps of any LinkPoint use toString().
    SystemNodeDumper.addSummariser(LinkPoint.class, new SystemNodeDumper.Summariser<LinkPoint>() {
      @Override
      public String getSummary(LinkPoint object) {
        return object.toString();
      }
    });

  }

  /**
   *
   * @param marker An SLDMarker information object, may be null
   * @param markerTreeType The connection type of the tree the marker is in
   * @param parentLink The parent link whose match information is used
   * @return true if all conditions are satisfied, false otherwise
   */
  boolean matches(IDebugMarker marker,Type markerTreeType,LinkPoint parentLink) {
    Map<InfoKey, String> match = getMatchInfo(parentLink);
    if (match==null) {
      return false;
    }
    // A null or OTHER type accepts a marker from any tree type.
    if (type != null && type!=Type.OTHER && markerTreeType !=type) {
      return false;
    }
    if (!expectLink) {
      return false;
    }

    Map<InfoKey,String> info = marker!=null ? marker.getDebugInformation()
        : Collections.<IDebugMarker.InfoKey, String>emptyMap();
    for (Map.Entry<InfoKey, String> entry : match.entrySet()) {
      InfoKey key = entry.getKey();
      // FULL_HPATH entries never affect the result, whatever their value.
      if (key == InfoKey.FULL_HPATH) {
        // hpath is not compared here
        continue;
      }
      String actual = info.get(key);
      String expect = entry.getValue();
      // A key passes when the marker value equals the expected value. TYPE_NAME also passes for
      // any value made only of digits, '-' and ':' (for example "110:3"), or for "configrom",
      // whatever was expected. CONN_INDEX also passes when the marker has no index. Any other key
      // missing from the marker fails the match.
      if (!(actual != null && actual.equals(expect) || // it's a 1 to 1 match
              (key == InfoKey.TYPE_NAME && actual != null && // numeric ids and special types like configrom are allowed on "type"
                  (actual.matches("[\\-0-9:]+") || specialTypes.contains(actual))) ||
              key == InfoKey.CONN_INDEX && actual == null // a marker without an index is accepted
              )) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return toString("");
  }
  
  private String toString(String indent) {
    StringBuilder sb = new StringBuilder();
    sb.append(indent);
    if (interfaceClass!=null) {
      sb.append("$class=").append(interfaceClass.getSimpleName());
      ISystemPlugin.Service svcAnnotation = interfaceClass.getAnnotation(ISystemPlugin.Service.class);
      if (svcAnnotation!=null) {
        sb.append('(').append(svcAnnotation.name()).append(')');
      }
      sb.append(',');
    }
    if(type != null) {
      sb.append("$type=").append(type.toString().toLowerCase()).append(',');
    }
    // Drops the trailing comma. For example "$type=jtag," becomes "$type=jtag".
    if(sb.length()>0) {
      sb.setLength(sb.length()-1);
    }
    if(parents.size()>=1) {
      String nl = "\n"+indent;
      sb.append(nl).append("{");
      String nextIndent = "  "+indent;
      for (LinkRelation rel : parents) {
        // Iterating the enum gives keys in a fixed order, independent of map order.
        for (InfoKey key : InfoKey.values()) {
          String value = rel.markerMatch.get(key);
          if (value!=null) {
            sb.append(key.toString().toLowerCase()).append('=').append(value).append(',');
          }
        }
        if (rel.parent!=null) {
          sb.append(nl).append(rel.parent.toString(nextIndent));
        }
        sb.append(nl).append("|");
      }
      // Drops the last "|" so alternatives read "{a|b}". This runs only when there is at least one
      // parent.
      sb.setLength(sb.length()-1);
      sb.append("}");
    }
    return sb.toString();
  }

  /** 
   * A one to one relation with a parent if there is one.
   * Note that a link may be a child of more than one other link,
   * and likewise a link may be the parent to more than one child.
   */
  static class LinkRelation {
    private final LinkPoint parent, child;
    private final Map<InfoKey,String> markerMatch;
    
    LinkRelation(LinkPoint parent, LinkPoint child, Map<InfoKey,String> match) {
      this.parent = parent;
      this.child = child;
      // Copying happens only by view; an empty match is stored as the shared empty map.
      markerMatch = match.isEmpty() ? Collections.<InfoKey,String>emptyMap()
                                        : Collections.unmodifiableMap(match);
    }
  }
}
