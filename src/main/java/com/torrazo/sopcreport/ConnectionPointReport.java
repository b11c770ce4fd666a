/*
 * Report of one module interface. The annotations map its fields to XML, and the module field
 * links it back to the ModuleReport that owns it.
 */
package com.torrazo.sopcreport;

import java.util.List;

import smirnoff.XMLElementListType;
import smirnoff.XMLElementName;
import smirnoff.XMLItemDescription;

@XMLItemDescription("An interface of a module")
public class ConnectionPointReport extends ElementReport
{
  @XMLElementName( "type"    ) public String  type;
  @XMLElementName( "isStart" ) public boolean isStart;

  @XMLItemDescription( "Signals of this interface" )
  @XMLElementName( "port" )
  @XMLElementListType( PortReport.class )
  public List<PortReport> ports;

  @XMLItemDescription( "Slaves this interface reaches, with their addresses" )
  @XMLElementName( "memoryBlock" )
  @XMLElementListType( MemoryBlockReport.class )
  public List<MemoryBlockReport> memoryBlocks;

  /**
   * This field has no XML mapping. ModuleReport.doYourInternalPointers sets it to the module whose
   * connectionPoints list holds this report.
   */
  ModuleReport module;

  public String getType()
  {
    return type;
  }

  public boolean isStart()
  {
    return isStart;
  }

  public List<PortReport> getPorts()
  {
    return ports;
  }

  /**
   * Returns the memoryBlocks list itself, under the name getMemoryMap.
   */
  public List<MemoryBlockReport> getMemoryMap()
  {
    return memoryBlocks;
  }

  public ModuleReport getModule()
  {
    return module;
  }
}
