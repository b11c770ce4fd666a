package com.torrazo.systemconsole.internal.dwarf;

import com.torrazo.systemconsole.core.IRegion;
import com.torrazo.systemconsole.program.model.ILocation;

import java.util.List;

/**
 * The machine a DWARF expression runs on: a stack of locations, the state it reads, and the
 * operands that follow each operation.
 */
public interface IExpressionEvaluation {

	ILocation.ILocationContext getLocationContext();

	void push(long value);

	long pop();

	void pushRegister(int registerID) throws Exception;

	long regUnsignedValue(int registerID) throws Exception;

	long memUnsignedValue(long addr) throws Exception;

	long frameBaseValue() throws Exception;

	List<IRegion> getResults() throws Exception;

	long arg1u();

	long arg1s();

	long arg2u();

	long arg2s();

	long arg4u();

	long arg4s();

	long arg8u();

	long arg8s();

	long argLEB128u();

	long argLEB128s();
}
