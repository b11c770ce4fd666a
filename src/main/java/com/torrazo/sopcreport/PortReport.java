/*
 * One signal of an interface. Each field maps to the XML element of the same name, and direction
 * has no getter.
 */
package com.torrazo.sopcreport;

import smirnoff.XMLElementName;

public class PortReport
{
  @XMLElementName( "name"      ) public String name;
  @XMLElementName( "direction" ) public String direction;
  @XMLElementName( "width"     ) public int    width;
  @XMLElementName( "role"      ) public String role;

  public String getName()
  {
    return name;
  }

  public int getWidth()
  {
    return width;
  }

  public String getRole()
  {
    return role;
  }
}
