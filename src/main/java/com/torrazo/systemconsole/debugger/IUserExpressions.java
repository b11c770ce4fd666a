package com.torrazo.systemconsole.debugger;

import com.torrazo.systemconsole.core.IInfoRequest;
import com.torrazo.systemconsole.program.model.IProgramVariable;

/**
 * This class represents a user expression list. User expressions are expressions defined by the user not code, e.g
 * <code>1+(5*4)</code>.
 */
public interface IUserExpressions extends IVariableSet {
    /**
     * @return the set name.
     */
    String getName();

    /**
     * Attempts to rename this expression set. The name of the expression set must be unique.
     * 
     * @param name
     *            The desired name of the expression set. This can be any name, except that it must be unique.
     */
    void setName(String name);

    /**
     * Add this expression.
     * 
     * @param expression
     * @param request
     * 
     * @return The corresponding variable for this expression.
     * @throws Exception
     */
    IProgramVariable add(String expression, IInfoRequest<IProgramVariable> request) throws Exception;

    /**
     * Remove the given variable.
     * 
     * @param cevar
     * @throws Exception
     */
    void remove(IProgramVariable cevar) throws Exception;
}
