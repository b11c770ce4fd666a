/*
 * Represents one TAP on an AJI cable's scan chain and hands out JTAG channels for the device
 * itself and for each node behind it. The constructor and mergeFrom hold the scanned identity: id,
 * IR length, feature bits, ident ROM, usercode and node ids. getNodes turns the node ids into
 * NodeInfo objects whose channel factories lead back into openNode. openNode encodes the claims,
 * refuses to open anything while the device is frozen, and records each channel weakly so that
 * doFreeze can close every channel still alive. channelClosed drops a channel's entry when that
 * channel closes on its own.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.aji;

import com.torrazo.systemconsole.agentlist.AgentList;
import com.torrazo.systemconsole.core.services.ChannelException;
import com.torrazo.systemconsole.core.services.IDebugMarker;
import com.torrazo.systemconsole.core.services.IJtagChannel;
import com.torrazo.systemconsole.core.services.IJtagChannelFactory;
import com.torrazo.systemconsole.internal.core.DebugMarker;
import com.torrazo.systemconsole.internal.core.services.RescanSource;
import com.torrazo.systemconsole.internal.marker.MarkerBuilder;
import com.torrazo.systemconsole.internal.plugin.jtag.JtagDevice;
import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;
import com.torrazo.systemconsole.internal.utilities.AnnotationParser;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * JTAG device on an {@link AJICable}. A channel factory is created for the
 * device itself and for each of its nodes.
 */
public class AJIDevice extends JtagDevice {
  private static final int
      AJI_DEVFEAT_POSSIBLE_HUB = 0x4;

  /**
   * Claim encoding used by openNode: the low 32 bits hold the claim number, bit 60 marks an IR
   * claim and bit 62 marks a shared claim.
   */
  private static final long
    IR_CLAIM = 0x1000_0000_0000_0000L,
    SHARED_CLAIM = 0x4000_0000_0000_0000L;

  private final AJICable cable;
  private final int tapPosition;
  private int deviceId;
  private int irLength;
  /**
   * Device feature bits from the scan; isHubPossible tests bit 0x4, and getDebugTypeNames tests
   * bit 8.
   */
  private int features;
  private int hubIrLength;
  private BigInteger identRom;
  private int usercode;
  private int[] nodeIds;
  /**
   * Error recorded for the node scan, stored here and replaced by mergeFrom.
   */
  private Exception nodeException;
  /**
   * Weak references, so an entry does not keep a channel alive; guarded by this object's monitor,
   * which openNode, doFreeze and channelClosed all take.
   */
  private final List<WeakReference<AJIChannel>> openChannels = new LinkedList<>();

  AJIDevice(AJICable cable, int tapPosition) {
    // Placeholder for a device not yet identified: id 0, IR length 10, no name, ROM, nodes or
    // error, and -1 for hub IR length and usercode.
    this(cable, tapPosition, 0, 10, null, -1, 0, null, -1, null, null);
  }

  AJIDevice(final AJICable cable, final int tapPosition, final int deviceId,
            final int irLength, String deviceName, final int hubIrLength, final int features,
            final byte[] identRom, final int usercode, final int[] nodeIds,
            final Exception e) {
    // The first name has no cable part; the second adds the cable's port, type and server.
    super(cable, defaultDeviceName(null, deviceName, deviceId, tapPosition),
        defaultDeviceName(cable.getCableName(), deviceName, deviceId, tapPosition)
    );

    this.cable = cable;
    this.tapPosition = tapPosition;
    this.deviceId = deviceId;
    this.irLength = irLength;
    this.hubIrLength = hubIrLength;
    this.features = features;
    if (identRom != null) {
      // A leading zero byte makes BigInteger read the ROM as unsigned, so {0x80} becomes 128
      // rather than -128.
      final byte[] zeroPrefix = new byte[identRom.length + 1];
      for (int i = 1; i <= identRom.length; ++i) {
        zeroPrefix[i] = identRom[i - 1];
      }
      this.identRom = new BigInteger(zeroPrefix);
    }
    this.usercode = usercode;
    this.nodeIds = nodeIds;
    nodeException = e;

    // Runs after identRom is set, so the parent gets the converted value and not null.
    super.updateIds(deviceId, usercode, this.identRom);

    // Node position -1 with encoded id 0 makes this factory open channels on the device or hub
    // itself rather than on a node.
    putInterface(IJtagChannelFactory.class, new AJIJtagChannelFactory(this, -1, 0));
    MarkerBuilder.putMarker(this, AnnotationParser.getServiceName(IJtagChannelFactory.class));

    final IDebugMarker marker = createMarker(deviceId, features);
    if (marker != null) putInterface(IDebugMarker.class, marker);
  }

