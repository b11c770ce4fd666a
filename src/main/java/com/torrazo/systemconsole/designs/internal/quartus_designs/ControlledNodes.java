/*
 * Records controller and follower links between system nodes by attaching one ControlledNodes
 * record to each node as an interface keyed by this class. The record is created on first write.
 * addControlledNode updates both ends, so a controller's controlled list and each follower's
 * controlling list mirror each other. The static getters look only at the node itself (Route.THIS)
 * and return an empty list or -1 when nothing is attached. copyControlledNodes builds a record for
 * an instantiated node by mapping each linked node through a design-to-instance map, and a static
 * initializer registers a summariser used when nodes are dumped.
 */
package com.torrazo.systemconsole.designs.internal.quartus_designs;

import com.torrazo.systemconsole.core.IInterfaceContext;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.internal.core.SystemNodeDumper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This helper class holds, for a node:
 *
 * The set of nodes that the node controls
 *    and
 * The set of nodes that control the node
 *
 * together with an optional interconnect id.
 */
public class ControlledNodes {
    /**
     * Goes through getCN, so a node with no links still gets a record attached just to hold the
     * id.
     */
    public static void setInterconnectId(ISystemNode node, int interconnectId) {
        final ControlledNodes cn = getCN(node);

        cn.interconnectId = interconnectId;
    }

    /**
     * Both sides are appended without a duplicate check: linking the same pair twice lists each
     * node twice, and the summary prints each line twice.
     */
    static void addControlledNode(ISystemNode controller, ISystemNode follower) {
        final ControlledNodes cn = getCN(controller);

        cn.controlledNodes.add(follower);

        final ControlledNodes fn = getCN(follower);

        fn.controllingNodes.add(controller);
    }

    /**
     * Checks only the node itself via Route.THIS; if nothing is there, a new empty record is put
     * on this node and returned, so later writes land on that stored record.
     */
    private static ControlledNodes getCN(ISystemNode parent) {
        ControlledNodes cn;

        cn = parent.getInterface(ControlledNodes.class, IInterfaceContext.Route.THIS);

        if (cn == null) {
            cn = new ControlledNodes();

            parent.putInterface(ControlledNodes.class, cn);
        }

        return cn;
    }

    /**
     * Returns a read-only view rather than a snapshot, so later addControlledNode calls on this
     * node show up in a list already returned.
     */
    public static List<ISystemNode> getControlledNodes(ISystemNode root) {
        ControlledNodes cn = root.getInterface(ControlledNodes.class, IInterfaceContext.Route.THIS);

        if (cn == null) {
            return Collections.emptyList();
        }

        return cn.getControlledNodes();
    }

    public static List<ISystemNode> getControllingNodes(ISystemNode node) {
        ControlledNodes cn = node.getInterface(ControlledNodes.class, IInterfaceContext.Route.THIS);

        if (cn == null) {
            return Collections.emptyList();
        }

        return cn.getControllingNodes();
    }

    /**
     * -1 is returned both when no record exists and when a record exists but no id was set,
     * because the field also starts at -1.
     */
    public static int getInterconnectId(ISystemNode node) {
        ControlledNodes cn = node.getInterface(ControlledNodes.class, IInterfaceContext.Route.THIS);

        if (cn == null) {
            return -1;
        }

        return cn.getInterconnectId();
    }

    private ControlledNodes() {}

    List<ISystemNode> getControlledNodes() {
        return Collections.unmodifiableList(controlledNodes);
    }

    List<ISystemNode> getControllingNodes() {
        return Collections.unmodifiableList(controllingNodes);
    }

    int getInterconnectId() {
        return interconnectId;
    }

    private final List<ISystemNode> controlledNodes = new ArrayList<ISystemNode>();
    private final List<ISystemNode> controllingNodes = new ArrayList<ISystemNode>();

    /**
     * -1 means no id; the summariser prints an id line only for values of 0 or more.
     */
    private int interconnectId = -1;

    /**
     * Only instanceNode receives a record; the mapped nodes are not given the mirror link, so each
     * instantiated node needs its own copy for both directions to exist. Each linked node is
     * replaced by its entry in d2i, and base is read but not changed.
     */
    public static void copyControlledNodes(ISystemNode instanceNode, ControlledNodes base, Map<ISystemNode, ISystemNode> d2i) {
        final ControlledNodes instanceCn = new ControlledNodes();

        for (ISystemNode node : base.getControlledNodes()) {
            instanceCn.controlledNodes.add(d2i.get(node));
        }

        for (ISystemNode node : base.getControllingNodes()) {
            instanceCn.controllingNodes.add(d2i.get(node));
        }

        instanceNode.putInterface(ControlledNodes.class, instanceCn);
    }

    static {
        // Example: a record with id 3 that controls a node at path a/b and follows nothing gives
        // "id 3\ncontrols a/b\n"; a record with no id and no links gives an empty string.
        SystemNodeDumper.addSummariser(ControlledNodes.class, new SystemNodeDumper.Summariser<ControlledNodes>() {
            @Override
            public String getSummary(ControlledNodes cn) {
                StringBuilder result = new StringBuilder();

                if (cn.interconnectId >= 0) {
                    result.append(String.format("id %d\n", cn.interconnectId));
                }

                for (ISystemNode node : cn.controlledNodes) {
                    result.append(String.format("controls %s\n", node.getPath()));
                }

                for (ISystemNode node : cn.controllingNodes) {
                    result.append(String.format("follows %s\n", node.getPath()));
                }

                return result.toString();
            }
        });
    }
}
