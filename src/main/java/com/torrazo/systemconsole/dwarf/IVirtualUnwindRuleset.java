package com.torrazo.systemconsole.dwarf;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.program.model.ILocation;

/**
 * A set of rules relating the call frame to a machine state at some address A.
 */
public interface IVirtualUnwindRuleset {

    /**
     * @param context the location context to use
     * @return the value of the cannonical frame address for A.
     * @throws Exception if not able to evaluate the expression
     */
    public IAddress getCannonicalFrameAddress (ILocation.ILocationContext context) throws Exception;

    /**
     * @param context the location context to use
     * @return the return address for the frame when at A.
     * @throws Exception if not able to evaluate the expression
     */
    public IAddress getReturnAddress (ILocation.ILocationContext context) throws Exception;

    /**
     * @return the number of register rules defined in the unwind ruleset
     */
    public int getRegisterRuleCount();

    /**
     * @param i the rule of interest
     * @return the register rule at index i for A
     */
    public IRegisterRule getRegisterRule (int i);

    /**
     * @param name      the register to describe using its name
     * @param context   the location context to use
     * @return the memory or registers or region expression for this register
     */
    public IRegion getRegistersForNextFrame(String name, ILocation.ILocationContext context);

    /**
     * This enum names the ways a register's caller-frame value is recovered at address A.
     * IRegisterRule.getOffset is read differently for each kind, so code that consumes a rule must
     * switch on getKind first.
     */
    public enum RuleKind {
        UNDEFINED,             ///< Undefined
        SAME,                  ///< Same
        OFFSET,                ///< Offset
        VAL_OFFSET,            ///< Value offset
        REGISTER,              ///< Register
        EXPRESSION,            ///< Expression
        VAL_EXPRESSION,        ///< Value expression
        ARCHITECTURAL          ///< This is architural - not anything defined by us
    }

    /**
     * This lone semicolon is an empty declaration in the interface body and has no effect.
     */
    ;

    /**
     * A rule's meaning comes from its kind. getOffset is a register number, a CFA offset or
     * meaningless depending on getKind, so it is never read on its own.
     */
    public interface IRegisterRule {

        /**
         * @return the kind of register rule at the used address
         */
        public RuleKind getKind();

        /**
         * Warning: the semantics of this integer is relative to the RuleKind:
         * - REGISTER: it is the register number. OFFSET: it is the offset from the CFA. SAME: The value must not change.
         * UNDEFINED: The value is meaningless.
         *
         * @return the offset value of the rule
         */
        public int getOffset();

        /**
         * @return the expression used in the rule
         */
        public ILocation getExpression();
    }
}
