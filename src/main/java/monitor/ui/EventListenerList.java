package monitor.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list of listeners of one interface; invoke calls a listener method on each of them in the
 * order they were added.
 */
public class EventListenerList<T> {

	private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<T>();

	public void addListener(T listener) {
		listeners.addIfAbsent(listener);
	}

	public boolean removeListener(T listener) {
		return listeners.remove(listener);
	}

	public void invoke(Method method, Object... args) {
		for (T listener : listeners) {
			try {
				method.invoke(listener, args);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException)
					throw (RuntimeException)cause;
				throw new RuntimeException(cause);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
