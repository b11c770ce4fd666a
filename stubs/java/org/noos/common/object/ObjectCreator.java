/* Stand-in for MyDoggy's ObjectCreator (not the real MyDoggy library): builds an object from a context. */
package org.noos.common.object;

import org.noos.common.context.Context;

public interface ObjectCreator<T> {

    T create(Context context);
}
