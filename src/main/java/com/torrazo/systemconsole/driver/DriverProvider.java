package com.torrazo.systemconsole.driver;

import com.torrazo.systemconsole.core.services.IChannelFactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a driver channel provider: the factory it offers on a new child of each node whose debug
 * type is one of baseDebugTypes, layered on that node's base factory.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DriverProvider {
	String[] baseDebugTypes();

	Class<? extends IChannelFactory<?, ?>> baseFactory();

	Class<? extends IChannelFactory<?, ?>> factory();

	/** The debug type of the driver's node; empty for none. */
	String debugType() default "";

	/** {regex, replacement} turning the base node's hpath into the driver node's. */
	String[] hpathSearchReplace() default {};
}
