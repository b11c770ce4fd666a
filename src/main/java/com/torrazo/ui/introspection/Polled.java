package com.torrazo.ui.introspection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on a property getter: the property is read again every interval milliseconds while the
 * boolean trigger property of the same bean is true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Polled {

    long interval();

    String triggerProperty();
}
