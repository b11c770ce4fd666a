package monitor.ui;

import java.awt.Component;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates the program's named components on first request and hands out the same instance
 * afterwards. A component is made by its registered constructor, called with its id followed by
 * the registered arguments.
 */
public class ComponentFactory {

	private final Map<Object, Object[]> registry = new HashMap<Object, Object[]>();
	private final Map<Object, Constructor<?>> constructors = new HashMap<Object, Constructor<?>>();
	private final Map<Object, Component> components = new HashMap<Object, Component>();

	public void registerComponent(String id, Constructor<?> constructor, Object... args) {
		Object[] allArgs = new Object[args.length + 1];
		allArgs[0] = id;
		System.arraycopy(args, 0, allArgs, 1, args.length);
		constructors.put(id, constructor);
		registry.put(id, allArgs);
	}

	/** Returns null for an id that was never registered. */
	public synchronized Component getComponent(Object id) {
		Component component = components.get(id);
		if (component == null && constructors.containsKey(id)) {
			try {
				component = (Component)constructors.get(id).newInstance(registry.get(id));
			} catch (Exception e) {
				throw new RuntimeException("Error creating component '" + id + "'.", e);
			}
			components.put(id, component);
		}
		return component;
	}
}