  static private IDebugMarker createMarker(final int deviceId, final int features) {
    final List<String> dbgTypeNames = getDebugTypeNames(deviceId, features);
    // With no debug type names there is no marker, and the constructor then adds no IDebugMarker
    // interface.
    if (dbgTypeNames.isEmpty()) return null;

    final Map<IDebugMarker.InfoKey,String> infoMap =
        new EnumMap<IDebugMarker.InfoKey,String>(IDebugMarker.InfoKey.class);
    infoMap.put(IDebugMarker.InfoKey.TYPE_NAME, DebugMarker.combineTypeNames(dbgTypeNames));
    return DebugMarker.create(Collections.emptyMap(), infoMap);
  }

  static private List<String> getDebugTypeNames(final int deviceId, final int features) {
    final List<String> ret = new ArrayList<String>();
    if ((features & 8) != 0)
      ret.add("sdmconfig.jtag");
    final AgentList.AgentInfo ai = AgentList.getJtagAgentInfo(deviceId);
    if (ai != null) ret.add(ai.getDebugTypeName());
    return ret;
  }

  @Override
  protected void mergeFrom(JtagDevice replacement) {
    // Only an AJIDevice replacement is merged; any other kind is ignored. cable, tapPosition and
    // the open channel list stay as they are, so channels already open are still tracked after a
    // rescan.
    if (replacement instanceof AJIDevice) {
      final AJIDevice ajiReplace = (AJIDevice)replacement;
      deviceId = ajiReplace.deviceId;
      irLength = ajiReplace.irLength;
      features = ajiReplace.features;
      hubIrLength = ajiReplace.hubIrLength;
      nodeIds = ajiReplace.nodeIds;
      nodeException = ajiReplace.nodeException;
      identRom = ajiReplace.identRom;
      usercode = ajiReplace.usercode;
      super.updateIds(deviceId, usercode, identRom);
    }
  }

  static private String defaultDeviceName(final String cableName,
      final String deviceName, final int deviceId, final int tapPosition) {
    final StringBuilder sb = new StringBuilder();
    if (deviceName != null) {
      sb.append(deviceName);
    } else {
      // With no name the id is shown as eight hex digits, so id 0x1234ABCD at tap 0 gives
      // "1234ABCD@1".
      sb.append(String.format("%08X", deviceId));
    }
    sb.append('@').append(tapPosition + 1);
    if (cableName != null) {
      final AJIConnectionProvider.CableNameParts parts = AJIConnectionProvider.splitCableName(cableName);
      if (parts.port != null)
        sb.append('#').append(parts.port);
      // The cable type is appended only when it does not start with "USB-Blaster" and is not the
      // same as the port.
      if (!parts.type.startsWith("USB-Blaster") && !parts.type.equals(parts.port))
        sb.append('#').append(parts.type);
      if (parts.server != null && !parts.server.equals("localhost"))
        sb.append('#').append(parts.server);
    }
    // Slashes become '|' in the finished name, including any slash that came from the device name.
    return sb.toString().replace('/', '|');
  }

  @Override
  protected List<NodeInfo> queryNodes() throws Exception {
    final NodeInfo[] nodes = getNodes();
    return Arrays.asList(nodes);
  }

  public AJICable getCable() {
    return cable;
  }

  @Override
  public String getCableName() {
    return cable.getCableName();
  }

  @Override
  public int getTapPosition() {
    return tapPosition;
  }

  @Override
  public int getDeviceID() {
    return deviceId;
  }

  @Override
  public int getIrLength() {
    return irLength;
  }

