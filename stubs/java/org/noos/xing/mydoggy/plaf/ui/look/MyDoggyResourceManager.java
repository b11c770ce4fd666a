/* Stand-in for MyDoggy's MyDoggyResourceManager (not the real MyDoggy library): keeps the values in
 * maps. */
package org.noos.xing.mydoggy.plaf.ui.look;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.noos.common.context.Context;
import org.noos.common.object.ObjectCreator;
import org.noos.xing.mydoggy.plaf.ui.ResourceManager;

/**
 * Colors, icons and creators exist only once the put methods add them, so each getter gives null
 * and createInstance gives null until then, unlike MyDoggy's manager, which starts with its
 * default resources loaded.
 */
public class MyDoggyResourceManager implements ResourceManager {

    private final Map<String, Color> colors = new HashMap<>();
    private final Map<String, Icon> icons = new HashMap<>();
    private final Map<Class<?>, ObjectCreator<?>> creators = new HashMap<>();

    public void putColor(String key, Color color) {
        colors.put(key, color);
    }

    public Color getColor(String key) {
        return colors.get(key);
    }

    public void putIcon(String key, Icon icon) {
        icons.put(key, icon);
    }

    public Icon getIcon(String key) {
        return icons.get(key);
    }

    public <T> void putInstanceCreator(Class<T> type, ObjectCreator<T> creator) {
        creators.put(type, creator);
    }

    public <T> T createInstance(Class<T> type, Context context) {
        ObjectCreator<?> creator = creators.get(type);
        return creator == null ? null : type.cast(creator.create(context));
    }
}
