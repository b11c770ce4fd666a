/* Stand-in for MyDoggy's Context (not the real MyDoggy library): objects looked up by their class. */
package org.noos.common.context;

public interface Context {

    <T> T get(Class<T> key);
}
