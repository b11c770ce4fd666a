package com.torrazo.systemconsole.internal.plugin.jtag.jtagavalon.ja2fields;

/**
 * 
 * Accesses the lower level fields for the JTAG-Avalon bridge.
 *  
 * Advanced usage.
 * 
 * @see JTAG Avalon master Interface (JA2 ) Megacore Functional Description 
 * 
 */
@SuppressWarnings("deprecation")
@Deprecated 
public interface IJtagAvalonFieldsService {

  /**
   * Deprecated on its own as well as through the interface. The other getters return JTAG-level
   * identifiers and Avalon master widths.
   */
  @Deprecated 
  int getVersion();

  /**
   * The sld_virtual_jtag ir_in disambiguates between possible multiple IP's per device (hub).
   * 
   * @return The sld_virtual_jtag ir_in disambiguates between possible multiple IP's per device (hub).
   */
  int getOwnerID();

  /** 
   * This identifies the master attached (see variation field). Jtag level info.  
   */
  int getUsageID();

  /** 
   * This can also be used to store info. Jtag level info.  
   */
  int getUserID1();

  /** 
   * This can identify the system. Jtag level info.
   */
  int getUserID2();

  /**
   * The width of the Avalon master address.
   */
  int getAddrWidth();

  /**
   * The width of the Avalon master data.
   */
  int getdataWidth();

  /**
   * The width of the mode (JTAG-To-Avalon single/ureg/ubatch)
   */
  int getModeWidth();

}
