/* Stand-in for MyDoggy's ResourceManager (not the real MyDoggy library): colors, icons and object
 * creators used to draw tool windows. */
package org.noos.xing.mydoggy.plaf.ui;

import java.awt.Color;

import javax.swing.Icon;

import org.noos.common.context.Context;
import org.noos.common.object.ObjectCreator;

public interface ResourceManager {

    void putColor(String key, Color color);

    Color getColor(String key);

    void putIcon(String key, Icon icon);

    Icon getIcon(String key);

    <T> void putInstanceCreator(Class<T> type, ObjectCreator<T> creator);

    /** Returns null when no creator is registered for the type. */
    <T> T createInstance(Class<T> type, Context context);
}
