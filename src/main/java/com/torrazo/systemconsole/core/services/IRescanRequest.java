/*
 * Declares no members; it serves only as a type to implement or test for.
 */
package com.torrazo.systemconsole.core.services;

public interface IRescanRequest
{
}
