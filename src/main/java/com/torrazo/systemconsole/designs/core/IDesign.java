package com.torrazo.systemconsole.designs.core;

import com.torrazo.systemconsole.core.IDevice;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.ISystemObject;
import com.torrazo.systemconsole.core.ISystemPlugin;

/**
 * Provides means to check compatibility with a device and instantiate the actual design using the given temporary name.
 * The design can later be implemented as hardware on a target device, assuming all necessary implementation tools are
 * installed.
 */
@ISystemPlugin.Service(name = "design", isScriptable = true)
public interface IDesign extends ISystemObject {
    /**
     * Descriptor that defines the result of a compatibility check.
     * 
     */
    enum MatchResult {
	/**
	 * Device is never compatible to this design.
	 */
	NEVER,

	/**
	 * Device is not compatible to this design.
	 */
	NO,

	/**
	 * This design may be used on the given device, but this is not guaranteed to work. A warning is set if a design
	 * is instantiated with this match result.
	 */
	MAYBE,

	/**
	 * Device is compatible to this design.
	 */
	YES
    }

    /**
     * Stores the match result together with an optional message that provides further information.
     * 
     */
    interface IDeviceMatch {
	/**
	 * @return Returns the result of the compatibility check.
	 */
	public MatchResult getDeviceMatch();

	/**
	 * @return Returns a message created by the match function. The message is empty if no additional information was
	 *         provided.
	 */
	public String getMessage();
    }

    /**
     * Checks compatibility with the given device. If <code>strict</code> is <code>true</code>, then CPU features such
     * as faster speeds on specific hardware are taken into account when creating the result.
     * 
     * @param device
     *            The target device to check against.
     * @param strict
     *            Allowing all device features to influence the decision.
     * @return Returns the result of the compatibility check including additional information returned by the check.
     *         This interface is never <code>null</code>.
     */
    IDeviceMatch checkCompatibility(IDevice device, boolean strict);

    /**
     * Instantiate a design using a given <code>name</code>. The user is responsible for providing a valid and unique
     * name.
     * 
     * @param parent
     *            The system node instances of this design into.
     * @param name
     *            The instance prefix or null/empty for anonymous instantiations.
     * @return Returns the system node (may be a {@link Subsystem}) used to create this design.
     * @throws Exception
     *             If the name has invalid characters or if an instance with the same name already exists.
     */
    ISystemNode instantiate(ISystemNode parent, String name) throws Exception;
}
