/*
 * Plain data about one component class. The annotations map its public fields to XML elements, and
 * it has no getters, so readers use the fields directly.
 */
package com.torrazo.sopcreport;

import smirnoff.XMLElementName;

/**
 * A component class used by the ensemble.
 */
public class PluginReport
{
  @XMLElementName( "instanceCount" ) public int    instanceCount;
  @XMLElementName( "name"          ) public String name;
  @XMLElementName( "type"          ) public String type;
  @XMLElementName( "subtype"       ) public String subtype;
  @XMLElementName( "displayName"   ) public String displayName;
  @XMLElementName( "version"       ) public String version;
}
