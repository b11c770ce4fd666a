package org.noos.common.context;

/**
 * Stand-in for MyDoggy's Context (not the real MyDoggy library): objects looked up by their class.
 */
public interface Context {

    <T> T get(Class<T> key);
}
