package com.torrazo.ui.introspection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Shapes the property panel of a bean class: properties in display order ("*" for all), the
 * actions shown as buttons, and properties kept hidden.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PropertyForm {

    String[] propertyNames() default { "*" };

    String[] actionNames() default {};

    String[] suppressProperties() default {};
}
