package com.torrazo.sopcreport;

import smirnoff.XMLElementName;

/**
 * One slave as seen from a master: where it sits in the master's address space.
 */
public class MemoryBlockReport
{
  @XMLElementName( "isBridge"    ) public boolean isBridge;
  @XMLElementName( "moduleName"  ) public String  moduleName;
  @XMLElementName( "slaveName"   ) public String  slaveName;
  @XMLElementName( "name"        ) public String  name;
  @XMLElementName( "baseAddress" ) public long    baseAddress;
  @XMLElementName( "span"        ) public long    span;

  public String getName()
  {
    return name;
  }

  public long getSpan()
  {
    return span;
  }
}
