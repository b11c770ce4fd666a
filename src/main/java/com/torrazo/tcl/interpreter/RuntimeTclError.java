/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.torrazo.tcl.interpreter;

public class RuntimeTclError extends RuntimeException {
    public RuntimeTclError(String text) {
        super(text);
    }
}
