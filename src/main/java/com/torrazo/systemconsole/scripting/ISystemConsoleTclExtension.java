package com.torrazo.systemconsole.scripting;

import com.torrazo.systemconsole.core.ISystemNode;

import java.util.Map;
import java.util.Set;

/**
 * Put on a node under contributions/scripting, an extension adds service types and the services
 * that add_service can create.
 */
public interface ISystemConsoleTclExtension {

	Set<ITCLInstantiableService> getInstantiableServices();

	/** Service type names and the Java interface of each. */
	@SuppressWarnings("rawtypes")
	Map<String, Class> getServiceTypes();

	/**
	 * A service that add_service creates on a new node.
	 */
	interface ITCLInstantiableService {
		/** Where add_service puts the instance node. */
		enum EServiceKind {
			CONNECTION, DESKTOP, INSTANCES, OTHERS
		}

		/** Makes the node a service instance; args are the arguments after the instance name. */
		void addService(ISystemNode node, String[] args) throws RuntimeException;

		String getServiceName();

		/** The service's Java interface, annotated as a service. */
		Class<?> getInterface();

		EServiceKind getServiceKind();

		int getArgumentCount();

		String getHelpString();
	}
}
