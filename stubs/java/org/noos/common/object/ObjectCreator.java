package org.noos.common.object;

import org.noos.common.context.Context;

/**
 * Stand-in for MyDoggy's ObjectCreator (not the real MyDoggy library): builds an object from a context.
 */
public interface ObjectCreator<T> {

    T create(Context context);
}
