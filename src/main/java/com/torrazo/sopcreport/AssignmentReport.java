/*
 * One name and value pair of an element's assignments, searched by name in
 * ElementReport.getAssignment.
 */
package com.torrazo.sopcreport;

import smirnoff.XMLElementName;

public class AssignmentReport
{
  @XMLElementName( "name"  ) public String name;
  @XMLElementName( "value" ) public String value;

  public String getName()
  {
    return name;
  }

  public String getValue()
  {
    return value;
  }
}
