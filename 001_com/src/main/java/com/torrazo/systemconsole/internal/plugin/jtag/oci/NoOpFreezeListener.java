package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import com.torrazo.systemconsole.jtag.IJtagDevice;

/**
 * No-op version of the freeze listener
 */
final class NoOpFreezeListener implements IJtagDevice.FreezeListener {
	  /**
	    * This method is called whenever the freeze state of the JTAG chain is
	    * changed.
	    * 
	    * @param frozen true if the JTAG chain has entered a frozen state, else
	    * false.
	    */
	   public void setFrozen(boolean frozen) {
		  
	   }
}
