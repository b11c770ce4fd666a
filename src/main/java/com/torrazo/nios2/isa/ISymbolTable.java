package com.torrazo.nios2.isa;

/**
 * A SymbolTable maps addresses to named symbols (labels or data locations). 
 */
public interface ISymbolTable {
    /** 
     * @param symbol the symbol
     * @return the address associated with the symbol
     */
    public int symbolToInstAddr(String symbol);
    
    /**
     * @param instAddr the address
     * @return the symbol associated with the address
     */
    public String instAddrToSymbol(int instAddr);

}
