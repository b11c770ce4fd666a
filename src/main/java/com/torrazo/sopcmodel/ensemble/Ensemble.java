/*
 * Holds one system as modules keyed by name, the interfaces of each module, and a list of
 * connections between interfaces. Callers add modules, get interfaces from them with
 * Module.getConnectionPoint, and pass those to addConnection. Code such as EnsembleWalker compares
 * interfaces with ==, which relies on getConnectionPoint returning one instance per name.
 */
package com.torrazo.sopcmodel.ensemble;

import com.torrazo.entityinterfaces.IConnection;
import com.torrazo.entityinterfaces.IConnectionPoint;
import com.torrazo.entityinterfaces.IModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A system: its modules, their interfaces (connection points) and the connections between them.
 */
public class Ensemble {
  private final String name;
  /**
   * Insertion order is kept for getModules. Putting an existing name again replaces the Module but
   * keeps its original position. Interfaces and connections that belong to the old Module stay
   * tied to that old object.
   */
  private final Map<String, Module> modules = new LinkedHashMap<String, Module>();
  private final List<Connection> connections = new ArrayList<Connection>();

  public Ensemble(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Module addModule(String moduleName, String kind) {
    Module m = new Module(moduleName, kind);
    modules.put(moduleName, m);
    return m;
  }

  public Module getModule(String moduleName) {
    return modules.get(moduleName);
  }

  public List<Module> getModules() {
    // Returns a new list on each call, so changes to it do not reach the ensemble. getConnections
    // instead returns a read-only view that also shows later addConnection calls.
    return new ArrayList<Module>(modules.values());
  }

  public List<Connection> getConnections() {
    return Collections.unmodifiableList(connections);
  }

  /**
   * Duplicates are not detected: adding the same pair of interfaces twice gives two separate
   * Connection objects.
   */
  public Connection addConnection(ConnectionPoint start, ConnectionPoint end, Map<String, String> parameters) {
    Connection c = new Connection(start, end, parameters);
    connections.add(c);
    return c;
  }

  public static class Module implements IModule {
    private final String name, kind;
    private final Map<String, ConnectionPoint> points = new LinkedHashMap<String, ConnectionPoint>();

    Module(String name, String kind) {
      this.name = name;
      this.kind = kind;
    }

    public String getName() {
      return name;
    }

    public String getKind() {
      return kind;
    }

    /** The interface of that name, made when first asked for. */
    public ConnectionPoint getConnectionPoint(String pointName) {
      // An interface is created on the first request for its name and reused afterwards. Two calls
      // with "clk" therefore return the same object, which is what makes identity comparisons
      // work.
      ConnectionPoint cp = points.get(pointName);
      if (cp == null)
        points.put(pointName, cp = new ConnectionPoint(this, pointName));
      return cp;
    }

    public List<ConnectionPoint> getConnectionPoints() {
      return new ArrayList<ConnectionPoint>(points.values());
    }
  }

  public static class ConnectionPoint implements IConnectionPoint {
    private final Module module;
    private final String name;

    ConnectionPoint(Module module, String name) {
      this.module = module;
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public Module getModule() {
      return module;
    }
  }

  public static class Connection implements IConnection {
    private final ConnectionPoint start, end;
    private final Map<String, String> parameters;

    Connection(ConnectionPoint start, ConnectionPoint end, Map<String, String> parameters) {
      this.start = start;
      this.end = end;
      // The caller's map is kept as is, not copied, so later changes the caller makes to it show
      // through getParameterValue.
      this.parameters = parameters;
    }

    public ConnectionPoint getStart() {
      return start;
    }

    public ConnectionPoint getEnd() {
      return end;
    }

    public String getParameterValue(String parameterName) {
      return parameters.get(parameterName);
    }
  }
}
