/*
 * Report of one connection. The annotations fill its names from XML, and doYourInternalPointers
 * then looks up the matching interface and module reports in the parent EnsembleReport.
 */
package com.torrazo.sopcreport;

import smirnoff.XMLAttributeName;
import smirnoff.XMLElementName;
import smirnoff.XMLItemDescription;

@XMLItemDescription("A connection from a start interface to an end interface")
public class ConnectionReport extends ElementReport
{
  @XMLAttributeName( "start" ) public String start;
  @XMLAttributeName( "end"   ) public String end;
  @XMLElementName( "startModule"          ) public String startModule;
  @XMLElementName( "startConnectionPoint" ) public String startConnectionPoint;
  @XMLElementName( "endModule"            ) public String endModule;
  @XMLElementName( "endConnectionPoint"   ) public String endConnectionPoint;

  /**
   * These four links have no XML mapping. They are private and set only in doYourInternalPointers,
   * so their getters return null until that method has run.
   */
  private ConnectionPointReport startReport;
  private ConnectionPointReport endReport;
  private ModuleReport startModuleReport;
  private ModuleReport endModuleReport;

  public String getStart()
  {
    return start;
  }

  public String getEnd()
  {
    return end;
  }

  public ModuleReport getStartModuleReport()
  {
    return startModuleReport;
  }

  public ModuleReport getEndModuleReport()
  {
    return endModuleReport;
  }

  public ConnectionPointReport getStartConnectionPointReport()
  {
    return startReport;
  }

  public ConnectionPointReport getEndConnectionPointReport()
  {
    return endReport;
  }

  void doYourInternalPointers( EnsembleReport parent )
  {
    // The lookup key is built from the separate module and interface elements, not from the start
    // and end attributes. startModule "cpu" with startConnectionPoint "m0" gives "cpu.m0". A
    // missing name becomes the text "null" inside the key.
    startReport = parent.findConnectionPoint( startModule + "." + startConnectionPoint );
    endReport   = parent.findConnectionPoint( endModule + "." + endConnectionPoint );
    // A module is looked up by its name alone, so a connection can still find its modules when its
    // interface names do not match.
    startModuleReport = parent.findModule( startModule );
    endModuleReport   = parent.findModule( endModule );
  }
}
