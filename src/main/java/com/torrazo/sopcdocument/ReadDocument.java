/*
 * Builds an Ensemble from the text of a system document in two passes. Every module element is
 * added first, and then each connection element is resolved against those modules, so a connection
 * end can only name a module that has a module element. A component kind missing from the library,
 * or a connection end naming an unknown module, is logged as a warning and does not stop the read.
 */
package com.torrazo.sopcdocument;

import com.torrazo.entityinterfaces.message.IMessageLogger;
import com.torrazo.librarianinterfaces.ILibrarian;
import com.torrazo.sopcmodel.ensemble.Ensemble;
import com.torrazo.utilities.altNode.AltNode;
import com.torrazo.utilities.altNode.AltNodeXML;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a system document (.sopc): a system element holding module elements (name, kind) and
 * connection elements (start and end as "module.interface"), each with parameter elements
 * (name, value).
 */
public class ReadDocument {
  public static Ensemble read(String xml, ILibrarian library, IMessageLogger logger) throws Exception {
    AltNode system = AltNodeXML.xmlFromString(xml);
    if (system == null)
      throw new IllegalArgumentException("Not a system document");
    Ensemble ensemble = new Ensemble(system.getValue("name"));
    for (AltNode m : system.getChildren("module")) {
      String kind = m.getValue("kind");
      // The module is added even when its kind is not in the library; the library lookup only
      // decides whether a warning is logged. A repeated module name replaces the earlier module in
      // the ensemble.
      ensemble.addModule(m.getValue("name"), kind);
      if (library.findComponent(kind) == null)
        logger.logWarning("Component " + kind + " of module " + m.getValue("name") + " is not in the library");
    }
    for (AltNode c : system.getChildren("connection")) {
      // Both ends are resolved before the null check, so when both ends are unknown, each gets its
      // own warning.
      Ensemble.ConnectionPoint start = point(ensemble, c.getValue("start"), logger);
      Ensemble.ConnectionPoint end = point(ensemble, c.getValue("end"), logger);
      if (start == null || end == null)
        continue;
      // The LinkedHashMap keeps the parameters in document order, and a repeated parameter name
      // keeps its last value.
      Map<String, String> parameters = new LinkedHashMap<String, String>();
      for (AltNode p : c.getChildren("parameter"))
        parameters.put(p.getValue("name"), p.getValue("value"));
      ensemble.addConnection(start, end, parameters);
    }
    return ensemble;
  }

  /** The interface named "module.interface", or null (logged) if the module is unknown. */
  private static Ensemble.ConnectionPoint point(Ensemble ensemble, String name, IMessageLogger logger) {
    // lastIndexOf splits at the final dot, so a module name may itself contain dots: "a.b.c" gives
    // module "a.b" and interface "c". A null name, or a name with no dot, gives -1 and is logged
    // as unknown.
    int dot = name == null ? -1 : name.lastIndexOf('.');
    Ensemble.Module module = dot < 0 ? null : ensemble.getModule(name.substring(0, dot));
    if (module == null) {
      logger.logWarning("Connection to unknown interface " + name);
      return null;
    }
    // Only the module is checked here; getConnectionPoint creates any interface name that is not
    // yet known.
    return module.getConnectionPoint(name.substring(dot + 1));
  }
}
