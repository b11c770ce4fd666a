/*
 * Common base of the element reports. The annotations map name, kind and version to XML attributes
 * and the assignments and parameters to lists of XML elements. getAssignment and findParameter
 * search those lists in order and return the first exact match.
 */
package com.torrazo.sopcreport;

import java.util.List;

import smirnoff.XMLAttributeName;
import smirnoff.XMLElementListType;
import smirnoff.XMLElementName;
import smirnoff.XMLItemDescription;

/**
 * Common part of the reported elements: name, kind, version, assignments and parameters.
 */
public class ElementReport
{
  @XMLAttributeName( "name"    ) public String name;
  @XMLAttributeName( "kind"    ) public String kind;
  @XMLAttributeName( "version" ) public String version;

  @XMLItemDescription( "Assignments of this element" )
  @XMLElementName( "assignment" )
  @XMLElementListType( AssignmentReport.class )
  public List<AssignmentReport> assignments;

  @XMLItemDescription( "Parameters of this element" )
  @XMLElementName( "parameter" )
  @XMLElementListType( ParameterReport.class )
  public List<ParameterReport> parameters;

  public String getName()
  {
    return name;
  }

  public String getKind()
  {
    return kind;
  }

  public String getVersion()
  {
    return version;
  }

  public List<AssignmentReport> getAssignments()
  {
    return assignments;
  }

  public List<ParameterReport> getParameters()
  {
    return parameters;
  }

  /** Value of the first assignment with that name, or null. */
  public String getAssignment( String theName )
  {
    // A null list, which means no assignment list was filled in, gives null instead of throwing.
    if (assignments == null) return null;
    for ( AssignmentReport r: assignments )
      if (r.name != null && r.name.equals( theName )) return r.value;
    return null;
  }

  public ParameterReport findParameter( String theName )
  {
    // Uses the same rules as getAssignment but returns the whole ParameterReport rather than just
    // its value.
    if (parameters == null) return null;
    for ( ParameterReport r: parameters )
      if (r.name != null && r.name.equals( theName )) return r;
    return null;
  }
}
