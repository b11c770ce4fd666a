package com.torrazo.systemconsole.internal.transaction;

/**
 * Enumeration representing the different types of transactions and their hex values
 *
 */
public enum TransactionType {
	/**
	 * Single write transaction
	 */
	NonBurstingWrite(0x00),

	/**
	 * Burst write transaction with sequential addresses
	 */
	BurstingWriteSequentialAddress(0x04),

	/**
	 * Burst write transaction with fixed addresses
	 */
	BurstingWriteFixedAddress(0x05),

	/**
	 * Burst write transaction with wrapped addresses, line size = 4
	 */
	BurstingWriteLineWrapped4(0x08),

	/**
	 * Burst write transaction with wrapped addresses, line size = 8
	 */
	BurstingWriteLineWrapped8(0x09),

	/**
	 * Burst write transaction with wrapped addresses, line size = 16
	 */
	BurstingWriteLineWrapped16(0x0A),

	/**
	 * Single read transaction
	 */
	NonBurstingRead(0x10),

	/**
	 * Burst read transaction with sequential addresses
	 */
	BurstingReadSequentialAddress(0x14),

	/**
	 * Burst read transaction with fixed addresses
	 */
	BurstingReadFixedAddress(0x15),

	/**
	 * Burst read transaction with wrapped addresses, line size = 4
	 */
	BurstingReadLineWrapped4(0x18),

	/**
	 * Burst read transaction with wrapped addresses, line size = 8
	 */
	BurstingReadLineWrapped8(0x19),

	/**
	 * Burst read transaction with wrapped addresses, line size = 16
	 */
	BurstingReadLineWrapped16(0x1A),

	/**
	 * Dummy transaction
	 */
	NoTransaction(0x7F),

	/**
	 * Single write response
	 */
	NonBurstingWriteResponse(0x80),

	/**
	 * Burst write response, address sequential
	 */
	BurstingWriteResponseSequentialAddress(0x84),

	/**
	 * Burst write response, address fixed
	 */
	BurstingWriteResponseFixedAddress(0x85),

	/**
	 * Burst write response, address wrapped, line size = 4
	 */
	BurstingWriteResponseLineWrapped4(0x88),

	/**
	 * Burst write response, address wrapped, line size = 8
	 */
	BurstingWriteResponseLineWrapped8(0x89),

	/**
	 * Burst write response, address wrapped, line size = 16
	 */
	BurstingWriteResponseLineWrapped16(0x8A),

	/**
	 * Response to NoTransaction
	 */
	NoTransactionResponse(0x1F);

	/**
	 * The wire code of the transaction. fillHeader sends it as a single byte.
	 */
	private final int typeValue;

	TransactionType(int typeValue) {
		this.typeValue = typeValue;
	}

	/**
	 * Write requests are the codes whose high nibble is 0. Responses (0x8_) and NoTransaction
	 * (0x7F) count as neither write nor read.
	 */
	public boolean isWriteTransaction() {
		if ((typeValue & 0xf0) == 0x00) {
			return true;
		}
		return false;
	}

	public boolean isReadTransaction() {
		if ((typeValue & 0xf0) == 0x10 && this != TransactionType.NoTransactionResponse) {
			return true;
		}
		return false;
	}

	public int getTypeValue() {
		return typeValue;
	}

	/**
	 * Responses flip bit 7, so 0x04 becomes 0x84. NoTransaction is special-cased because 0x7F ^
	 * 0x80 would give 0xFF rather than NoTransactionResponse's 0x1F.
	 */
	public int getResponseValue() {
		if (this == TransactionType.NoTransaction) {
			return TransactionType.NoTransactionResponse.typeValue;
		}
		return this.typeValue ^ 0x80;
	}

	/**
	 * Linear scan over all constants. Any value not listed returns null, so callers must check for
	 * it.
	 */
	public static TransactionType fromValue(int value) {
		for (TransactionType t : TransactionType.values()) {
			if (value == t.getTypeValue()) {
				return t;
			}
		}
		return null;
	}
}
