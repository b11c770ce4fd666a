/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.torrazo.systemconsole.internal.utilities;

public class PacketChannelDecorator
{
}
