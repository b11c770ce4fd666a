package com.torrazo.ui.introspection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Put on a property getter: its label, whether it is shown, and the name of a no-argument bean
 * method returning Boolean that must return true for it to be shown.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PropertyAttributes {

    String label() default "";

    boolean visible() default true;

    String enabledMethod() default "";
}
