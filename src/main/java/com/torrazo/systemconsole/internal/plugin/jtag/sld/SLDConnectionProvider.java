/*
 * Lists the JTAG cables reported by SLD.getHardware, wrapping each name in an SLDCable. If the
 * hardware query throws, it logs when a Logger is available and returns an empty list instead of
 * failing.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.sld;

import com.torrazo.systemconsole.internal.plugin.jtag.JtagCable;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagConnectionProvider;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

public class SLDConnectionProvider extends JtagConnectionProvider {
	@Override
	protected List<JtagCable> queryCables() throws Exception {
		List<JtagCable> validCables = new LinkedList<JtagCable>();
		String cables[] = null;
		try {
			cables = SLD.getHardware();
		} catch (Exception e) {
			Logger l = getInterface(Logger.class);
			if (l != null)
				l.info("No jtag hardware detected");
		}
		if (cables != null)
			for (String cable : cables) {
				// Null entries in the hardware array are skipped.
				if (cable != null) {
					validCables.add(new SLDCable(cable));
				}
			}

		return validCables;
	}
}
