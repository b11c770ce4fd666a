/*
 * Two sweep modes, FULL and SMART, with no data or behaviour attached.
 */
package com.torrazo.systemconsole.transceivers.internal;

public enum ESweepMode {

    FULL,
    SMART

}