  @Override
  public boolean isHubPossible() {
    // Only bit 0x4 of the feature word is tested; no other bit changes the result.
    if ((features & AJI_DEVFEAT_POSSIBLE_HUB) != 0) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean isOkToPublish() {
    return AJICable.allowDuplicateCablesForTest();
  }

  BigInteger getIdentRom() {
    return this.identRom;
  }

  @Override
  public int getUsercode() {
    return usercode;
  }

  public int getHubIrLength() {
    return hubIrLength;
  }

  public int getFeatures() {
    return features;
  }

  @Override
  public String toString() {
    return String.format(
        "@%d: %s (0x%08X)",
        (tapPosition + 1),
        getName(),
        deviceId & 0xFFFFFFFFL);
  }

  /**
   * Builds new NodeInfo objects on every call; a null nodeIds gives an empty array. Each node's
   * factory carries its index and its encoded form, which openNode later receives as nodePos and
   * encodedNodeId.
   */
  public NodeInfo[] getNodes() {
    final int length = nodeIds != null ? nodeIds.length : 0;
    final NodeInfo[] nodes = new NodeInfo[length];
    for (int i = 0; i < length; i++) {
      final NodeInfo node = NodeInfo.create(nodeIds[i], this);
      node.putInterface(
          IJtagChannelFactory.class,
          new AJIJtagChannelFactory(
              this,
              i,
              (int)node.getEncodedForm()));
      MarkerBuilder.putMarker(node, AnnotationParser.getServiceName(IJtagChannelFactory.class));

      node.putInterface(RescanSource.class, RescanSource.SOURCE);

      nodes[i] = node;
    }

    return nodes;
  }

  @Override
  protected void doFreeze() {
    List<WeakReference<AJIChannel>> refs;
    // The list is copied and cleared under the lock, and the channels are closed outside it. Any
    // channel that runs channelClosed during the close then finds an empty list.
    synchronized (this) {
      refs = new ArrayList<WeakReference<AJIChannel>>(openChannels);
      openChannels.clear();
    }
    
    final Exception e = new ChannelException("Device being reprogrammed");
    for (WeakReference<AJIChannel> ref : refs) {
      final AJIChannel chan = ref.get();
      if (chan != null) {
        chan.closeWithException(e);
      }
    }
  }
  
  @Override
  public IJtagChannel openIdentChannel() throws ChannelException, InterruptedException {
    // Fails early when the scan found no ident ROM, before any claims are built.
    if (getIdentRom() == null) {
      throw new ChannelException("Ident rom not available");
    }

    final IJtagChannelFactory.JtagClaim romClaim = new IJtagChannelFactory.JtagClaim(0, true);
    final IJtagChannelFactory.JtagClaim identMixerClaim = new IJtagChannelFactory.JtagClaim(5, true);
    final IJtagChannelFactory.JtagClaim identContribClaim = new IJtagChannelFactory.JtagClaim(6, false);

    final List<IJtagChannelFactory.JtagClaim> claims = Arrays.asList(romClaim, identMixerClaim, identContribClaim);
    // Opens on the device itself (node -1, id 0) with overlays 0 and 5 shared and overlay 6
    // exclusive, and a timeout of 10000.
    return openNode(-1, 0, claims, 10000);
  }

  AJIChannel openNode(final int nodePos, final int encodedNodeId,
      final List<IJtagChannelFactory.JtagClaim> claims, final int timeout)
          throws ChannelException, InterruptedException {
    if (claims == null || claims.isEmpty()) {
      throw new IllegalArgumentException("Must provide claims to use JTAG");
    }

    final long[] encodedClaims = new long[claims.size()];
    boolean hasOverlayClaim = false;
    for (int i = 0; i < claims.size(); ++i) {
      final IJtagChannelFactory.JtagClaim claim = claims.get(i);
      // Masking keeps the claim number in the low 32 bits, so a negative int cannot set the flag
      // bits; an IR claim 5 marked shared encodes as 0x5000_0000_0000_0005.
      long encodedClaim = claim.getNumber() & 0xFFFFffffL;
      switch (claim.getType()) {
      case IR: 
        encodedClaim |= IR_CLAIM;
        break;
      default: 
        // A non-IR claim on a node is always allowed. On the device itself (encodedNodeId 0) only
        // overlay numbers 0, 4, 5 and 6 pass; any other number throws.
        if (encodedNodeId != 0) {
          hasOverlayClaim = true;
        } else if (isSafeHubInstruction((int)encodedClaim)) {
          hasOverlayClaim = true;
        } else {
          throw new IllegalArgumentException("Only safe hub overlays may be claimed");
        }
      }
      if (claim.isShared()) encodedClaim |= SHARED_CLAIM;
      encodedClaims[i] = encodedClaim;
    } 
    // Opening a node needs at least one non-IR claim, so IR claims alone are refused.
    if (encodedNodeId != 0 && !hasOverlayClaim) {
      throw new IllegalArgumentException("Must provide at least one node claim to open a node");
    }

    final AJIChannel chan;
    synchronized (this) {
      // The frozen check, channel creation and registration all happen under one lock. This way
      // doFreeze either sees the new channel or this check sees the frozen state.
      if (isFrozen()) {
        throw new ChannelException("Device being reprogrammed");
      }

      chan = AJIChannel.create(this, nodePos, encodedNodeId, encodedClaims, timeout);
      openChannels.add(chan.getRef());
    }
    return chan;
  }
  
  // Only overlays 0 and 4-6 may be claimed on the hub itself
  private boolean isSafeHubInstruction(final int value) {
    final boolean allow;
    switch(value) {
      case 0:
      case 4:
      case 5:
      case 6:
        allow = true;
        break;
      default: allow = false;
    }
    return allow;
  }

  synchronized void channelClosed(AJIChannel chan) {
    // Removal matches only the WeakReference object stored by openNode, so getRef must return that
    // same reference.
    openChannels.remove(chan.getRef());
  }
}
