/*
 * Holds one connection's identity, serial and properties, and decides when the connection joins or
 * leaves a BaseDevice. A connection counts as really enabled only when it is enabled and has a
 * DEVICE_INSTANCE property, and changes into or out of that state call BaseDevice.attach or
 * detachConnection. A change to the design hash or device instance detaches and reattaches so the
 * device is chosen again, while other property changes only ask the current device to re-merge.
 * The serial and type drive legacy matching for connections without a design hash. State changes
 * are expected on the system event thread, which several methods assert.
 */
package com.torrazo.systemconsole.internal.utilities;

import com.torrazo.systemconsole.core.ICablePart;
import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.IDevice.DeviceProperty;
import com.torrazo.systemconsole.core.IDeviceConnection;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemConsole;
import com.torrazo.systemconsole.internal.core.Utility;

import java.math.BigInteger;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Saves information about a given system-scoped device connection.
 * <p>
 * For convenience, this connection can implement the IDeviceConnection service
 * itself if the client wishes.
 * <p>
 * Instances of this class should be added within the system event thread.
 */
public class BaseDeviceConnection implements IDeviceConnection, Comparable<BaseDeviceConnection> {

  /**
   * This may be null until attach looks it up from the node.
   */
  private ISystemConsole sys;
  private final ICablePart cable;
  private final ISystemNode node;
  private final String name;
  private final Type type;
  private String serial;
  private BigInteger identRom;
  private boolean allowLegacyMatch = true;
  /**
   * The map is package-visible and mutable, while visibleProperties is a read-only view of it that
   * reflects later changes and is what getProperties hands out.
   */
  Map<DeviceProperty, Object> properties = new EnumMap<DeviceProperty, Object>(DeviceProperty.class);
  Map<DeviceProperty, Object> visibleProperties = Collections.unmodifiableMap(properties);
  private boolean enable;
  private BaseDevice device; // Set between attach and detach

  public BaseDeviceConnection(ISystemNode node, String name, Type type) {
    this(null, null, node, name, type);
  }

  public BaseDeviceConnection(ICablePart cable, ISystemNode node, String name, Type type) {
    this(null, cable, node, name, type);
  }

  public BaseDeviceConnection(ISystemConsole sys, ISystemNode node, String name, Type type) {
    this(sys, null, node, name, type);
  }

  public BaseDeviceConnection(ISystemConsole sys, ICablePart cable, ISystemNode node, String deviceName, Type type) {
    this.sys = sys;
    this.cable = cable;
    this.node = node;
    this.name = deviceName;
    // A null type defaults to OTHER, so compareTo and toString never see a null type.
    this.type = (type != null) ? type : Type.OTHER;
    this.allowLegacyMatch = true;
    enable = false;
    // The cleanup task disables the connection when the node is cleaned up, which detaches it from
    // any device.
    node.addCleanupTask(new Runnable() {
      @Override
      public void run() {
        enable(false);
      }
    });
  }

  @Override
  public ISystemNode getNode() {
    return node;
  }

  @Override
  public String getDeviceName() {
    return name;
  }

  @Override
  public Type getType() {
    return type;
  }

  public void setAllowLegacyMatch(boolean allow) {
    allowLegacyMatch = allow;
  }

  @Override
  public ICablePart getCable() {
    return cable;
  }

  public void setSerial(String serial) {
    Utility.assertRunningInEventThread(node);
    // Setting an unchanged value, including null to null, does nothing.
    if (this.serial == null) {
      if (serial == null) {
        return;
      }
    } else if (this.serial.equals(serial)) {
      return;
    }
    this.serial = serial;
    // Only a connection without a design hash is reattached here, because the serial feeds legacy
    // matching and can move such a connection to a different device.
    if (isReallyEnabled() && !properties.containsKey(DeviceProperty.DESIGN_HASH)) {
      detach();
      attach();
    }
  }

  public String getSerial() {
    return this.serial;
  }

  public void setDeviceID(Integer deviceId) {
    setProperty(DeviceProperty.JTAG_DEVICE_ID, deviceId);
  }

  public void setJtagUsercode(Integer usercode) {
    setProperty(DeviceProperty.JTAG_USERCODE, usercode);
  }

  /**
   * Returns true only when the stored value changes. The input is masked to its low 124 bits; the
   * design hash is the low 80 bits, and CONN_INDEX is the 12 bits starting at bit 112. For
   * example, a value whose bits 112 to 123 hold 0x005 gives CONN_INDEX 5.
   */
  public boolean setIdentRom(BigInteger newIdentRom) {
    BigInteger designHash;
    Integer connInstance;
    if (newIdentRom == null) {
      if (identRom == null) {
        return false;
      }
      designHash = null;
      connInstance = null;
    } else {
      newIdentRom = BigInteger.ONE.shiftLeft(124).subtract(BigInteger.ONE).and(newIdentRom);
      if (newIdentRom.equals(identRom)) {
        return false;
      }
      designHash = BigInteger.ONE.shiftLeft(80).subtract(BigInteger.ONE).and(newIdentRom);
      connInstance = newIdentRom.shiftRight(112).intValue() & 0xfff;
    }
    identRom = newIdentRom;
    // Only a new non-null value removes DEVICE_INSTANCE, which detaches a really enabled
    // connection until setDeviceInstance runs again. Clearing the value to null keeps the instance
    // and removes the hash and index.
    if (designHash != null) {
      // warning - setting to null needs to be clear
      setProperty(DeviceProperty.DEVICE_INSTANCE, null);
    }
    setProperty(DeviceProperty.DESIGN_HASH, designHash);
    setProperty(DeviceProperty.CONN_INDEX, connInstance);
    return true;
  }

