/*
 * Declares an empty public class with no fields or methods.
 */
package com.torrazo.systemconsole.internal.core.services;

public class DebugMarkerDecorator
{
}
