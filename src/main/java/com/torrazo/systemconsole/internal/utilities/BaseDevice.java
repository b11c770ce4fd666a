/*
 * Groups device connections into one device node per instance number under the well-known devices
 * location of the virtual filesystem. attach finds or creates the node named by the instance,
 * registers the device and its debug marker on it, and adds the connection. Connections are kept
 * sorted by their compareTo order, and that order decides which connection supplies each merged
 * property and the device name. Every attach, detach or property change rebuilds the merged
 * properties and fires a node change. The node is removed from its parent once its last connection
 * detaches.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.internal.core.SystemNode;
import com.torrazo.systemconsole.internal.core.Utility;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class BaseDevice implements IDevice {

  private final ISystemNode node;
  private final int id;
  private final List<BaseDeviceConnection> conns;
  private final Map<DeviceProperty, Object> properties;

  /**
   * The connection is expected to have DEVICE_INSTANCE set, because BaseDeviceConnection calls
   * this only when that property is present. A connection without a design hash may be redirected
   * to an existing device through legacy matching.
   */
  static BaseDevice attach(ISystemConsole sys, BaseDeviceConnection conn) {
    ISystemFilesystem fs = sys.getVirtualFilesystem();
    boolean hasHash = conn.getDesignHash() != null;
    int deviceInstance = conn.getDeviceInstance();

    ISystemNode devices = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.devices);
    if (!hasHash) {
      int legacyInstance = legacyFindMatchingInstance(devices, conn);
      if (legacyInstance >= 0) {
        deviceInstance = legacyInstance;
      }
    }

    // Device nodes are named by the decimal instance number, so instance 3 lives at child "3".
    ISystemNode deviceNode = devices.getChildByName(Integer.toString(deviceInstance));
    BaseDevice device;
    if (deviceNode != null) {
      // An existing node is assumed to hold a BaseDevice as its IDevice interface, since this cast
      // would fail otherwise.
      device = (BaseDevice) deviceNode.getInterface(IDevice.class);
    } else {
      deviceNode = new SystemNode(Integer.toString(deviceInstance));
      device = new BaseDevice(deviceNode, deviceInstance);
      deviceNode.putInterface(IDevice.class, device);
      deviceNode.putInterface(IDebugMarker.class, device.new DeviceDebugMarker());
      devices.addChild(deviceNode);
      ServiceManager.addServiceInstanceLink(fs, deviceNode, IDevice.class);
      ServiceManager.addServiceInstanceLink(fs, deviceNode, IDebugMarker.class);
    }
    device.attachConnection(conn);
    return device;
  }

  /**
   * Returns the id of the first device all of whose connections legacy-match conn, or -1 when none
   * does.
   */
  static int legacyFindMatchingInstance(ISystemNode devices, BaseDeviceConnection conn) {
    List<ISystemNode> deviceNodes = devices.getChildren();
    for (ISystemNode deviceNode : deviceNodes) {
      IDevice existIface = deviceNode.getInterface(IDevice.class);
      if (!(existIface instanceof BaseDevice)) {
        continue;
      }
      BaseDevice exist = (BaseDevice) existIface;
      if (exist.matches(conn)) {
        return exist.id;
      }
    }
    return -1;
  }

  private BaseDevice(ISystemNode node, int id) {
    this.node = node;
    this.id = id;
    conns = new ArrayList<BaseDeviceConnection>();
    properties = new EnumMap<DeviceProperty, Object>(DeviceProperty.class);
  }

  /**
   * The insertion keeps conns in ascending compareTo order, and a connection that compares equal
   * goes after the existing ones.
   */
  private void attachConnection(BaseDeviceConnection conn) {
    for (int i = 0; i < conns.size(); i++) {
      if (conns.get(i).compareTo(conn) > 0) {
        conns.add(i, conn);
        mergePropertiesAndFireNodeChange();
        return;
      }
    }
    conns.add(conn);
    mergePropertiesAndFireNodeChange();
  }

  /**
   * Removing the last connection removes the node from its parent, and this device object is not
   * reused afterwards.
   */
  void detachConnection(BaseDeviceConnection conn) {
    conns.remove(conn);
    if (conns.isEmpty()) {
      node.getParent().removeChildren(Collections.singletonList(node));
    } else {
      mergePropertiesAndFireNodeChange();
    }
  }

  void propertyChanged() {
    mergePropertiesAndFireNodeChange();
  }

  /**
   * On any change, merge properties of connections and then fire a node change.
   * <p>
   * These events must be in the system event thread.
   */
  private void mergePropertiesAndFireNodeChange() {
    // The map is rebuilt from scratch so that values from detached connections disappear. For each
    // key, the first connection in sorted order with a non-null value wins.
    properties.clear();
    for (BaseDeviceConnection conn : conns) {
      Map<DeviceProperty, Object> props = conn.getProperties();
      if (props == null) {
        continue;
      }
      for (Map.Entry<DeviceProperty, Object> entry : props.entrySet()) {
        if (properties.get(entry.getKey()) == null) {
          properties.put(entry.getKey(), entry.getValue());
        }
      }
    }
    node.fireNodeChanged(IDevice.class);
  }

  @Override
  public ISystemNode getNode() {
    return node;
  }

  /**
   * Every current connection must legacy-match conn, so a single mismatch rules the whole device
   * out.
   */
  private boolean matches(BaseDeviceConnection conn) {
    for (BaseDeviceConnection other : conns) {
      if (!other.legacyMatches(conn)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public String getDeviceName() {
    Utility.assertRunningInEventThread(node);
    // The name comes from the first connection that has a non-null name; otherwise the id is used,
    // so device 3 with no names is called "3".
    String name = findDeviceName();
    if (name != null) {
      return name;
    } else {
      return Integer.toString(id);
    }
  }

  private String findDeviceName() {
    for (BaseDeviceConnection conn : conns) {
      String name = conn.getDeviceName();
      if (name != null) {
        return name;
      }
    }
    return null;
  }

  @Override
  public <T> T getProperty(DeviceProperty cp, Class<T> clazz) {
    // The requested class must accept the property's declared class, or IllegalArgumentException
    // is thrown; an absent property returns null.
    if (!clazz.isAssignableFrom(cp.getPropertyClass())) {
      throw new IllegalArgumentException();
    }
    return clazz.cast(properties.get(cp));
  }

  @Override
  public Collection<IDeviceConnection> getConnections() {
    Utility.assertRunningInEventThread(node);
    // Returns a copy, so callers cannot reorder or change the sorted internal list.
    return new ArrayList<IDeviceConnection>(conns);
  }

  @Override
  public IDeviceConnection getConnection(IDeviceConnection.Type type) {
    for (BaseDeviceConnection conn : conns) {
      if (conn.getType() == type) {
        return conn;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return getDeviceName();
  }

  class DeviceDebugMarker implements IDebugMarker {
    @Override
    public List<String> getDebugTypeNames() {
      return Arrays.asList(new String[] { "device" } );
    }

    @Override
    public boolean hasDebugTypeNameOf(String debugTypeName) {
      return getDebugTypeNames().contains(debugTypeName);
    }

    @Override
    public Map<InfoKey, String> getDebugInformation() {
      Map<InfoKey, String> result = new EnumMap<InfoKey, String>(InfoKey.class);

      // The cable name is the name of the JTAG connection node's parent; any failure simply leaves
      // the key out.
      IDeviceConnection jtagConn = getConnection(IDeviceConnection.Type.JTAG);
      if (jtagConn != null) {
        try {
          ISystemNode cableNode = jtagConn.getNode().getParent();
          result.put(InfoKey.JTAG_CABLE_NAME, cableNode.getName());
        } catch (Exception e) {
          // Do not show cable name
        }
      }
      String name = findDeviceName();
      if (name != null) {
        result.put(InfoKey.DEVICE_NAME, name);
      }
      BigInteger designHash = getProperty(IDevice.DeviceProperty.DESIGN_HASH, BigInteger.class);
      if (designHash != null) {
        // The hash is printed in lower-case hexadecimal with a 0x prefix, so 255 becomes "0xff".
        result.put(InfoKey.DESIGN_HASH, "0x" + designHash.toString(16));
      }
      return result;
    }

    @Override
    public Map<String, String> getDebugAssignments() {
      return Collections.emptyMap();
    }
  }
}
