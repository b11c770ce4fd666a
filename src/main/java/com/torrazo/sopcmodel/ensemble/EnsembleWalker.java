package com.torrazo.sopcmodel.ensemble;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Walks the connections of a system: its masters, and the slaves each master reaches.
 */
public class EnsembleWalker {
  private final Ensemble ensemble;

  /**
   * An interface of the system, with the connection through which it was reached (null for a
   * master).
   */
  public static class ElementInfo {
    private final IConnectionPoint element;
    private final IConnection connectedBy;

    ElementInfo(IConnectionPoint element, IConnection connectedBy) {
      this.element = element;
      this.connectedBy = connectedBy;
    }

    public IConnectionPoint getElement() {
      return element;
    }

    public IConnection getConnectedBy() {
      return connectedBy;
    }
  }

  public static EnsembleWalker create(Ensemble ensemble) {
    return new EnsembleWalker(ensemble);
  }

  private EnsembleWalker(Ensemble ensemble) {
    this.ensemble = ensemble;
  }

  /**
   * The interfaces that start connections.
   *
   * @param includeBridges also list masters of modules that are themselves slaves (bridges)
   */
  public List<ElementInfo> getMasters(boolean includeBridges) {
    Set<IConnectionPoint> slaves = new LinkedHashSet<IConnectionPoint>();
    Set<IConnectionPoint> masters = new LinkedHashSet<IConnectionPoint>();
    for (IConnection c : ensemble.getConnections()) {
      masters.add(c.getStart());
      slaves.add(c.getEnd());
    }
    List<ElementInfo> result = new ArrayList<ElementInfo>();
    for (IConnectionPoint m : masters) {
      boolean bridge = false;
      for (IConnectionPoint s : slaves)
        bridge |= s.getModule() == m.getModule();
      if (includeBridges || !bridge)
        result.add(new ElementInfo(m, null));
    }
    return result;
  }

  /**
   * The slaves connected to a master, each with its connection.
   */
  public List<ElementInfo> getSlaveInfos(IConnectionPoint master) {
    List<ElementInfo> result = new ArrayList<ElementInfo>();
    for (IConnection c : ensemble.getConnections()) {
      if (c.getStart() == master)
        result.add(new ElementInfo(c.getEnd(), c));
    }
    return result;
  }
}
