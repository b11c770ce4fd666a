/*
 * Report of one module instance and its interfaces. doYourInternalPointers links this module to
 * its EnsembleReport and each of its interface reports back to it; getModule on those interfaces
 * depends on that call.
 */
package com.torrazo.sopcreport;

import java.util.List;

import smirnoff.XMLAttributeName;
import smirnoff.XMLElementListType;
import smirnoff.XMLElementName;
import smirnoff.XMLItemDescription;

@XMLItemDescription("A module instance and its interfaces")
public class ModuleReport extends ElementReport
{
  @XMLItemDescription( "Hierarchical path of the module" )
  @XMLAttributeName( "path" )
  public String path;

  @XMLItemDescription( "Interfaces of this module" )
  @XMLElementName( "interface" )
  @XMLElementListType( ConnectionPointReport.class )
  public List<ConnectionPointReport> connectionPoints;

  EnsembleReport ensemble;

  public String getPath()
  {
    return path;
  }

  public List<ConnectionPointReport> getConnectionPoints()
  {
    return connectionPoints;
  }

  public ConnectionPointReport findConnectionPoint( String theName )
  {
    // A null list or a null name gives null.
    if (connectionPoints == null || theName == null) return null;
    // Calling equals on theName skips interfaces whose name is null. Only the interface name is
    // compared, without the "module." prefix that the EnsembleReport lookups use.
    for ( ConnectionPointReport r: connectionPoints )
      if (theName.equals( r.name )) return r;
    return null;
  }

  void doYourInternalPointers( EnsembleReport parent )
  {
    // Sets the back-links that have no XML mapping. Each interface gets this module as its owner.
    ensemble = parent;
    if (connectionPoints != null)
      for ( ConnectionPointReport r: connectionPoints )
        r.module = this;
  }
}