  public BigInteger getDesignHash() {
    return (BigInteger) this.properties.get(DeviceProperty.DESIGN_HASH);
  }

  public Integer getConnectionIndex() {
    return (Integer) this.properties.get(DeviceProperty.CONN_INDEX);
  }

  public void setDeviceInstance(int instance) {
    // %X formats the BigInteger hash in hexadecimal.
    SystemConsole.logFine(
      String.format("Connection type %s hash %X index %d device %d",
          type.toString(), getDesignHash(), getConnectionIndex(), instance));

    setProperty(DeviceProperty.DEVICE_INSTANCE, instance);
  }

  public Integer getDeviceInstance() {
    return (Integer) this.properties.get(DeviceProperty.DEVICE_INSTANCE);
  }

  /**
   * Some properties affect whether members participate in devices
   */
  private static final Set<DeviceProperty> mergeProperties = EnumSet.of( //
      DeviceProperty.DESIGN_HASH,
      DeviceProperty.DEVICE_INSTANCE);

  /**
   * Equal values do nothing. Attaching and notifying happen only when the connection was or
   * becomes really enabled. For example, setting DEVICE_INSTANCE on an enabled connection that had
   * none attaches it, and propertyChanged then re-merges properties in the new device.
   */
  private <T> void setProperty(DeviceProperty key, T value) {
    Object current = properties.get(key);
    if (current == null) {
      if (value == null) {
        return;
      }
    } else if (current.equals(value)) {
      return;
    }
    boolean wasReallyEnabled = isReallyEnabled();
    if (value == null) {
      properties.remove(key);
    } else {
      properties.put(key, value);
    }
    boolean nowReallyEnabled = isReallyEnabled();
    if (wasReallyEnabled || nowReallyEnabled) {
      Utility.assertRunningInEventThread(node);
      if (mergeProperties.contains(key)) {
        // Detaching before attaching matters, because attach throws while a device is still set.
        if (wasReallyEnabled) {
          detach();
        }
        if (nowReallyEnabled) {
          attach();
        }
      }
      propertyChanged();
    }
  }

  @Override
  public Map<DeviceProperty, Object> getProperties() {
    return visibleProperties;
  }

  public void enable(boolean newEnable) {
    Utility.assertRunningInEventThread(node);
    // An unchanged flag does nothing, so repeated enable(false) calls during cleanup are harmless.
    if (enable == newEnable) {
      return;
    }
    boolean wasReallyEnabled = isReallyEnabled();
    enable = newEnable;
    if (isReallyEnabled()) {
      attach();
    } else if (wasReallyEnabled) {
      detach();
    }
  }

  private boolean isReallyEnabled() {
    return enable && properties.containsKey(DeviceProperty.DEVICE_INSTANCE);
  }

  /**
   * Attach the connection to a matching device.
   * <p>
   * If the connection has no design hash (i.e., it is a legacy connection),
   * it will be attached to an existing device with which it matches, if any.
   * Nothing is attached when no system console is available.
   */
  private void attach() {
    // Attaching twice without a detach in between throws IllegalStateException.
    if (device != null) {
      throw new IllegalStateException();
    }
    if (sys == null) {
      sys = node.getInterface(ISystemConsole.class);
    }
    // Without a system console nothing is attached, and device stays null, so getDevice returns
    // null.
    if (sys != null) {
      device = BaseDevice.attach(sys, this);
    }
  }

  private void detach() {
    if (device != null) {
      device.detachConnection(this);
    }
    device = null;
  }

  private void propertyChanged() {
    if (device != null) {
      device.propertyChanged();
    }
  }

  @Override
  public IDevice getDevice() {
    return device;
  }

  /**
   * A legacy match needs exactly one JTAG connection and one USB connection, with both allowing
   * legacy matching and both having equal non-null serials.
   */
  boolean legacyMatches(BaseDeviceConnection other) {
    if (type != Type.JTAG && type != Type.USB) {
      return false;
    }
    if (other.type != Type.JTAG && other.type != Type.USB) {
      return false;
    }
    if (type == other.type) {
      return false;
    }
    if (!allowLegacyMatch || !other.allowLegacyMatch) {
      return false;
    }
    if (serial == null || !serial.equals(other.serial)) {
      return false;
    }

    return true;
  }

  @Override
  public int compareTo(BaseDeviceConnection other) {
    // Connections are ordered by type enum order and then by name. When either name is null, two
    // connections of the same type compare as 0.
    int rc = type.compareTo(other.type);
    if (rc != 0) {
      return rc;
    }
    if (getDeviceName() != null && other.getDeviceName() != null) {
      rc = getDeviceName().compareTo(other.getDeviceName());
    }
    return rc;
  }

  @Override
  public String toString() {
    // The result is the name, the type name and the serial when present, separated by spaces; a
    // null name appears as "null".
    StringBuilder sb = new StringBuilder();
    sb.append(name);
    sb.append(' ').append(type.name());
    if (serial != null) {
      sb.append(' ').append(serial);
    }
    return sb.toString();
  }
}
